// Stand-in for the ExoPlayer 1.x API: a test on one value.
package com.google.android.exoplayer.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
