package com.music.wortkhjy.cut;

/**
 * The view ids that the screens look up by these names, each the R.id of its layout.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int AD_CONTAINER_1 = R.id.ad_container_1;
    public static final int AD_CONTAINER_2 = R.id.ad_container_2;
    public static final int BTN_CUT = R.id.btn_cut;
    public static final int BTN_PLAY = R.id.btn_play;
    public static final int CROP_VIEW = R.id.crop_view;
    public static final int PICKER_LAYOUT = R.id.picker_layout;
    public static final int SB_MUSIC = R.id.sb_music;
    public static final int TOP_BAR = R.id.top_bar;
    public static final int TV_ALL = R.id.tv_all;
    public static final int TV_CROP = R.id.tv_crop;
    public static final int TV_PLAY = R.id.tv_play;
    public static final int TV_TIME1 = R.id.tv_time1;
    public static final int TV_TIME2 = R.id.tv_time2;
    public static final int TV_TITLE = R.id.tv_title;
    public static final int adContainer = R.id.adContainer;
    public static final int banner_container = R.id.banner_container;
    public static final int banner_view = R.id.banner_view;
    public static final int crop_view = R.id.crop_view;
    public static final int empty_view = R.id.empty_view;
    public static final int fl_ad1 = R.id.fl_ad1;
    public static final int fl_ad2 = R.id.fl_ad2;
    public static final int iv_empty = R.id.iv_empty;
    public static final int ll_add_music = R.id.ll_add_music;
    public static final int ll_mix_save = R.id.ll_mix_save;
    public static final int ll_music_list = R.id.ll_music_list;
    public static final int ll_pick_audio = R.id.ll_pick_audio;
    public static final int pager = R.id.pager;
    public static final int qib_add_speed = R.id.qib_add_speed;
    public static final int qib_add_tone = R.id.qib_add_tone;
    public static final int qib_delete = R.id.qib_delete;
    public static final int qib_play = R.id.qib_play;
    public static final int qib_reduce_speed = R.id.qib_reduce_speed;
    public static final int qib_reduce_tone = R.id.qib_reduce_tone;
    public static final int qib_save = R.id.qib_save;
    public static final int rb_mix1 = R.id.rb_mix1;
    public static final int recycler_work = R.id.recycler_work;
    public static final int sb_music = R.id.sb_music;
    public static final int sb_volume = R.id.sb_volume;
    public static final int tabSegment = R.id.tabSegment;
    public static final int top_bar = R.id.top_bar;
    public static final int topbar = R.id.topbar;
    public static final int tv_all = R.id.tv_all;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_crop = R.id.tv_crop;
    public static final int tv_delete = R.id.tv_delete;
    public static final int tv_play = R.id.tv_play;
    public static final int tv_rename = R.id.tv_rename;
    public static final int tv_speed_v = R.id.tv_speed_v;
    public static final int tv_time1 = R.id.tv_time1;
    public static final int tv_time2 = R.id.tv_time2;
    public static final int tv_title = R.id.tv_title;
    public static final int tv_title1 = R.id.tv_title1;
    public static final int tv_tone_v = R.id.tv_tone_v;
    public static final int tv_volume_p1 = R.id.tv_volume_p1;
    public static final int v_line = R.id.v_line;
}
