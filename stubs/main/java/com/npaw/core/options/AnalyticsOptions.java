// Stand-in for the NPAW plugin 7's AnalyticsOptions (not served by the registries here): the options that
// vstb7's NPAWAnalyticsReporter sets, kept as given.
package com.npaw.core.options;

/**
 * Each setter stores its argument unchecked, and the matching getter returns it. Enabled starts
 * false, autoDetectBackground starts true, and every string starts null until it is set.
 */
public class AnalyticsOptions {
  private boolean enabled;
  private boolean autoDetectBackground = true;
  private String appName;
  private String appReleaseVersion;
  private String deviceId;
  private String deviceBrand;
  private String deviceModel;
  private String deviceOsName;
  private String userId;
  private String userType;
  private String profileId;

  public boolean getEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean getAutoDetectBackground() { return autoDetectBackground; }
  public void setAutoDetectBackground(boolean autoDetectBackground) { this.autoDetectBackground = autoDetectBackground; }
  public String getAppName() { return appName; }
  public void setAppName(String appName) { this.appName = appName; }
  public String getAppReleaseVersion() { return appReleaseVersion; }
  public void setAppReleaseVersion(String appReleaseVersion) { this.appReleaseVersion = appReleaseVersion; }
  public String getDeviceId() { return deviceId; }
  public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
  public String getDeviceBrand() { return deviceBrand; }
  public void setDeviceBrand(String deviceBrand) { this.deviceBrand = deviceBrand; }
  public String getDeviceModel() { return deviceModel; }
  public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
  public String getDeviceOsName() { return deviceOsName; }
  public void setDeviceOsName(String deviceOsName) { this.deviceOsName = deviceOsName; }
  public String getUserId() { return userId; }
  public void setUserId(String userId) { this.userId = userId; }
  public String getUserType() { return userType; }
  public void setUserType(String userType) { this.userType = userType; }
  public String getProfileId() { return profileId; }
  public void setProfileId(String profileId) { this.profileId = profileId; }
}
