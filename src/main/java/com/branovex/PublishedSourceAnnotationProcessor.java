/*
 * Copies the source file of each class marked with PublishedSource into build/public_sources under
 * its package path, plus any extra files the annotation lists. The extra files are taken from the
 * nearest res folder above the source and written under build/public_sources/res. process drives
 * each copy through copySourceFile, which creates the target folders and streams the bytes with
 * copy. getResourceDir finds the res folder by walking up parent directories. Copy failures are
 * printed to standard error and do not stop compilation.
 */
package com.branovex;

import com.sun.tools.javac.code.Symbol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

/**
 * Copies the sources of classes annotated with {@link PublishedSource} to build/public_sources.
 */
@SupportedAnnotationTypes("com.branovex.PublishedSource")
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class PublishedSourceAnnotationProcessor extends AbstractProcessor {

    /**
     * A relative path, so it resolves against the working directory of the compiler process.
     */
    File baseDir = new File("build/public_sources");

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(PublishedSource.class);
        for (Element annotatedElement : annotatedElements) {
            PublishedSource publishedSource = annotatedElement.getAnnotation(PublishedSource.class);

            // The cast relies on javac's own element type to reach the source file, and the name
            // of sourcefile is treated as a file system path.
            Symbol.ClassSymbol classSymbol = (Symbol.ClassSymbol) annotatedElement;
            File sourceFile = new File(classSymbol.sourcefile.getName());
            // A class whose source name does not point at an existing file is skipped, along with
            // its extra resources.
            if (sourceFile.exists()) {

                // For example, com.branovex.Foo is written to
                // build/public_sources/com/branovex/Foo.java.
                String target = ((TypeElement) annotatedElement).getQualifiedName().toString().replaceAll("\\.", "/") + ".java";
                File targetFile = new File(baseDir, target);
                copySourceFile(sourceFile, targetFile);

                // copy additional resources
                File resourceRoot = getResourceDir(sourceFile);
                File targetResourceRoot = new File(baseDir, "res");
                // With the default empty array nothing is copied here. A missing res folder is
                // reported on the first listed file, and the break skips the rest for this class.
                for (String resource : publishedSource.value()) {
                    if (resourceRoot == null) {
                        System.err.println("Unable to copy resources! No resource folder found!");
                        break;
                    }
                    File resourceSource = new File(resourceRoot, resource);
                    // Listed paths keep their subfolders, so "raw/a.txt" goes from <res>/raw/a.txt
                    // to build/public_sources/res/raw/a.txt.
                    File resourceTarget = new File(targetResourceRoot, resource);
                    copySourceFile(resourceSource, resourceTarget);
                }
            }
        }
        // Returning true claims the annotation, so no later processor is offered it.
        return true;
    }

    private void copySourceFile(File sourceFile, File targetFile) {
        // mkdirs creates every missing level of the target path. Its result is not checked, so a
        // failure shows up as an IOException from FileOutputStream below.
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        try {
            InputStream in = new FileInputStream(sourceFile);
            try {
                copy(in, new FileOutputStream(targetFile));
            } finally {
                // copy already closes both streams through its buffers, so this second close of
                // the input has no further effect.
                closeQuietly(in);
            }
        } catch (IOException e) {
            // Errors are only printed, so one failed copy does not stop the remaining copies.
            System.err.println("Error while copying public source file from " + sourceFile + " to " + targetFile.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    /**
     * Starts at the source file itself, which is not a directory, so the first real check is on
     * its parent. For src/main/java/com/x/Foo.java it returns src/main/res if that folder exists,
     * or null once the walk passes the top of the path.
     */
    public File getResourceDir(File sourceFile) {
        if (sourceFile == null) {
            return null;
        }

        if (sourceFile.isDirectory()) {
            final File res = new File(sourceFile, "res");
            if (res.isDirectory()) {
                return res;
            }
        }
        return getResourceDir(sourceFile.getParentFile());
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream bufferedInput = null;
        BufferedOutputStream bufferedOutput = null;
        try {
            bufferedInput = new BufferedInputStream(in);
            bufferedOutput = new BufferedOutputStream(out);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // Writing before reading makes the first pass a zero-length write and lets the loop
            // stop on -1 before writing. Each later pass writes the bytes read in the pass before
            // it.
            while (bytesRead != -1) {
                bufferedOutput.write(buffer, 0, bytesRead);
                bytesRead = bufferedInput.read(buffer);
            }
        } finally {
            if (bufferedInput != null) {
                bufferedInput.close();
            }
            if (bufferedOutput != null) {
                bufferedOutput.close();
            }
        }
    }

    /**
     * Copies the contents of the specified source file
     * to the specified destination file.
     *
     * @param srcFile file to copy from must not be {@code null}
     * @param destFile file to copy to must not be {@code null}
     * @throws IOException if any IO error occurs
     */
    private static void copyFile(final File srcFile, final File destFile) throws IOException {

        if (srcFile == null || destFile == null) {
            throw new NullPointerException("NULL source or target not permitted");
        }
        if (srcFile.isDirectory() || destFile.isDirectory()) {
            throw new IllegalArgumentException("Neither source or target can be directories");
        }
        final File parentFile = destFile.getParentFile();
        // A destination with no parent part, such as a bare file name, is refused here, as is a
        // parent folder that cannot be created.
        if (parentFile == null || (!parentFile.exists() && !parentFile.mkdirs())) {
            throw new IOException("Cannot create parent dir for " + destFile.getAbsolutePath());
        }

        InputStream in = new FileInputStream(srcFile);
        OutputStream out = new FileOutputStream(destFile);
        copy(in, out);
        closeQuietly(in);
        closeQuietly(out);

    }

    /**
     * Any exception from close is swallowed, including the NullPointerException raised for a null
     * argument.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            closeable.close();
        } catch (final Exception ioe) {
            // ignore
        }
    }
}
