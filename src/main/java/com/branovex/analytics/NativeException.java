package com.branovex.analytics;

/**
 * Native exception that is forwarded to java.
 *
 */
public class NativeException extends Exception {
    /**
     * Creates a new NativeException
     *
     * @param message Message of the exception
     */
    public NativeException(String message) {
        // Without a trace, the exception keeps the Java stack captured when it was created.
        this(message, null);
    }

    /**
     * Creates a new NativeException
     *
     * @param message Message of the exception
     * @param stackTrace stacktrace of the exception
     */
    public NativeException(String message, StackTraceElement[] stackTrace) {
        super(message);
        // A null trace leaves the Java stack captured at construction in place.
        if (stackTrace != null) {
            setStackTrace(stackTrace);
        }
    }

}
