/*
 * Replacement for RxFFmpeg (served by no registry): runs Debian's ffmpeg on the command, off the
 * main thread, and reports its progress, its end or its error on the main thread. Written from
 * the app's calls.
 */
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");
    private static final Pattern OUT_TIME = Pattern.compile("^out_time_us=(\\d+)");
    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> run(command, emitter), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) throws IOException, InterruptedException {
        // The program name and -y are put in front here, and ffmpeg runs as an outside process
        // found on the PATH, whereas RxFFmpeg runs its bundled native ffmpeg and takes a command
        // whose first elements are already "ffmpeg" and -y, which its command list adds.
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-hide_banner", "-nostats", "-progress", "pipe:1"));
        args.addAll(Arrays.asList(command));
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        emitter.setCancellable(process::destroy);
        Deque<String> lastLines = new ArrayDeque<>();
        long durationMs = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (debug) {
                    System.out.println("ffmpeg: " + line);
                }
                Matcher duration = DURATION.matcher(line);
                Matcher outTime = OUT_TIME.matcher(line);
                if (durationMs == 0 && duration.find()) {
                    durationMs = ((Long.parseLong(duration.group(1)) * 60 + Long.parseLong(duration.group(2))) * 60
                            + Long.parseLong(duration.group(3))) * 1000 + Long.parseLong(duration.group(4)) * 10;
                } else if (outTime.find()) {
                    long timeMs = Long.parseLong(outTime.group(1)) / 1000;
                    int percent = durationMs > 0 ? (int) Math.min(100, timeMs * 100 / durationMs) : 0;
                    emitter.onNext(new RxFFmpegProgress(percent, timeMs));
                } else if (!line.contains("=")) {
                    lastLines.addLast(line);
                    if (lastLines.size() > 5) {
                        lastLines.removeFirst();
                    }
                }
            }
        }
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            emitter.onComplete();
        } else {
            emitter.tryOnError(new IOException("ffmpeg exited with " + exitCode + ": " + String.join("\n", lastLines)));
        }
    }
}
