/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

  public enum AdErrorType {
    LOAD,
    PLAY
  }

  public enum AdErrorCode {
    UNKNOWN_ERROR(1009);

    private final int errorNumber;

    AdErrorCode(int errorNumber) {
      this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
      return errorNumber;
    }
  }

  private final AdErrorType errorType;
  private final int errorCodeNumber;

  public AdError(AdErrorType errorType, int errorCodeNumber, String message) {
    super(message);
    this.errorType = errorType;
    this.errorCodeNumber = errorCodeNumber;
  }

  public AdErrorType getErrorType() {
    return errorType;
  }

  public int getErrorCodeNumber() {
    return errorCodeNumber;
  }
}
