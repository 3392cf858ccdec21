package com.branovex.android.player;

import android.support.annotation.NonNull;

/**
 * Used to store/load/delete "offline" resume informations to be used when
 * playback of some content is started.
 * 
 * 
 */
public interface PlaybackStateStorage {

    /**
     * Loads previously saved state for {@code url} or creates a new instance if
     * none could be found. Implementations should not throw exceptions but
     * create a new instance. Especially null/empty url's should be handled
     * gracefully.
     * 
     * @param url
     *            to get resume information
     * @return previously saved information or new instance if not found; never
     *         null
     * 
     * @throws Exception
     *             if anything goes wrong when loading previously saved
     *             instance.
     */
    @NonNull
    public PlaybackState load(@NonNull String url) throws Exception;

    /**
     * Persists provided {@link PlaybackState}. Previously saved state for
     * {@link PlaybackState#url} will be replaced.
     * 
     * @param state
     *            {@link PlaybackState} to save
     * 
     * @throws Exception
     *             if anything goes wrong when storing
     */
    public void save(@NonNull final PlaybackState state) throws Exception;

    /**
     * Removes previously saved {@link PlaybackState}.
     * 
     * @param stateToDelete
     *            to delete
     * @throws Exception
     *             if anything goes wrong
     */
    public void delete(@NonNull final PlaybackState stateToDelete) throws Exception;

    /**
     * Removes all {@link PlaybackState} data from this storage.
     * 
     * @throws Exception
     *             if anything goes wrong
     */
    public void clear() throws Exception;

}
