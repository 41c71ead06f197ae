package com.music.cut.base;

/**
 * 广告关闭事件
 */
public class AdCloseEvent {
}
