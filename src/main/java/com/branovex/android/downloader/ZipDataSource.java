/*
 * Serves a single entry of a zip archive as an ExoPlayer data source addressed by a zip: URI. open
 * splits the URI into archive and entry, skips to the requested position and fixes how many bytes
 * read may return; close releases both. Archives live in a static cache shared by all instances,
 * keyed by path and reference counted. A ZipFile stays open until every source that opened it has
 * closed.
 */
package com.branovex.android.downloader;

import android.net.Uri;
import android.util.Pair;

import com.branovex.utils.IOUtils;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDataSource implements UriDataSource {

  /**
   * Wraps every IOException so that open, read and close throw a single exception type.
   */
  public static class ZipDataSourceException extends IOException {
    public ZipDataSourceException(IOException cause) {
      super(cause);
    }
  }

  /**
   * openCount starts at 1 because an instance is created only by the first open of its path.
   */
  private static class OpenZipFile {
    ZipFile file;
    int openCount;

    public OpenZipFile(ZipFile zipFile) {
      this.file = zipFile;
      this.openCount = 1;
    }
  }

  private final TransferListener listener;

  private String uriString;
  private InputStream fileInputStream;
  private String zipFilePath;
  private long bytesRemaining;
  private boolean opened;

  /**
   * Guarded by synchronizing on itself, since sources on different threads share one ZipFile per
   * path.
   */
  private static final Map<String, OpenZipFile> ZIP_FILE_CACHE = new HashMap<>();

  public ZipDataSource() {
    this(null);
  }

  /**
   * @param listener An optional listener.
   */
  public ZipDataSource(TransferListener listener) {
    this.listener = listener;
  }

  @Override
  public long open(DataSpec dataSpec) throws ZipDataSourceException {
    try {
      final Uri uri = dataSpec.uri;
      this.uriString = uri.toString();
      final Pair<String, String> pathPair = ContainerUtils.splitEntryPath(uri);
      // A null pair means no leading part of the URI path is an existing file.
      if (pathPair == null) {
        throw new FileNotFoundException("Zip file " + uriString + " not found!");
      }
      this.zipFilePath = pathPair.first;
      ZipFile file = openZipFile(pathPair.first);
      ZipEntry entry = file.getEntry(pathPair.second);
      if (entry == null) {
        throw new FileNotFoundException("Entry " + pathPair.second + " not found in " + uri.getPath());
      }
      fileInputStream = file.getInputStream(entry);
      seekTo(dataSpec);
      // A length of -1 means unbounded: read up to the end of the entry
      bytesRemaining = dataSpec.length == -1 ? entry.getSize() - dataSpec.position : dataSpec.length;
      // With an unbounded length, an entry of 1000 bytes read from position 200 leaves 800; a
      // position past the end gives a negative count and fails here.
      if (bytesRemaining < 0) {
        throw new EOFException();
      }
    } catch (IOException e) {
      // Undoes the partial open so the cached archive's count stays balanced; the wrapped
      // exception then reaches the caller.
      IOUtils.closeQuietly(fileInputStream);
      fileInputStream = null;
      closeZipFile(zipFilePath);
      zipFilePath = null;
      throw new ZipDataSourceException(e);
    }
    opened = true;
    if (listener != null) {
      listener.onTransferStart();
    }
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws ZipDataSourceException {
    if (bytesRemaining == 0) {
      // End of input
      return -1;
    } else {
      final int bytesRead;
      try {
        // The min caps the request at what remains, so the int cast cannot overflow; an
        // end-of-stream -1 is passed through unchanged.
        bytesRead = fileInputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
      } catch (IOException e) {
        throw new ZipDataSourceException(e);
      }
      if (bytesRead > 0) {
        bytesRemaining -= bytesRead;
        if (listener != null) {
          listener.onBytesTransferred(bytesRead);
        }
      }
      return bytesRead;
    }
  }

  @Override
  public String getUri() {
    return uriString;
  }

  @Override
  public void close() throws ZipDataSourceException {
    uriString = null;
    try {
      if (fileInputStream != null) {
        fileInputStream.close();
      }
      closeZipFile(zipFilePath);
    } catch (IOException e) {
      throw new ZipDataSourceException(e);
    } finally {
      // Fields are reset in finally, so a failed close still leaves the source ready for another
      // open.
      zipFilePath = null;
      fileInputStream = null;
      // onTransferEnd is sent only when open succeeded, matching the onTransferStart call made
      // there.
      if (opened) {
        opened = false;
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
    }
  }

  private void seekTo(DataSpec dataSpec) throws IOException {
    long bytesToSkip = dataSpec.position;
    while (bytesToSkip > 0) {
      long skipped = fileInputStream.skip(bytesToSkip);
      bytesToSkip -= skipped;
      // skip may move fewer bytes than asked, so the loop repeats. A call that makes no progress
      // while bytes remain ends the seek with an error instead of looping forever.
      if (skipped == 0 && bytesToSkip > 0) {
        throw new IOException("Unable to seek to position in " + uriString);
      }
    }
  }

  private static ZipFile openZipFile(String path) throws IOException {
    // Returns the cached ZipFile and increments its count, or opens a new one with a count of 1.
    synchronized (ZIP_FILE_CACHE) {
      OpenZipFile file = ZIP_FILE_CACHE.get(path);
      if (file != null) {
        file.openCount++;
        return file.file;
      } else {
        file = new OpenZipFile(new ZipFile(path));
        ZIP_FILE_CACHE.put(path, file);
        return file.file;
      }
    }
  }

  private static void closeZipFile(String path) {
    synchronized (ZIP_FILE_CACHE) {
      OpenZipFile file = ZIP_FILE_CACHE.get(path);
      if (file != null) {
        file.openCount--;
        // The archive is closed and removed only when its last user releases it; a path not in the
        // cache, including null, is ignored.
        if (file.openCount <= 0) {
          try {
            file.file.close();
          } catch (IOException e) {
            // ignore
          }
          ZIP_FILE_CACHE.remove(path);
        }
      }
    }
  }
}
