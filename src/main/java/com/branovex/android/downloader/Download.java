/*
 * Describes a download that reports byte progress, completion and an id to registered listeners.
 */
package com.branovex.android.downloader;

public interface Download {
  boolean isCompletedSuccessfully();

  String getId();

  long getDownloadedBytes();

  long getTotalBytes();

  void addDownloadListener(DownloadListener listener);

  void removeDownloadListener(DownloadListener listener);

  public interface DownloadListener {
    void onProgress();

    void onDownloadStatusChanged();
  }
}
