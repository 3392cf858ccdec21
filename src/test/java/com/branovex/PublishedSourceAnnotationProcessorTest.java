/*
 * Checks end to end that compiling a PublishedSource-annotated class under the processor copies
 * that source, and each extra file it names, byte for byte into build/public_sources. It writes a
 * small source tree into a temporary folder and runs the JDK's javac as a child process with that
 * folder as working directory. It then compares the copies with the originals.
 */
package com.branovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs javac with the processor, as a caller does, over an annotated class that names an extra file.
 */
public class PublishedSourceAnnotationProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesAnnotatedSourceAndExtraFiles() throws Exception {
        File dir = tmp.getRoot();
        File source = write(new File(dir, "src/demo/Hello.java"),
                "package demo;\n@com.branovex.PublishedSource({\"raw/notes.txt\"})\npublic class Hello {}\n");
        File notes = write(new File(dir, "src/res/raw/notes.txt"), "published notes\n");
        // The class path entry that holds PublishedSource also holds the processor, so javac can
        // load both from it.
        String classes = new File(PublishedSource.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

        // The -J flag opens javac's internal code package to the processor. The relative paths
        // resolve against the temporary folder.
        Process javac = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/javac").getPath(),
                "-J--add-exports=jdk.compiler/com.sun.tools.javac.code=ALL-UNNAMED",
                "-cp", classes, "-processor", PublishedSourceAnnotationProcessor.class.getName(),
                "-d", "out", "src/demo/Hello.java")
                .directory(dir).redirectErrorStream(true).start();
        String output = new String(javac.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured compiler output is the assertion message, so a non-zero exit shows why.
        assertEquals(output, 0, javac.waitFor());

        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(dir, "build/public_sources/demo/Hello.java").toPath()));
        // The test expects raw/notes.txt to be found under src/res and copied with its res/ prefix
        // kept.
        assertArrayEquals(Files.readAllBytes(notes.toPath()),
                Files.readAllBytes(new File(dir, "build/public_sources/res/raw/notes.txt").toPath()));
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
