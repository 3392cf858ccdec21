package com.branovex.utils;

/**
 * Converts a value of one type into another, e.g. a track into its label.
 */
public interface Converter<F, T> {

    T convert(F value);
}
