// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaError, an error a
// receiver reports for its media. Only the getters the project calls.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaError {
  private final String type;
  private final Integer detailedErrorCode;
  private final String reason;

  public MediaError(String type, Integer detailedErrorCode, String reason) {
    this.type = type;
    this.detailedErrorCode = detailedErrorCode;
    this.reason = reason;
  }

  public String getType() { return type; }

  public Integer getDetailedErrorCode() { return detailedErrorCode; }

  public String getReason() { return reason; }

  public JSONObject toJson() {
    try {
      return new JSONObject().put("type", type).put("detailedErrorCode", detailedErrorCode).put("reason", reason);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }
}
