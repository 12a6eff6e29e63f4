package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * File and stream helpers.
 */
public class IOUtils {

    /** Copies everything from in to out and returns the number of bytes copied. Neither stream is closed. */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    public static String inputStreamAsString(InputStream in) throws IOException {
        return inputStreamAsString(in, UTF_8.name());
    }

    public static String inputStreamAsString(InputStream in, String charsetName) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(in, out, 8192);
        return out.toString(charsetName);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] inputStreamAsBytes(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    public static String fileAsString(File file) throws IOException {
        return Files.readString(file.toPath(), UTF_8);
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void deleteRecursive(File file) throws IOException {
        final File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        Files.deleteIfExists(file.toPath());
    }

    /** Creates the directory if it is missing; fails if it is not a writable directory afterwards. */
    public static void ensureDirectoryIsReady(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + dir);
        }
        if (!dir.canWrite()) {
            throw new IOException("Directory " + dir + " is not writable");
        }
    }

    /** Extracts every entry of the zip stream below destDir. */
    public static void unzipStream(ZipInputStream stream, File destDir) throws IOException {
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
            final File target = new File(destDir, entry.getName());
            if (entry.isDirectory()) {
                ensureDirectoryIsReady(target);
            } else {
                ensureDirectoryIsReady(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    writeInputToOutput(stream, out, 8192);
                }
            }
        }
    }

    /** Copies the contents of srcDir into destDir, replacing files that are already there. */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        final File[] children = srcDir.listFiles();
        if (children == null) throw new FileNotFoundException("No directory at " + srcDir);
        ensureDirectoryIsReady(destDir);
        for (File child : children) {
            final File target = new File(destDir, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copyFile(child, target);
            }
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Returns a file beside the given one, named after it with a number appended, that does not exist yet.
     * If createFile is true, the file is created empty, so that no one else takes the name.
     */
    public static File ensureUniqueFilename(File file, boolean createFile) throws IOException {
        for (int n = 1; ; n++) {
            final File candidate = new File(file.getParentFile(), file.getName() + "." + n);
            if (createFile ? candidate.createNewFile() : !candidate.exists()) return candidate;
        }
    }

    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a valid URL: " + url, e);
        }
    }
}
