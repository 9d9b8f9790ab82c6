// Stand-in for the NPAW media3 ExoPlayer adapter (not served by the registries here): a PlayerAdapter on the
// ExoPlayer it is given.
package com.npaw.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.ExoPlayer;
import com.npaw.analytics.video.player.PlayerAdapter;

public class Media3ExoPlayerAdapter extends PlayerAdapter {
  public Media3ExoPlayerAdapter(Context context, ExoPlayer player) {
    super(player);
  }
}
