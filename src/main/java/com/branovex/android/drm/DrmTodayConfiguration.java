package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRM configuration for playback with licenses from DRMtoday.
 * Use the {@link Builder} to create instances.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DrmTodayConfiguration extends DrmConfiguration implements Parcelable {

  // Number of random bytes in a request ID. Hex encoding gives 32 characters.
  private static final int REQUEST_ID_SIZE = 16;

  /**
   * The production DRMtoday environment URL
   */
  public static final String DRMTODAY_PRODUCTION = "https://lic.drmtoday.com";

  /**
   * The staging DRMtoday environment URL
   */
  public static final String DRMTODAY_STAGING = "https://lic.staging.drmtoday.com";

  /**
   * The test DRMtoday environment URL
   */
  public static final String DRMTODAY_TEST = "https://lic.test.drmtoday.com";

  // Source-only annotation with no listed values, so it performs no check at compile or run time.
  @Retention(RetentionPolicy.SOURCE)
  public @interface Environment {}

  /**
   * The user ID for this configuration.
   */
  @NonNull
  public final String userId;

  /**
   * The session ID for this configuration.
   */
  @NonNull
  public final String sessionId;

  /**
   * The merchant name for this configuration.
   */
  @NonNull
  public final String merchant;

  /**
   * The asset ID for this configuration.
   */
  @Nullable
  public final String assetId;

  /**
   * The generated request ID for this configuration.
   */
  @NonNull
  public final String requestId;

  /**
   * Optional authorization token.
   */
  @Nullable
  public final String authToken;

  /**
   * Optional "Variant ID".
   */
  @Nullable
  public final String variantId;

  /**
   * Use the {@link Builder} to create instances.
   */
  private DrmTodayConfiguration(@NonNull String userId,
                                @NonNull String sessionId,
                                @NonNull String merchant,
                                @NonNull String environment,
                                @Nullable String assetId,
                                @NonNull Drm drm,
                                @Nullable Drm audioDrm,
                                @NonNull String requestId,
                                @Nullable String authToken,
                                @Nullable String variantId,
                                boolean playClearSamplesWithoutKeys,
                                @Nullable String offlineId,
                                @NonNull Bundle requestParameters) {
    // The environment is stored as the base url, which is why toString prints url as the
    // environment.
    super(environment, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters);
    this.userId = userId;
    this.sessionId = sessionId;
    this.merchant = merchant;
    this.assetId = assetId;
    this.requestId = requestId;
    this.authToken = authToken;
    this.variantId = variantId;
  }

  // Java evaluates arguments left to right, so the reads follow writeToParcel order. Unparcelling
  // goes through the main constructor, so drm and audioDrm are selected again by DrmUtils.
  private DrmTodayConfiguration(Parcel in) {
    this(in.readString(),
        in.readString(),
        in.readString(),
        in.readString(),
        in.readString(),
        Drm.values()[in.readInt()],
        Drm.values()[in.readInt()],
        in.readString(),
        in.readString(),
        in.readString(),
        in.readByte() == 1,
        in.readString(),
        in.readBundle(DrmTodayConfiguration.class.getClassLoader()));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Does not call super.writeToParcel. The layout differs from the base class and can only be
    // read back with this class's CREATOR.
    dest.writeString(userId);
    dest.writeString(sessionId);
    dest.writeString(merchant);
    dest.writeString(url);
    dest.writeString(assetId);
    dest.writeInt(drm.ordinal());
    dest.writeInt(audioDrm.ordinal());
    dest.writeString(requestId);
    dest.writeString(authToken);
    dest.writeString(variantId);
    dest.writeByte((byte) (playClearSamplesWithoutKeys ? 1 : 0));
    dest.writeString(offlineId);
    dest.writeBundle(requestParameters);
  }

  public static final Creator<DrmTodayConfiguration> CREATOR = new Creator<DrmTodayConfiguration>() {
    @Override
    public DrmTodayConfiguration createFromParcel(Parcel in) {
      return new DrmTodayConfiguration(in);
    }

    @Override
    public DrmTodayConfiguration[] newArray(int size) {
      return new DrmTodayConfiguration[size];
    }
  };

  @Override
  public String toString() {
    return "DrmTodayConfiguration {drm=" + drm + ", environment='" + url + "'}";
  }

  // Builds a JSON object with only userId, sessionId and merchant. A JSONException is rethrown
  // unchecked.
  public String getCustomDataJSON() {
    JSONObject customData = new JSONObject();
    try {
      customData.put("userId", userId);
      customData.put("sessionId", sessionId);
      customData.put("merchant", merchant);
      return customData.toString();
    } catch (JSONException e) {
      throw new RuntimeException("Unable to encode request data: " + e.getMessage(), e);
    }
  }

  /**
   * Builder class used for building {@link DrmTodayConfiguration}s.
   */
  public static class Builder {
    private final String uri;
    private final String userId;
    private final String merchant;
    private final Drm drm;
    private final String sessionId;
    private String authToken;
    private String assetId;
    private SecurityLevel securityLevel;
    private String variantId;
    private boolean playClearSamplesWithoutKeys;
    private String offlineId;
    private Drm audioDrm;

    /**
     * Creates a new builder.
     *
     * @param uri     The environment URI this configuration shall be used with
     * @param userId  The userId that is building the session
     * @param sessionId The DRMtoday session ID
     * @param merchant The merchant this user belongs to
     * @param drm     The {@link Drm} type that shall be used for this request
     * @deprecated Asset ID is mandatory for OMA-DRM, use {@link #Builder(String, String, String, String, String, Drm)} instead
     */
    @Deprecated
    public Builder(@NonNull String uri, @NonNull String userId, @NonNull String sessionId, @NonNull String merchant, @NonNull Drm drm) {
      // Passes a null asset ID. get() then throws for OMA unless assetId() is called first.
      this(uri, userId, sessionId, merchant, null, drm);
    }

    /**
     * Creates a new builder.
     *
     * @param uri     The environment URI this configuration shall be used with
     * @param userId  The userId that is building the session
     * @param sessionId The DRMtoday session ID
     * @param merchant The merchant this user belongs to
     * @param assetId The assetID that shall be requested for this player
     * @param drm     The {@link Drm} type that shall be used for this request
     */
    public Builder(@NonNull String uri, @NonNull String userId, @NonNull String sessionId, @NonNull String merchant, @Nullable String assetId, @NonNull Drm drm) {
      // Null values raise NullPointerException. Empty or whitespace-only values raise
      // IllegalArgumentException.
      assertNotNullOrEmpty("Environment URI", uri);
      assertNotNullOrEmpty("User ID", userId);
      assertNotNullOrEmpty("Session ID", sessionId);
      assertNotNullOrEmpty("Merchant", merchant);
      assertNotNullOrEmpty("DRM", drm);

      this.uri = uri;
      this.userId = userId;
      this.sessionId = sessionId;
      this.merchant = merchant;
      this.drm = drm;
      this.assetId = assetId;
      this.securityLevel = SecurityLevel.SOFTWARE;
      // By default accept clear segments
      this.playClearSamplesWithoutKeys = true;
    }

    /**
     * Sets the asset id for this configuration
     *
     * @param assetId The assetID that shall be requested for this player
     * @return this {@link Builder}
     */
    public Builder assetId(@NonNull String assetId) {
      // Unlike the constructor, this setter rejects a null or empty asset ID.
      assertNotNullOrEmpty("Asset ID", assetId);
      this.assetId = assetId;
      return this;
    }

    /**
     * Set to true if player shall proceed playing unencrypted segments if no valid key is available.
     *
     * @param playClearSamplesWithoutKeys True if unencrypted samples shall be played
     * @return this {@link Builder}
     */
    public Builder playClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
      this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
      return this;
    }

    public Builder variantId(String variantId) {
      this.variantId = variantId;
      return this;
    }

    public Builder authToken(String authToken) {
      this.authToken = authToken;
      return this;
    }

    /**
     * Set the optional offline identifier used for loading offline-stored DRM keys.
     *
     * @param offlineId The offline ID
     * @return this {@link Builder}
     */
    public Builder offlineId(@Nullable String offlineId) {
      this.offlineId = offlineId;
      return this;
    }

    /**
     * Set an optional audio-DRM - this allows for using content in which the audio- and video-tracks
     * have different DRMs attached.
     *
     * @param audioDrm an optional audio-DRM for audio-only protection
     * @return this {@link Builder}
     */
    public Builder audioDrm(Drm audioDrm) {
      this.audioDrm = audioDrm;
      return this;
    }

    /**
     * @return returns the actual {@link DrmTodayConfiguration} according to the params provided to this {@link Builder}
     */
    public DrmTodayConfiguration get() {
      // OMA needs an asset ID whether it is used for video or only for audio.
      if ((drm == Drm.Oma || audioDrm == Drm.Oma) && assetId == null) {
        throw new NullPointerException("NULL assetID is not permitted for OMA-DRM");
      }
      // A new request ID is generated on each call, so configurations built from one builder
      // differ in requestId. Request parameters always start empty.
      return new DrmTodayConfiguration(
          userId,
          sessionId,
          merchant,
          uri,
          assetId,
          drm,
          audioDrm,
          generateRequestId(),
          authToken,
          variantId,
          playClearSamplesWithoutKeys,
          offlineId,
          new Bundle());
    }

    private String generateRequestId() {
      byte[] bytes = new byte[REQUEST_ID_SIZE];
      new Random().nextBytes(bytes);
      StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
      for (byte b : bytes) {
        // Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff" rather than
        // "ffffffff".
        stringBuilder.append(String.format("%02x", b & 0xff));
      }
      return stringBuilder.toString();
    }

    private static void assertNotNullOrEmpty(String info, Object value) {
      if (value == null) {
        throw new NullPointerException("NULL " + info + " not permitted");
      }
      // Works on any object through toString. Whitespace-only text counts as empty.
      if (value.toString().trim().isEmpty()) {
        throw new IllegalArgumentException("Empty " + info + " not permitted");
      }
    }
  }
}
