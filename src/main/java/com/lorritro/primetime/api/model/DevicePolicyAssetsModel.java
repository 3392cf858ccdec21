package com.lorritro.primetime.api.model;

/**
 * An asset of the device policy; nothing in the app reads its fields yet.
 */
public class DevicePolicyAssetsModel {
}
