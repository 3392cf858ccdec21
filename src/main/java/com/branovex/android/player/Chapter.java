/*
 * Holds a chapter marker as a position in milliseconds with an optional title and image URI; the
 * shorter constructors pass null for whatever they omit.
 */
package com.branovex.android.player;

import android.support.annotation.Nullable;

import java.net.URI;

/**
 * The chapter information for an asset.
 */
public class Chapter {
    public final long positionMs;
    @Nullable
    public final String title;
    @Nullable
    public final URI imageUrl;

    public Chapter(long position) {
        this(position, null);
    }

    public Chapter(long position, String title) {
        this(position, title, null);
    }

    public Chapter(long positionMs, String title, URI imageUrl) {
        this.positionMs = positionMs;
        this.title = title;
        this.imageUrl = imageUrl;
    }
}
