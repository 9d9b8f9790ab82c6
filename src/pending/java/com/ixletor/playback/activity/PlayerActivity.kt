package com.ixletor.playback.activity

/**
 * Flag key names must match wherever these values are written and read.
 */
const val IS_NATIVE_VIDEO_PLAYER_SCREEN_PRESENTED ="isNativeVideoPlayerScreenPresented"

const val IS_DISMISS_PLAYER ="isDismissPlayer"
