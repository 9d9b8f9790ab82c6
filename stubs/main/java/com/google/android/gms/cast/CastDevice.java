// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.CastDevice, a cast
// receiver device as the sender sees it. Only the getters the project calls.
package com.google.android.gms.cast;

public final class CastDevice {
  private final String deviceId;
  private final String friendlyName;
  private final String modelName;
  private final String deviceVersion;

  public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion) {
    this.deviceId = deviceId;
    this.friendlyName = friendlyName;
    this.modelName = modelName;
    this.deviceVersion = deviceVersion;
  }

  public String getDeviceId() { return deviceId; }

  public String getFriendlyName() { return friendlyName; }

  public String getModelName() { return modelName; }

  public String getDeviceVersion() { return deviceVersion; }

  @Override
  public String toString() { return "\"" + friendlyName + "\" (" + deviceId + ")"; }
}
