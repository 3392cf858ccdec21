package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class takes care of loading shared libraries.
 */
public class CLLibraryLoader {
    private static final String TAG = CLLibraryLoader.class.getSimpleName();
    private static final List<String> DEFAULT_LIBRARIES = Collections.singletonList(
            "gnustl_shared"
    );
    /**
     * Libraries load in registration order, with the defaults first.
     */
    private static final List<String> libraries = new ArrayList<String>(DEFAULT_LIBRARIES);
    private static final List<PostLoadAction> postLoadActions = new ArrayList<PostLoadAction>();
    private static boolean librariesLoaded = false;

    private CLLibraryLoader() {
        // only static methods
    }

    /**
     * Register a library to load
     *
     * @param library Name of the library to load
     */
    public static void register(@NonNull final String library) {
        Log.d(TAG, "Registering library:" + library);
        // A registration after loading only warns. The name is still added but will never be
        // loaded, because load() runs just once.
        if (librariesLoaded && !libraries.contains(library)) {
            Log.w(TAG, "Libraries are already loaded, unable to add " + library);
        }
        if (!libraries.contains(library)) {
            libraries.add(library);
        }
    }

    /**
     * Register a post load action
     *
     * @param action to invoke after loading the shared libraries
     */
    public static void register(@NonNull final PostLoadAction action) {
        Log.d(TAG, "Registering post load action:" + action);
        // Unlike library names, a late action is rejected outright, because it would never run.
        if (librariesLoaded) {
            throw new IllegalStateException("Libraries are already loaded");
        }
        postLoadActions.add(action);
    }

    public static void load() {
        if (!librariesLoaded) {
            final List<String> finalNames = new ArrayList<String>(libraries);
            for (final String library : finalNames) {
                Log.d(TAG, "Loading library: " + library);
                // If a library is missing this throws. The flag then stays false and no actions
                // run, so a later load() retries the whole list.
                System.loadLibrary(library);
            }
            // The flag is set before the actions run. An action that registers another action
            // therefore throws, and an action that calls load() returns at once.
            librariesLoaded = true;
            for (final PostLoadAction action : postLoadActions) {
                Log.d(TAG, "Executing post load action: " + action);
                action.onPostLoad();
            }
        }
    }

    /**
     * Can be used to trigger post load activity
     */
    public interface PostLoadAction {
        void onPostLoad();
    }
}
