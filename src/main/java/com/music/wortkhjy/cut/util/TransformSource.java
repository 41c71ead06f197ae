package com.music.wortkhjy.cut.util;

import com.music.wortkhjy.cut.entity.TransformTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The formats of the transform screen and the effects of the voice screen, each with its ffmpeg
 * arguments.
 */
public class TransformSource {

    /**
     * Each type is also the file extension; its arguments pick the codec.
     */
    public static List<TransformTypeModel> getTransformTypes() {
        // A new list on every call, so callers may change it.
        List<TransformTypeModel> list = new ArrayList<>();
        list.add(new TransformTypeModel("MP3", "-acodec libmp3lame"));
        list.add(new TransformTypeModel("WAV", "-acodec pcm_s16le"));
        list.add(new TransformTypeModel("AAC", "-acodec aac"));
        list.add(new TransformTypeModel("FLAC", "-acodec flac"));
        // Uses the same codec as AAC; only the extension differs.
        list.add(new TransformTypeModel("M4A", "-acodec aac"));
        list.add(new TransformTypeModel("OGG", "-acodec libvorbis"));
        list.add(new TransformTypeModel("WMA", "-acodec wmav2"));
        list.add(new TransformTypeModel("AC3", "-acodec ac3"));
        list.add(new TransformTypeModel("OPUS", "-acodec libopus"));
        return list;
    }

    /**
     * Item 0 is the original sound, with no filter; the others are -filter_complex graphs.
     */
    public static List<TransformTypeModel> getVoiceTypes() {
        List<TransformTypeModel> list = new ArrayList<>();
        // A null cmd keeps the audio unchanged.
        list.add(new TransformTypeModel("原声", null));
        // 61740 is 44100 × 1.4, raising the pitch; atempo 0.714 is about 1/1.4, bringing the speed
        // back.
        list.add(new TransformTypeModel("萝莉", "aresample=44100,asetrate=61740,aresample=44100,atempo=0.714"));
        // 35280 is 44100 × 0.8, lowering the pitch; atempo 1.25 is 1/0.8, bringing the speed back.
        list.add(new TransformTypeModel("大叔", "aresample=44100,asetrate=35280,aresample=44100,atempo=1.25"));
        list.add(new TransformTypeModel("回声", "aecho=0.8:0.9:500:0.5"));
        list.add(new TransformTypeModel("空灵", "aecho=0.8:0.88:60:0.4"));
        list.add(new TransformTypeModel("颤音", "vibrato=f=6:d=0.8"));
        list.add(new TransformTypeModel("合唱", "chorus=0.5:0.9:50|60|40:0.4|0.32|0.3:0.25|0.4|0.3:2|2.3|1.3"));
        list.add(new TransformTypeModel("机器人", "afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75"));
        return list;
    }
}
