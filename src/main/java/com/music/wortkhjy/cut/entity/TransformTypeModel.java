package com.music.wortkhjy.cut.entity;

/**
 * A format or voice effect: its name and the ffmpeg arguments that produce it (none for the
 * original sound).
 */
public class TransformTypeModel {
    private final String type;
    /**
     * Null for the original sound; check before building a command.
     */
    private final String cmd;

    public TransformTypeModel(String type, String cmd) {
        this.type = type;
        this.cmd = cmd;
    }

    public String getType() {
        return type;
    }

    public String getCmd() {
        return cmd;
    }
}
