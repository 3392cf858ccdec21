// Stand-in for the ExoPlayer 1.x API: the source of the memory that loaded media is kept in. The stand-in's loaders keep their data themselves, so nothing is asked of it.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
