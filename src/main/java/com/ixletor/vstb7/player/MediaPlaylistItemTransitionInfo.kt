/*
 * Carries the item and integer trigger passed to onMediaPlaylistItemTransition.
 */
package com.ixletor.vstb7.player

data class MediaPlaylistItemTransitionInfo (val mediaPlaylistItem:MediaPlaylistItem, val transitionTrigger: Int)
