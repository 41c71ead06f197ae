/*
 * Replacement for RxFFmpeg's progress event: how far ffmpeg has come, in percent of the input's
 * duration, and the output time it has reached in milliseconds.
 */
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public final int progress;
    public final long progressTime;

    public RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
