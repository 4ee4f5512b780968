package com.jalralor.showcase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Saves a downloaded zip and extracts the one file it holds.
 */
public class Download {

    /**
     * Saves the source as folder/zipName, extracts its file as folder/fileName and deletes the
     * zip. Returns the extracted file's path, or "" on failure.
     */
    public static String downloadFile(BufferedSource source, File folder, String zipName, String fileName) {
        File zip = new File(folder, zipName);
        File file = new File(folder, fileName);
        try {
            try (BufferedSink sink = Okio.buffer(Okio.sink(zip))) {
                sink.writeAll(source);
            }
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                if (in.getNextEntry() == null) {
                    return "";
                }
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    sink.writeAll(Okio.source(in));
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            zip.delete();
        }
    }
}
