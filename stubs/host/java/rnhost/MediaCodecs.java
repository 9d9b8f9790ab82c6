// Host stand-in (test class path): the device's media decoders. Under Robolectric there are none, so media3 finds
// no decoder for a stream's tracks. install() registers pass-through H.264 and AAC decoders with Robolectric's
// shadow MediaCodecList and MediaCodec (they copy input to output; nothing is decoded), so a clear MP4 or DASH
// stream's video and audio tracks are selected and rendered. The example host and the tests call it before
// building a player.
package rnhost;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class MediaCodecs {
  private static final int BUFFER_SIZE = 512 * 1024;

  private MediaCodecs() {}

  /** Registers the decoders; media3's cached decoder lists are cleared first. */
  public static void install() {
    MediaCodecUtil.clearDecoderInfoCache();
    add("c2.android.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
        level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
        level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
        level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51));
    add("c2.android.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
        new int[0], level(CodecProfileLevel.AACObjectLC, 0), level(CodecProfileLevel.AACObjectHE, 0));
  }

  private static void add(String name, MediaFormat format, int[] colorFormats, CodecProfileLevel... levels) {
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsSoftwareOnly(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(levels)
            .setColorFormats(colorFormats)
            .build())
        .build());
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
        (in, out) -> out.put(in)));
  }

  private static CodecProfileLevel level(int profile, int level) {
    CodecProfileLevel profileLevel = new CodecProfileLevel();
    profileLevel.profile = profile;
    profileLevel.level = level;
    return profileLevel;
  }
}
