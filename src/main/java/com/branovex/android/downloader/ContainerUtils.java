/*
 * Reads a zip container's meta.json and converts between zip: URIs and a pair of archive path and
 * entry path. getManifestUrl appends the manifest entry to the archive's absolute path, and
 * splitEntryPath reverses that by probing the file system.
 */
package com.branovex.android.downloader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerUtils {

  @Nullable
  public static JSONObject readMetaData(@NonNull File zipSource) throws IOException, JSONException {
    InputStream fileInputStream = null;
    ZipFile zipFile = null;
    try {
      // Returns null when there is no meta.json entry; the stream and archive are closed in the
      // finally block on every path, including JSON parse failures.
      zipFile = new ZipFile(zipSource);
      ZipEntry metaDataEntry = zipFile.getEntry("meta.json");
      if (metaDataEntry == null) {
        return null;
      }
      fileInputStream = zipFile.getInputStream(metaDataEntry);
      String json = IOUtils.toString(fileInputStream);
      return new JSONObject(json);
    } finally {
      IOUtils.closeQuietly(fileInputStream);
      if (zipFile != null) {
        zipFile.close();
      }
    }
  }

  public static Uri getManifestUrl(@NonNull File zipFile) throws IOException, JSONException {
    return getManifestUrl(zipFile, readMetaData(zipFile));
  }

  public static Uri getManifestUrl(@NonNull File zipFile, @NonNull JSONObject meta)
      throws IOException, JSONException {
    if (meta == null) {
      throw new IOException("No meta-data found in zip file");
    }
    String manifest = meta.getString("manifest");
    if (manifest == null) {
      throw new IOException("No Manifest entry found in meta-data");
    }
    Uri.Builder builder = new Uri.Builder();
    // For /sdcard/a.zip and a manifest of dash/m.mpd, the built URI has the scheme zip and the
    // path /sdcard/a.zip/dash/m.mpd.
    return builder.scheme("zip").encodedPath(zipFile.getAbsolutePath()).appendEncodedPath(manifest).build();
  }

  public static Pair<String, String> splitEntryPath(Uri uri) {
    List<String> basePathSegs = new ArrayList<>(uri.getPathSegments());
    List<String> entryPathSegs = new ArrayList<>();
    // Walks from the full path toward the root, moving the last segment into the entry path while
    // the joined prefix does not exist. For /sdcard/a.zip/dash/m.mpd, the prefixes ending in m.mpd
    // and dash are absent and /sdcard/a.zip exists, giving (/sdcard/a.zip, dash/m.mpd); null if no
    // prefix exists.
    for (int i = basePathSegs.size() - 1; i >= 0; i--) {
      File baseFile = new File("/", StringUtils.join(basePathSegs, "/"));
      if (baseFile.exists()) {
        return new Pair<>(baseFile.getAbsolutePath(), StringUtils.join(entryPathSegs, "/"));
      }
      entryPathSegs.add(0, basePathSegs.remove(i));
    }
    return null;
  }
}
