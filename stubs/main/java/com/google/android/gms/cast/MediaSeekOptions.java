// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaSeekOptions, a
// seek request for RemoteMediaClient.seek. Only the members the project calls and the stand-in receiver reads.
package com.google.android.gms.cast;

public final class MediaSeekOptions {
  public static final int RESUME_STATE_UNCHANGED = 0;
  public static final int RESUME_STATE_PLAY = 1;
  public static final int RESUME_STATE_PAUSE = 2;

  private long position;
  private int resumeState = RESUME_STATE_UNCHANGED;
  private boolean isSeekToInfinite;

  private MediaSeekOptions() {}

  public long getPosition() { return position; }

  public int getResumeState() { return resumeState; }

  public boolean isSeekToInfinite() { return isSeekToInfinite; }

  public static class Builder {
    private final MediaSeekOptions options = new MediaSeekOptions();

    public Builder setPosition(long position) {
      options.position = position;
      return this;
    }

    public Builder setResumeState(int resumeState) {
      options.resumeState = resumeState;
      return this;
    }

    public Builder setIsSeekToInfinite(boolean isSeekToInfinite) {
      options.isSeekToInfinite = isSeekToInfinite;
      return this;
    }

    public MediaSeekOptions build() { return options; }
  }
}
