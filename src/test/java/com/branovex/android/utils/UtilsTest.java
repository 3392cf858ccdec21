/*
 * Tests two file helpers against the test app's own directories: an asset copied into the external
 * files folder keeps its subfolder path, and the image loader's clearCache still works after its
 * cache folder has been deleted.
 */
package com.branovex.android.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The SDK's asset copy and image cache over the app's own files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void assetInASubfolderIsCopiedUnderItsPath() {
        // The copy is made under the same relative path, so the nested folders must be created
        // first.
        AssetsUtils.copyAssetToExternalFilesDir(context, "fonts/Uberlin/Uberlin.ttf");
        File copy = new File(context.getExternalFilesDir(null), "fonts/Uberlin/Uberlin.ttf");
        assertTrue(copy.length() > 0);
    }

    @Test
    public void clearingACacheWhoseFolderIsGoneKeepsWorking() {
        LazyImageLoader loader = new LazyImageLoader(context);
        File cacheDir = context.getCacheDir();
        for (File file : cacheDir.listFiles()) {
            assertTrue(file.delete());
        }
        // Only direct children are deleted; a subfolder would make the folder's delete fail, and
        // this assertion with it.
        assertTrue(cacheDir.delete());
        loader.clearCache();
        loader.shutdown();
    }
}
