// Replacement for the speech recognition SDK: hands on to Debian's pocketsphinx with its US English
// model (audio converted by Debian's ffmpeg). Written only from the app's calls in TextActivity.
package f.d.a.a.d;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The recogniser. o(request) works on a background thread: it writes or downloads the audio to a
 * temp file, converts it with ffmpeg to 16 kHz mono 16-bit WAV, runs pocketsphinx_continuous on
 * it, and reports to the listener on the main thread.
 */
public class b {
    private static final int STATUS_TEXT = 2;
    private static final int STATUS_NO_TEXT = 3;
    private static final int STATUS_FAILED = -1;
    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(1);

    private final String appId;
    private final String secretId;
    private final String secretKey;
    private volatile c listener;

    /** The credentials are kept but not used: recognition runs locally. */
    public b(String appId, String secretId, String secretKey) {
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /** Sets the listener that receives the outcome of requests. */
    public void p(c listener) {
        this.listener = listener;
    }

    /** Starts recognising the request in the background; returns its request id (from 1 up). */
    public long o(final f.d.a.a.b.c request) {
        final long requestId = NEXT_REQUEST_ID.getAndIncrement();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                recognise(requestId, request);
            }
        }, "asr-recognizer-" + requestId);
        worker.setDaemon(true);
        worker.start();
        return requestId;
    }

    private void recognise(long requestId, f.d.a.a.b.c request) {
        File input = null;
        File wav = null;
        try {
            input = fetchAudio(request);
            wav = File.createTempFile("asr-", ".wav");
            convertToWav(input, wav);
            String text = runPocketsphinx(wav);
            if (text.isEmpty()) {
                deliver(requestId, null, STATUS_NO_TEXT, null);
            } else {
                deliver(requestId, text, STATUS_TEXT, null);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            deliver(requestId, errorJson(messageOf(e)), STATUS_FAILED, e);
        } finally {
            deleteQuietly(input);
            deleteQuietly(wav);
        }
    }

    /** Puts the request's audio into a temp file. */
    private static File fetchAudio(f.d.a.a.b.c request) throws IOException {
        if (request == null) {
            throw new IOException("No request given");
        }
        f.d.a.a.a.b sourceType = request.getSourceType();
        if (sourceType == f.d.a.a.a.b.QCloudSourceTypeUrl) {
            return download(request.getUrl());
        }
        if (sourceType == f.d.a.a.a.b.QCloudSourceTypeData) {
            byte[] data = request.getData();
            if (data == null || data.length == 0) {
                throw new IOException("No audio data in request");
            }
            File file = File.createTempFile("asr-in-", ".audio");
            try {
                Files.write(file.toPath(), data);
            } catch (IOException e) {
                deleteQuietly(file);
                throw e;
            }
            return file;
        }
        throw new IOException("No audio source type in request");
    }

    private static File download(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("No audio URL in request");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File file = null;
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Audio download failed: HTTP " + code);
            }
            file = File.createTempFile("asr-in-", ".audio");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        } catch (IOException e) {
            deleteQuietly(file);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private static void convertToWav(File input, File wav) throws IOException, InterruptedException {
        // Unlike the cloud SDK, recognition here needs the ffmpeg and pocketsphinx_continuous
        // programs on the PATH; if either is missing, start() throws IOException and the listener
        // gets status -1.
        ProcessBuilder builder = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-i", input.getAbsolutePath(), "-ar", "16000", "-ac", "1", "-f", "wav",
                wav.getAbsolutePath());
        builder.redirectErrorStream(true);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process process = builder.start();
        List<String> output = readLines(process.getInputStream());
        int exit = process.waitFor();
        if (exit != 0) {
            String detail = output.isEmpty() ? "" : ": " + output.get(0).trim();
            throw new IOException("ffmpeg failed (exit " + exit + ")" + detail);
        }
    }

    /** Runs pocketsphinx on the WAV and returns its non-empty output lines joined by spaces. */
    private static String runPocketsphinx(File wav) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("pocketsphinx_continuous",
                "-infile", wav.getAbsolutePath(), "-logfn", "/dev/null");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process process = builder.start();
        List<String> lines = readLines(process.getInputStream());
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException("pocketsphinx_continuous failed (exit " + exit + ")");
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(trimmed);
            }
        }
        return text.toString().trim();
    }

    private static List<String> readLines(InputStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private void deliver(final long requestId, final String result, final int status,
                         final Exception exception) {
        final c target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.c(b.this, requestId, result, status, exception);
            }
        });
    }

    private static String messageOf(Exception e) {
        String message = e.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = e.getClass().getSimpleName();
        }
        message = "Speech recognition failed: " + message.trim();
        if (message.length() > 200) {
            message = message.substring(0, 200);
        }
        return message;
    }

    /** Builds {"response":{"error":{"message":"..."}}} with the message JSON-escaped. */
    private static String errorJson(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return root.toString();
    }

    private static void deleteQuietly(File file) {
        if (file != null && !file.delete() && file.exists()) {
            file.deleteOnExit();
        }
    }
}
