/*
 * Starts the given main class in a fresh JVM, using this JVM's own java binary and class path with
 * AWT headless, in the given directory. It writes the input to the child's standard input,
 * collects its merged output, and returns that as UTF-8 text.
 */
package com.elnevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a desktop program in its own JVM, in the given working directory, as its README command
 * does; returns what it printed.
 */
public final class DesktopRun {
    public static final File DESKTOP = new File("desktop").getAbsoluteFile();

    public static String run(File dir, String input, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Closing stdin right after writing lets a program that reads until end of input stop
        // instead of waiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream s = p.getInputStream()) {
            byte[] b = new byte[8192];
            // Reading to the end of the stream before waiting keeps the child from blocking on a
            // full output pipe.
            for (int n; (n = s.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        }
        p.waitFor(2, TimeUnit.MINUTES);
        return out.toString("UTF-8");
    }
}
