package com.branovex.sdk.subtitles;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.util.Assertions;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for parsing subtitle data.
 * <p>
 * The sample is filled into the holder returned by {@link #getSampleHolder()}, then parsing is
 * triggered by a call to {@link #startParseOperation}.
 */
class SubtitleParserHelper implements Handler.Callback {

  static final int TYPE_WEBVTT = 0;
  static final int TYPE_SRT = 1;
  static final int TYPE_TTML = 2;

  private int type = TYPE_WEBVTT;

  private static final int MSG_FORMAT = 0;
  private static final int MSG_SAMPLE = 1;

  private static final String TAG = "SubtitleParserHelper";

  private final Handler parserHandler;
  private final Handler rendererHandler;

  private SampleHolder sampleHolder;
  private boolean parsing;

  private List<Subtitle> nextSubtitleList;
  private final ImagePool imagePool;
  private int textContainerWidth;
  private int textContainerHeight;
  private String baseUrl;

  static {
    // Runs once at class load, before any instance calls createInstance.
    nativeInit();
  }

  // Long from native
  private long handle;
  private SubtitleParser parser;

  /**
   * @param looper The looper to be used to parse the subtitle data.
   * @param rendererHandler A handler associated with the thread in which the renderer is running.
   */
  public SubtitleParserHelper(@NonNull Looper looper, Handler rendererHandler) {
    this.rendererHandler = rendererHandler;
    parserHandler = new Handler(looper, this);

    imagePool = new ImagePool();

    createInstance();
    flush();
  }

  /**
   * Flushes the helper.
   */
  public synchronized void flush() {
    // Replacing the holder makes handleSample drop the result of any in-flight parse, because it
    // compares holder identity.
    sampleHolder = new SampleHolder(1);
    parsing = false;
  }

  /**
   * @return {@code true} if parse operation is currently in-flight.
   */
  public synchronized boolean isParsing() {
    return parsing;
  }

  /**
   * @return The sample holder to store data to be passed to {@link #startParseOperation}.
   */
  public synchronized SampleHolder getSampleHolder() {
    return sampleHolder;
  }

  /**
   * Sets the mime type of the subtitle data.
   *
   * @param format The mime type of the subtitle data.
   */
  public void setFormat(MediaFormat format) {
    parserHandler.obtainMessage(MSG_FORMAT, format).sendToTarget();
  }

  /**
   * Triggers parse operation on the held sample. Must not be called while a parse operation is
   * in-flight.
   *
   * @param rootWidth The parsed subtitles will be scaled based on this target width.
   * @param rootHeight The parsed subtitles will be scaled based on this target height.
   */
  public synchronized void startParseOperation(String baseUrl, int rootWidth, int rootHeight) {
    // Only one parse may run at a time. parsing is cleared only by handleSample for the current
    // holder, or by flush.
    Assertions.checkState(!parsing);
    this.baseUrl = baseUrl;
    parsing = true;
    nextSubtitleList = null;
    // Width and height travel as arg1/arg2. The holder object itself is the identity checked when
    // the result returns.
    parserHandler.obtainMessage(MSG_SAMPLE, rootWidth, rootHeight, sampleHolder).sendToTarget();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Both messages go through one looper, so a format sent before startParseOperation is applied
    // before that sample is parsed.
    switch (msg.what) {
      case MSG_FORMAT:
        handleFormat((MediaFormat)msg.obj);
        break;
      case MSG_SAMPLE:
        handleSample((SampleHolder)msg.obj, msg.arg1, msg.arg2);
        break;
    }

    return true;
  }

  /**
   * A null or unknown format keeps the previous type, which is WebVTT at first.
   */
  private void handleFormat(MediaFormat format)
  {
    if (format != null)
    {
      if ("text/vtt".equals(format.mimeType))
      {
        type = TYPE_WEBVTT;
      }
      else if ("application/ttml+xml".equals(format.mimeType))
      {
        type = TYPE_TTML;
      }
      else if ("text/plain".equals(format.mimeType) || "application/x-subrip".equals(format.mimeType))
      {
        // "text/plain" is treated as SRT.
        type = TYPE_SRT;
      }
      else
      {
        Log.d(TAG, "Unknown mime type for subtitle track: " + format.mimeType);
      }
    }
  }

  private void handleSample(SampleHolder sampleHolder, int width, int height) {
    // Fresh list per parse, which the parser fills via addSubtitle (the preview sets its own list
    // via setNextSubtitleList and calls parse directly).
    nextSubtitleList = new ArrayList<>();
    Exception exception = null;
    try {
      // Decodes only the first size bytes, using the platform default charset.
      String subtitleString = new String(sampleHolder.data.array(), 0, sampleHolder.size);
      parse(type, subtitleString, width, height);
    } catch (Exception e) {
      exception = e;
    }

    // The sample holder may have been replaced by flush() while parsing; only deliver the
    // result if it still belongs to the current sample holder.
    synchronized (this) {
      if (this.sampleHolder == sampleHolder) {
        parsing = false;
        SubtitlesModel subtitlesModel = new SubtitlesModel();
        subtitlesModel.setSubtitles(nextSubtitleList);
        subtitlesModel.setParserError(exception);
        // Sends the container size recorded by setRootSize during parse, not the width and height
        // that were passed in.
        rendererHandler.obtainMessage(SubtitlesTrackRenderer.MSG_UPDATE_MODEL, textContainerWidth, textContainerHeight, subtitlesModel).sendToTarget();

        nextSubtitleList.clear();
      }
    }
  }

  // parser callbacks

  void setNextSubtitleList (List<Subtitle> nextSubtitleList) {
    this.nextSubtitleList = nextSubtitleList;
  }

  void parse(int type, String subtitleString, int textContainerWidth, int textContainerHeight) throws Exception {
    parser.parse(type, subtitleString, textContainerWidth, textContainerHeight);
  }

  void disposeInstance () {
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    disposeInstance();
  }

  private void createInstance() {
    parser = new SubtitleParser(this);
  }

  private static void nativeInit() {
  }

  /**
   * Called from the parser. Ignored when there is no list or the subtitle is null. URI images
   * resolve against the current parse's baseUrl.
   */
  void addSubtitle(Subtitle subtitle) {
    if (nextSubtitleList != null && subtitle != null) {
      if (subtitle.hasImage && subtitle.imageURI != null && !subtitle.imageURI.isEmpty()) {
        subtitle.image = imagePool.getImage(baseUrl, subtitle.imageURI);
      }
      nextSubtitleList.add(subtitle);
    }
  }

  void setRootSize(int rootWidth, int rootHeight) {
    this.textContainerWidth = rootWidth;
    this.textContainerHeight = rootHeight;
  }
}
