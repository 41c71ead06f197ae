/*
 * Replacement for RxFFmpeg's command builder (the RxFFmpeg library is served by no registry):
 * it collects the arguments handed to ffmpeg. Written from the app's calls.
 */
package io.microshow.rxffmpeg;

import java.util.ArrayList;

/**
 * Starts empty, unlike RxFFmpeg's list, which begins with "ffmpeg" and "-y"; RxFFmpegInvoke here
 * adds them.
 */
public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList append(String argument) {
        add(argument);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
