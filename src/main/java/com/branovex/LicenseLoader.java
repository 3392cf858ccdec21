package com.branovex;

/**
 * Supplies the SDK's licence to the native part of {@link com.branovex.android.PlayerSDK}. The native
 * libraries that read it are not part of this source tree.
 */
public interface LicenseLoader {
}
