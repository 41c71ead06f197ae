/*
 * Payload-free EventBus event that clears adPending once loadAndShowFullScreen ends.
 */
package com.music.cut.base;

public class AdDialogCloseEvent {
}
