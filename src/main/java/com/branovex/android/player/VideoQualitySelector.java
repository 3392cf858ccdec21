package com.branovex.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.SdkConsts;
import com.branovex.utils.ArrayUtils;
import com.google.android.exoplayer.chunk.Chunk;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;

import java.util.List;

/**
 * Format evaluator that wraps an optional delegate and supports three selection modes:
 * <p/>
 * 1. Initial: via initialFormat and keepInitialFormat a format is chosen for the initial evaluation.
 * If keepInitialFormat is set, the initial format is kept as a manual selection afterwards.
 * <p/>
 * 2. Manual: a format set through {@link #setFormat(int)} overrides the delegate's choice.
 * <p/>
 * 3. Delegate: without a manual selection the delegate's choice is used.
 */
class VideoQualitySelector implements FormatEvaluator {

    /**
     * Tag for the Log calls in this class.
     */
    private static final String TAG = VideoQualitySelector.class.getSimpleName();

    @Nullable
    private FormatEvaluator delegate;
    /**
     * -1 means no manual selection. Any other value kept past an evaluation is a valid index,
     * because checkManualSelection resets out-of-range values to -1.
     */
    private int manuallySelectedFormat = -1;

    private int initialFormat = -1;
    private boolean keepInitialFormat;
    /**
     * Starts true and is only ever set to false, so the initial phase ends for good and cannot
     * restart.
     */
    private boolean isInitialFormatSelection = true;
    /**
     * Kept so that setFormat can clear the format of the most recent evaluation.
     */
    private Evaluation lastEvaluation;

    private SelectionMode lastSelectionMode;
    private int lastSelectedFormat = -1;

    public VideoQualitySelector() {
    }

    public VideoQualitySelector(@NonNull FormatEvaluator delegate) {
        this.delegate = delegate;
    }

    void setDelegate(@NonNull FormatEvaluator delegate) {
        this.delegate = delegate;
    }

    @Nullable
    FormatEvaluator getDelegate() {
        return delegate;
    }

    /**
     * Sets the format. No setting means adaptive quality selection.
     * <p/>
     * This will trigger a quality change on the next evaluation if necessary.
     * <p/>
     * If {@param format} is -1 then the player will be set to adaptive mode.
     *
     * @param format An index into the format list or -1 for adaptive.
     */
    public void setFormat(int format) {
        this.manuallySelectedFormat = format;
        // A choice made here replaces a kept initial format, so -1 is adaptive again.
        this.keepInitialFormat = false;
        if (this.lastEvaluation != null) {
            // Drops the previously chosen format from the last Evaluation, so a new manual choice
            // is not masked by it.
            this.lastEvaluation.format = null;
        }
    }

    public void setInitialFormat(int format, boolean keepInitialFormat) {
        this.initialFormat = format;
        this.keepInitialFormat = keepInitialFormat;
    }

    public boolean isManualSelection() {
        // && binds tighter than ||. A kept initial format counts as manual, including the -1000
        // and 1000 shortcuts.
        return manuallySelectedFormat >= 0 || initialFormat != -1 && keepInitialFormat;
    }

    @Override
    public void enable() {
        if (delegate != null) {
            delegate.enable();
        }
    }

