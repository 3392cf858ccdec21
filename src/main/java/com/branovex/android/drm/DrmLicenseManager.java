package com.branovex.android.drm;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * DRM session manager that can be loaded with DRM init data.
 */
public interface DrmLicenseManager extends DrmSessionManager {

  /**
   * Load DRM init data into this DRM manager.
   *
   * @param widevineData Widevine init data or {@code null} if not available
   * @param playreadyData Playready init data or {@code null} if not available
   *
   * @throws Exception if loading the init data fails
   */
  void load(DrmInitData widevineData, DrmInitData playreadyData) throws Exception;
}
