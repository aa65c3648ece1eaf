/*
 * Reads a whole asset into a string, decoding it as UTF-8.
 */
package com.stardust.pio;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class PFiles {
    public static String readAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception; try-with-resources
            // closes the stream either way.
            throw new UncheckedIOException(e);
        }
    }
}
