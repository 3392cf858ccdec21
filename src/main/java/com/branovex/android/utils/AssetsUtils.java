package com.branovex.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Helper class that simplifies the copying of assets to the external file system.
 */
public class AssetsUtils {
    /**
     * Log tag is the simple class name, so all copy errors share one tag.
     */
    private static final String TAG = AssetsUtils.class.getSimpleName();

    private AssetsUtils() {
    }

    /**
     * Copies an asset to the external files dir of the given context.
     *
     * @param ctx       context to use
     * @param assetName name of the asset
     */
    public static void copyAssetToExternalFilesDir(Context ctx, String assetName) {
        // The asset keeps its relative path under the external files dir, so "a/b.txt" is written
        // to a/b.txt there.
        copyAsset(ctx, assetName, ctx.getExternalFilesDir(null));
    }

    /**
     * Copies an asset to the given output
     *
     * @param ctx       context to use
     * @param assetName name of the asset
     * @param outputDir output to which the asset should be copied to
     */
    public static void copyAsset(Context ctx, String assetName, File outputDir) {
        AssetManager assetManager = ctx.getAssets();
        // Lists the folder containing the asset. Null means the listing failed and was logged, and
        // nothing is copied.
        String[] fileList = getAllAssets(assetManager, assetName);
        if (fileList == null) {
            return;
        }

        for (String filename : fileList) {
            // Matching ignores case. The listed name, not the caller's, is opened, so asking for
            // "Foo.TXT" copies "foo.txt". Only the first match is copied, and an asset that is not
            // found is skipped silently.
            if (filename.equalsIgnoreCase(assetName)) {
                copyFile(assetManager, outputDir, filename);
                return;
            }
        }

    }

    /**
     * Returns the entries of the asset's parent folder, each prefixed with that folder so they
     * compare against the full asset name. For "fonts/a/b.ttf" the base is "fonts/a" and the entry
     * "b.ttf" becomes "fonts/a/b.ttf". A null name lists the root, and no entry equals null.
     */
    private static String[] getAllAssets(AssetManager assetManager, String assetName) {
        try {
            if (assetName == null || assetName.isEmpty()) {
                return assetManager.list("");
            }

            String base = "";
            String[] parts = assetName.split("/");
            if (parts.length > 1) {
                base = StringUtils.join(Arrays.asList(parts).subList(0, parts.length - 1), "/");
            }
            String[] result =  assetManager.list(base);
            // Top-level entries stay bare, so "x.txt" matches without a leading slash.
            if (parts.length > 1) {
                for (int i=0;i<result.length; ++i) {
                    result[i] = base +"/" + result[i];
                }
            }
            return result;
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        return null;
    }

    private static void copyFile(AssetManager assetManager, File outputDir, String filename) {
        // An existing directory gets the asset inside it under its asset path, and any subfolder
        // in that path is created. Any other path is used as the target file itself.
        File targetFile = outputDir;
        if (targetFile.isDirectory()) {
            targetFile = new File(outputDir, filename);
            targetFile.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(targetFile);
            IOUtils.copy(in, out);
        } catch(IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + filename, e);
        } finally {
            // Closed in finally, so a failed open or copy still releases whichever stream was
            // opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
