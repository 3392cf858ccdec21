/*
 * Declares a class with no fields and no methods beyond the default constructor.
 */
package com.lorritro.primetime.helper;

public class AlertHelper {
}
