/*
 * A media file that can be passed between screens as a Parcelable. Identity depends on the path
 * alone, so two models with the same path but a different name or duration are treated as the same
 * media in lists, sets and maps.
 */
package com.music.wortkhjy.cut.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A media file: name, path, kind (flag 0 image, 1 audio, 2 video) and its duration as text.
 * Two models are the same media when their paths are equal.
 */
public class MediaModel implements Parcelable {
    private String name;
    private String path;
    private int flag;
    private String duration;

    public MediaModel(String name, String path, int flag, String duration) {
        this.name = name;
        this.path = path;
        this.flag = flag;
        this.duration = duration;
    }

    protected MediaModel(Parcel in) {
        // This reads name, path, flag and duration in the same order that writeToParcel writes
        // them. If one order changes, the other must change with it.
        this(in.readString(), in.readString(), in.readInt(), in.readString());
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFlag() {
        return flag;
    }

    public String getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        // Two models with null paths count as equal. A model whose path is changed by setPath
        // while it is stored in a hash set, or used as a map key, stays filed under its old hash.
        return o instanceof MediaModel && Objects.equals(path, ((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        // The hash is based on the path only, to match equals.
        return Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(flag);
        dest.writeString(duration);
    }
}