    @Override
    public void disable() {
        if (delegate != null) {
            delegate.disable();
        }
    }

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats, Evaluation evaluation) {
        this.lastEvaluation = evaluation;

        if (delegate != null) {
            // The delegate runs first so that a manual or initial choice made below can overwrite
            // its result.
            delegate.evaluate(queue, playbackPositionUs, formats, evaluation);
        }

        // An out-of-range index is cleared in the field itself. For example, 5 with 3 formats
        // falls back to adaptive until setFormat is called again.
        manuallySelectedFormat = checkManualSelection(formats, manuallySelectedFormat);
        boolean initialSelection = selectInitialFormat(formats, evaluation);
        if (!initialSelection) {
            if (manuallySelectedFormat != -1) {
                evaluation.format = formats[manuallySelectedFormat];
                // manual trigger
                evaluation.trigger = Chunk.TRIGGER_MANUAL;
                logFormatChange(SelectionMode.Manual, evaluation, manuallySelectedFormat);
            } else {
                // Index of the delegate's choice, used for logging
                int selectedFormat = ArrayUtils.indexOf(formats, evaluation.format);
                // Only logged when the mode or index differs from the last call.
                logFormatChange(SelectionMode.Delegate, evaluation, selectedFormat);
            }
        }
    }

    /**
     * Acts only during the initial phase and only on trigger 1. The first evaluation with any
     * other trigger ends the phase. Returns true only when an initial format was applied.
     */
    protected boolean selectInitialFormat(Format[] formats, Evaluation evaluation) {
        boolean initialSelection = false;
        if (isInitialFormatSelection) {
            // 1 is the initial trigger
            if (evaluation.trigger != Chunk.TRIGGER_INITIAL) {
                isInitialFormatSelection = false;
            } else {
                // With no initial format set, a trigger-1 evaluation leaves the phase open.
                if (initialFormat != -1) {
                    int selectedFormat = pickInitialFormat(formats, initialFormat);
                    // An index outside the list ends the initial phase. This includes 1000 or
                    // -1000 on an empty list, which map to 0 and -1.
                    if (!isInBounds(formats, selectedFormat)) {
                        Log.w(TAG, "Selected initial format " + selectedFormat + " is not in the format list of length " + formats.length + ". Disabling initial quality selection.");
                        isInitialFormatSelection = false;
                        keepInitialFormat = false;
                    } else {
                        if (keepInitialFormat) {
                            // From here on, the manual branch in evaluate keeps this format.
                            manuallySelectedFormat = selectedFormat;
                        }
                        evaluation.format = formats[selectedFormat];
                        evaluation.trigger = Chunk.TRIGGER_INITIAL;
                        initialSelection = true;
                        logFormatChange(SelectionMode.Initial, evaluation, selectedFormat);

                    }
                }
            }
        }
        return initialSelection;
    }

    private static enum SelectionMode {
        Delegate, Manual, Initial
    }

    private boolean isInBounds(Object[] array, int index) {
        return index >= 0 && index < array.length;
    }

    /**
     * -1000 maps to the last index, for example 3 for 4 formats, and 1000 maps to 0. Other values
     * pass through unchanged.
     */
    protected int pickInitialFormat(Format[] formats, int selectedFormat) {
        // -1000 selects the lowest format, 1000 the highest: formats come by decreasing bandwidth
        switch (selectedFormat) {
            case -1000:
                selectedFormat = formats.length - 1;
                break;
            case 1000:
                selectedFormat = 0;
                break;
        }
        return selectedFormat;
    }

    /**
     * Returns -1 or a valid index into formats. Other negatives, such as -5, are logged and reset
     * to -1.
     */
    protected int checkManualSelection(Format[] formats, int manuallySelectedFormat) {
        // Manual selection has to be checked
        if (manuallySelectedFormat == -1) {
            // Nothing is manually selected.
            manuallySelectedFormat = -1;
        } else if (!isInBounds(formats, manuallySelectedFormat)) {
            Log.w(TAG, "Manually selected format " + manuallySelectedFormat + " is not available in format list of length " + formats.length + ". Switching to automatic selection");
            manuallySelectedFormat = -1;
        }
        return manuallySelectedFormat;
    }

    private void logFormatChange(SelectionMode mode, Evaluation evaluation, int selectedFormat) {
        // Logs only changes, but the last mode and index are always updated.
        if (lastSelectionMode != mode || lastSelectedFormat != selectedFormat) {
            Log.i(TAG, mode.toString() + " format selection [Trigger:" + SdkConsts.triggerToString(evaluation.trigger) + "] [Keep initial:" + keepInitialFormat + "]:" + formatToString(evaluation.format));
        }
        lastSelectionMode = mode;
        lastSelectedFormat = selectedFormat;
    }

    private static String formatToString(Format format) {
        // Handles a null format, which setFormat can leave in the evaluation.
        return format == null ? "Format{null}" :
                "Format{size:" + format.width + "x" + format.height + ", bitrate:" + format.bitrate +
                        ", codecs:" + format.codecs + ", framRate:" + format.frameRate + "}";
    }
}
