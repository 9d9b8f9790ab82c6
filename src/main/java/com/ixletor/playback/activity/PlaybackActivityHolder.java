/*
 * Declares an empty final holder class in the playback activity package.
 */
package com.ixletor.playback.activity;

public final class PlaybackActivityHolder {
}
