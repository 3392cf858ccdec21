package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A DRM Configuration that acts as base class for the different DRM scheme/playback types.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DrmConfiguration implements Parcelable {

  /**
   * The DRM scheme to be used with this {@link DrmConfiguration}
   */
  @NonNull
  public final Drm drm;

  /**
   * The DRM scheme to be used with this {@link DrmConfiguration} for audio-only protection.
   * Only set if an optional, <i>"different"</i> audio-DRM is to be used.
   */
  @NonNull
  public final Drm audioDrm;

  /**
   * The URL where the license request and/or provisioning requests shall be sent.
   */
  @NonNull
  public final String url;

  /**
   * An optional extra set of options we can pass to playback.
   */
  @NonNull
  public final Bundle requestParameters;

  /**
   * When set to true, the player will proceed playing unencrypted stream/segments if no valid keys
   * could be obtained.
   */
  public final boolean playClearSamplesWithoutKeys;

  /**
   * The offline id of the session.
   * This is used for loading the offlined DRM keys.
   */
  @Nullable
  public final String offlineId;

  /**
   * Create a new DRM configuration with the given parameters.
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys) {
    // The cast selects the offlineId overload, since a bare null would be ambiguous with the Drm
    // overload.
    this(url, playClearSamplesWithoutKeys, (String)null);
  }

  /**
   * Create a new DRM configuration with the given parameters.
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   * @param offlineId The optional offline ID
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys, @Nullable String offlineId) {
    this(url, playClearSamplesWithoutKeys, null, offlineId);
  }

  /**
   * Create a new DRM configuration with the given parameters.
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   * @param drm The DRM scheme to be used with this {@link DrmConfiguration}
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm) {
    this(url, playClearSamplesWithoutKeys, drm, null);
  }

  /**
   * Create a new DRM configuration with the given parameters.
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   * @param drm The DRM scheme to be used with this {@link DrmConfiguration}
   * @param offlineId The optional offline ID
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable String offlineId) {
    this(url, playClearSamplesWithoutKeys, drm, null, offlineId);
  }

  /**
   * Create a new DRM configuration with the given parameters.
   *
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   * @param drm The DRM scheme to be used with this {@link DrmConfiguration}
   * @param audioDrm The DRM scheme to be used with this {@link DrmConfiguration} for audio-only protection
   * @param offlineId The optional offline ID
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm, @Nullable String offlineId) {
    // A fresh empty Bundle is used when no request parameters are given.
    this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, new Bundle());
  }

  /**
   * Create a new DRM configuration with the given parameters.
   *
   * @param url The URL where the license shall be sent to
   * @param playClearSamplesWithoutKeys When set to true, the player will proceed playing unencrypted stream/segments
   *                                    if no valid keys could be obtained.
   * @param drm The DRM scheme to be used with this {@link DrmConfiguration}
   * @param audioDrm The DRM scheme to be used with this {@link DrmConfiguration} for audio-only protection
   * @param offlineId The optional offline ID
   * @param requestParameters Optional extras we can pass to playback
   */
  public DrmConfiguration(@NonNull String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm, @Nullable String offlineId, @NonNull Bundle requestParameters) {
    this.url = url;
    this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
    // The requested scheme passes through DrmUtils.selectBestDrm, so drm may differ from the
    // argument.
    this.drm = DrmUtils.selectBestDrm(drm);
    // Must run after drm is assigned, because the audio scheme is chosen using the resolved drm.
    this.audioDrm = DrmUtils.selectAudioDrm(this.drm, audioDrm);
    this.offlineId = offlineId;
    // A null bundle is replaced, so requestParameters is never null.
    this.requestParameters = requestParameters == null ? new Bundle() : requestParameters;
  }

  /**
   * Get the security level of the actual {@link DrmConfiguration#drm}
   *
   * @return The actual DRM security level we use for this configuration
   */
  @NonNull
  public SecurityLevel getSecurityLevel() {
    SecurityLevel level = DrmUtils.getDeviceSecurityLevel(drm);
    // Falls back to SOFTWARE when no device level is known for this scheme.
    return level != null ? level : SecurityLevel.SOFTWARE;
  }

  @Override
  public String toString() {
    return "DrmConfiguration {drm=" +
        drm +
        ", url='" +
        url +
        "'}";
  }

  // Reads fields in exactly the order writeToParcel writes them; change both together. Drm values
  // travel as ordinals, so both sides depend on the declaration order of Drm.
  protected DrmConfiguration(Parcel in) {
    url = in.readString();
    // The flag travels as a byte, 1 or 0.
    playClearSamplesWithoutKeys = in.readByte() != 0;
    drm = Drm.values()[in.readInt()];
    audioDrm = Drm.values()[in.readInt()];
    offlineId = in.readString();
    // Uses this class's loader to unmarshal the bundle contents.
    requestParameters = in.readBundle(getClass().getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeByte((byte) (playClearSamplesWithoutKeys ? 1 : 0));
    dest.writeInt(drm.ordinal());
    dest.writeInt(audioDrm.ordinal());
    dest.writeString(offlineId);
    dest.writeBundle(requestParameters);
  }

  // Creates only the base type. Subclasses with extra fields need their own CREATOR.
  public static final Creator<DrmConfiguration> CREATOR = new Creator<DrmConfiguration>() {
    @Override
    public DrmConfiguration createFromParcel(Parcel in) {
      return new DrmConfiguration(in);
    }

    @Override
    public DrmConfiguration[] newArray(int size) {
      return new DrmConfiguration[size];
    }
  };
}
