/*
 * Extension that attaches an ExoPlayer to the Sdk receiver by wrapping it in Media3PlayerAdapter
 * and PlayerTracker, with a fresh tracker by default.
 */
package media3

import adapter.Pritenix as Sdk
import adapter.Tracker
import adapter.TrackerFactory
import androidx.media3.exoplayer.ExoPlayer
import player.PlayerTracker

fun Sdk.attachPlayer(
  exoPlayer: ExoPlayer,
  eventSpace: Tracker = TrackerFactory.createTracker()
) = createContext(PlayerTracker(Media3PlayerAdapter(exoPlayer), eventSpace))
