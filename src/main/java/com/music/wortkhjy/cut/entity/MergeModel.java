/*
 * Holds the per-clip state of the merge and mix screens. It pairs a fixed media item with a span,
 * a volume and a preview player, and callers set each of these through the setters.
 */
package com.music.wortkhjy.cut.entity;

import android.media.MediaPlayer;

/**
 * One clip of the merge and mix screens: its media, the chosen span in milliseconds, its volume
 * (0.0 to 1.0) and the player that previews it.
 */
public class MergeModel {
    private final MediaModel mediaModel;
    /**
     * Both endpoints start at 0 until a caller sets them, so a new clip has an empty span.
     */
    private int startTime;
    private int endTime;
    /**
     * The volume starts at full.
     */
    private float volume = 1.0f;
    private MediaPlayer mediaPlayer;
    /**
     * This flag is set by callers. It is kept separately from the player because a player can
     * exist before it is ready to play.
     */
    private boolean prepared;

    public MergeModel(MediaModel mediaModel) {
        this.mediaModel = mediaModel;
    }

    public MediaModel getMediaModel() {
        return mediaModel;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
}
