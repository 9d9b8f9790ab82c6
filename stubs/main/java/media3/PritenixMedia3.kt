// Stand-in for the Pritenix analytics SDK's media3 entry point, Sdk.attachPlayer (the SDK is not served here; its
// partial copy, src/pending/java/media3/ExoPlayerBridge.kt, builds a PlayerTracker on a Media3PlayerAdapter, which
// need SDK classes the copy lacks): attaching an ExoPlayer creates a player adapter context in the SDK.
package media3

import adapter.BaseAdapter2
import adapter.Pritenix
import androidx.media3.exoplayer.ExoPlayer

fun Pritenix.attachPlayer(exoPlayer: ExoPlayer): BaseAdapter2 = createContext(BaseAdapter2())
