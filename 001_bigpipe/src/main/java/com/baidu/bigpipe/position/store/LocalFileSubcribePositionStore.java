/*
 * Saves a position by overwriting one file with its decimal text and reads it back as a Long. Both
 * methods lock the store object, so a load on one instance never sees a store on that instance
 * half done. path must be set before either call.
 */
package com.baidu.bigpipe.position.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps the last position as text in a local file. No file means no stored position.
 */
public class LocalFileSubcribePositionStore implements SubcribePositionStore {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public synchronized void store(long position) {
        try {
            // Files.write without options truncates and rewrites the file; for example,
            // store(1234) leaves exactly "1234".
            Files.write(Paths.get(path), Long.toString(position).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized Long loadPosition() {
        Path file = Paths.get(path);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // trim allows a trailing newline; any other non-numeric text throws
            // NumberFormatException.
            return Long.valueOf(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
