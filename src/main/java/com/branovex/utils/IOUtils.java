/*
 * Moves data between streams, readers and writers, and closes resources. toString and toByteArray
 * read an entire stream into memory, and the copy methods transfer everything from input to
 * output. Each loop uses a 4096-element buffer and starts its count at zero, so the first pass
 * writes nothing and each later pass writes the previous read. Each method closes the streams it
 * is given, including the caller's output in the copy methods, so neither can be used afterwards.
 * FileHelper relies on copy(InputStream, OutputStream) and closeQuietly.
 */
package com.branovex.utils;

import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class IOUtils {


    public static String toString(InputStream content) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Decodes as UTF-8 whatever the platform default is. Closing reader also closes content.
        BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
        char[] buffer = new char[4096];
        // charsRead starts at 0, so the first pass appends nothing. Each later pass appends what
        // the previous read returned, and -1 ends the loop.
        int charsRead = 0;
        while (charsRead != -1) {
            builder.append(buffer, 0, charsRead);
            charsRead = reader.read(buffer);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * The whole stream is held in memory until -1, so a very large input grows the array to that
     * size. Closing the buffered wrapper also closes content.
     */
    public static byte[] toByteArray(InputStream content) throws IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        try {
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead);
                bytesRead = bufferedInput.read(buffer);
            }
            bufferedInput.close();
            out.close();
            return out.toByteArray();
        } finally {
            bufferedInput.close();
            out.close();
        }
    }

    /**
     * Accepts null and swallows any Exception, including runtime ones, so a failed close leaves no
     * trace.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }

    }


    /**
     * Decodes the bytes as UTF-8 regardless of the platform default, then delegates. The reader
     * copy closes both the input and output.
     */
    public static void copy(InputStream input, Writer output) throws IOException {
        try {
            copy(new InputStreamReader(input, "UTF-8"), output);
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

    }


    /**
     * Wrapping input in a BufferedReader means that closing the reader also closes input.
     */
    public static void copy(Reader input, Writer output) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(input);

            char[] buffer = new char[4096];
            int charsRead = 0;
            while (charsRead != -1) {
                output.write(buffer, 0, charsRead);
                charsRead = reader.read(buffer);
            }

        } finally {
            // Runs whether or not the loop throws. Output is closed even though the caller
            // supplied it.
            output.close();
            if (reader != null) {
                reader.close();
            }
        }
    }


    /**
     * Closing the buffered wrappers also closes the caller's input and output.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        BufferedInputStream bufferedInput = null;
        BufferedOutputStream out = null;
        try {
            bufferedInput = new BufferedInputStream(input);
            out = new BufferedOutputStream(output);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead);
                bytesRead = bufferedInput.read(buffer);
            }

        } finally {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
            // Closing the BufferedOutputStream flushes it first. Without this, the bytes still
            // held in its buffer would never reach output.
            if (out != null) {
                out.close();
            }
        }
    }
}
