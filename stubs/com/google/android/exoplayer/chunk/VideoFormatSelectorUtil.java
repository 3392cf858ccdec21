// Stand-in for the ExoPlayer 1.x API: picks the video formats worth playing on the device's display.
package com.google.android.exoplayer.chunk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public final class VideoFormatSelectorUtil {

    private VideoFormatSelectorUtil() {
    }

    /**
     * Returns the indices of the formats that the device can decode (its decoders, by codec and
     * size), that are not HD when HD is filtered (720 lines or 1280 columns and up), and that are
     * no bigger than the smallest format that fills the default display (either orientation).
     *
     * @param allowedContainerMimeTypes The container MIME types to keep, or null for any.
     */
    public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<? extends FormatWrapper> formatWrappers,
                                                            String[] allowedContainerMimeTypes, boolean filterHdFormats)
            throws MediaCodecUtil.DecoderQueryException {
        Point display = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(display);
        int displayLong = Math.max(display.x, display.y);
        int displayShort = Math.min(display.x, display.y);

        List<Integer> selected = new ArrayList<>();
        int maxPixelsToKeep = Integer.MAX_VALUE;
        for (int i = 0; i < formatWrappers.size(); i++) {
            Format format = formatWrappers.get(i).getFormat();
            if (isFormatPlayable(format, allowedContainerMimeTypes, filterHdFormats)) {
                selected.add(i);
                int formatLong = Math.max(format.width, format.height);
                int formatShort = Math.min(format.width, format.height);
                if (format.width > 0 && formatLong >= displayLong * 0.98f && formatShort >= displayShort * 0.98f) {
                    maxPixelsToKeep = Math.min(maxPixelsToKeep, format.width * format.height);
                }
            }
        }
        List<Integer> result = new ArrayList<>();
        for (int index : selected) {
            Format format = formatWrappers.get(index).getFormat();
            if (format.width <= 0 || format.width * format.height <= maxPixelsToKeep) {
                result.add(index);
            }
        }
        int[] indices = new int[result.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = result.get(i);
        }
        return indices;
    }

    private static boolean isFormatPlayable(Format format, String[] allowedContainerMimeTypes, boolean filterHdFormats)
            throws MediaCodecUtil.DecoderQueryException {
        if (allowedContainerMimeTypes != null) {
            boolean allowed = false;
            for (String mimeType : allowedContainerMimeTypes) {
                allowed |= mimeType.equals(format.mimeType);
            }
            if (!allowed) {
                return false;
            }
        }
        if (filterHdFormats && (format.width >= 1280 || format.height >= 720)) {
            return false;
        }
        String decoderMimeType = getVideoMimeType(format.codecs);
        if (decoderMimeType == null || format.width <= 0 || format.height <= 0) {
            return true;
        }
        return MediaCodecUtil.isSizeAndRateSupportedV21(decoderMimeType, false, format.width, format.height,
                format.frameRate);
    }

    /**
     * The decoder MIME type of the video codec in a codecs string, or null when it names none that
     * is known.
     */
    static String getVideoMimeType(String codecs) {
        if (codecs == null) {
            return null;
        }
        for (String codec : codecs.split(",")) {
            codec = codec.trim();
            if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
                return "video/avc";
            } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
                return "video/hevc";
            } else if (codec.startsWith("vp9") || codec.startsWith("vp09")) {
                return "video/x-vnd.on2.vp9";
            }
        }
        return null;
    }
}
