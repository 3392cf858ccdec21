/*
 * Binder exposing the list of downloads currently in progress.
 */
package com.branovex.android.downloader;

import android.os.IBinder;

import java.util.List;

public interface DownloadService extends IBinder{
  public List<Download> getCurrentDownloads();
}
