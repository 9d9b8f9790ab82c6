package com.ixletor.vstb7.player.ima.internal.sdk

private const val STREAM_LOAD_TIMEOUT_MS = 10000L // 10 seconds
/**
 * Upper bound of the volume scale, where 100 means full volume.
 */
private const val MAX_AUDIO_VOLUME = 100 //in %
private const val  PLAYER_TYPE = "ExoPlayer"
private const val PLAYER_VERSION = "Media3-1.8.0"
