package com.branovex;

/**
 * The default {@link LicenseLoader}: the licence comes from the application's assets.
 */
public class AssetLicenseLoader implements LicenseLoader {
}
