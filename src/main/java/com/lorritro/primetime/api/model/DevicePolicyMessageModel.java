package com.lorritro.primetime.api.model;

/**
 * A message of the device policy; nothing in the app reads its fields yet.
 */
public class DevicePolicyMessageModel {
}
