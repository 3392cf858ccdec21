package com.branovex.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 Helper class to do various file operations that need a filesystem
 such as listing, copying and deleting files.
 */
public class FileHelper {

    private static final String CLEAN_FILENAME_REGEXP = "[^a-zA-Z0-9-_\\.]";
    private static final String ENCODING_PLACEHOLDER_CHAR = "_";
    private static final String ENCODED_APID_PREFIX = "apid-";

    /**
     * Every character other than ASCII letters, digits, '-', '_' and '.' is replaced one-for-one
     * by '_', so "a b/c" becomes "a_b_c". Distinct inputs can therefore map to the same name.
     */
    public static String encodeFileName(String string) {
        return string.replaceAll(CLEAN_FILENAME_REGEXP, ENCODING_PLACEHOLDER_CHAR);
    }

    /**
     * Lists files in the given directory that match the filter.
     *
     * @param rootDir   root directory to start with
     * @param filter    if null, all files will match
     * @param recursive do the search recursive into sub-dirs
     */
    public static List<File> listFiles(File rootDir, FileFilter filter, boolean recursive) {
        List<File> candidates;
        // A null, missing or non-directory root gives an immutable empty list, so callers must not
        // add to the result.
        if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) {
            candidates = Collections.emptyList();
        } else {
            File[] files = rootDir.listFiles();
            // listFiles returns null on an I/O error or when the directory cannot be read.
            if (files == null) {
                candidates = Collections.emptyList();
            } else {
                candidates = new ArrayList<File>();
                for (File file : files) {
                    boolean accept;
                    if (filter == null) {
                        accept = true;
                    } else {
                        accept = filter.accept(file);
                    }
                    if (accept) {
                        candidates.add(file);
                    }
                    // Recursion does not depend on the filter. A rejected directory is still
                    // searched, and its matching children are listed right after its own position.
                    if (recursive && file.isDirectory()) {
                        candidates.addAll(listFiles(file, filter, true));
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Copies the given source to the given target. If source is a directory then the content of it will be copied recursively too.
     *
     * @param source source to copy
     * @param target target location
     */
    public static void copy(File source, File target) throws IOException {
        if (source == null || target == null) {
            throw new NullPointerException("NULL source or target are not permitted");
        }
        if (!source.exists()) {
            throw new IllegalArgumentException("Source " + source + " does not exist");
        }
        // A directory may be copied onto an existing directory. Same-named files there are
        // overwritten, and extra files already in the target stay.
        if (source.isDirectory() && target.isFile()) {
            throw new IllegalArgumentException("You can not copy a directory to an existing file");
        }
        if (source.isDirectory()) {
            if (!target.exists()) {
                if (!target.mkdirs()) {
                    throw new IOException("Cannot create dir " + target.getAbsolutePath());
                }
            }
            File[] files = source.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Each child keeps its name under the target, so copying dir a to b turns a/x
                    // into b/x.
                    copy(file, new File(target, file.getName()));
                }
            }
        } else {
            copyFile(source, target);
        }
    }

    private static void copyFile(File source, File dest) throws IOException {
        if (source == null || dest == null) {
            throw new NullPointerException("NULL source or target not permitted");
        }
        if (source.isDirectory() || dest.isDirectory()) {
            throw new IllegalArgumentException("Neither source or target can be directories");
        }
        File parentDirFile = dest.getParentFile();
        // A destination with no parent path, such as a bare relative name, is rejected.
        if (parentDirFile == null || (!parentDirFile.exists() && !parentDirFile.mkdirs())) {
            throw new IOException("Cannot create parent dir for " + dest.getAbsolutePath());
        }
        InputStream sourceInputStream = new FileInputStream(source);
        OutputStream destOutputStream = null;
        try {
            destOutputStream = new FileOutputStream(dest);
            IOUtils.copy(sourceInputStream, destOutputStream);
        } finally {
            IOUtils.closeQuietly(sourceInputStream);
            IOUtils.closeQuietly(destOutputStream);
        }
    }

    /**
     * URL-encodes the given apid and prefixes it with "apid-".
     */
    public static String encodeApid(String apid) {
        String encoded = ENCODED_APID_PREFIX;
        // null, "." and ".." all give the bare prefix, which decodeApid turns into an empty
        // string.
        if (apid != null && !apid.equalsIgnoreCase(".") && !apid.equalsIgnoreCase("..")) {
            try {
                encoded += URLEncoder.encode(apid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 is an unknown encoding");
            }
        }
        return encoded;
    }

    public static String decodeApid(String encodedApid) {
        // Expects a value from encodeApid. The first five characters are dropped without checking
        // that they are the prefix.
        String urlEncodedApid = encodedApid.substring(ENCODED_APID_PREFIX.length());
        try {
            return URLDecoder.decode(urlEncodedApid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is an unknown encoding");
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete does not remove a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // A directory whose contents cannot be listed is left in place, including its own
            // entry.
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Reads all lines of the given file and returns the result in a list. Do NOT use this with big files!
     *
     * @param file file to read
     */
    public static List<String> readLines(File file) throws IOException {
        // FileReader decodes with the platform default charset.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            List<String> lines = new ArrayList<String>();
            String line = reader.readLine();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }
            return lines;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
}
