package com.torrotix.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reader and stream helpers.
 */
public class IO {

    /**
     * @return a reader over the given text
     */
    public static Reader reader(String text) {
        return new StringReader(text);
    }

    /**
     * @return a BufferedReader over the given reader
     */
    public static BufferedReader buffer(Reader reader) {
        return new BufferedReader(reader);
    }

    /**
     * Reads the whole stream as text in the given charset, then closes it.
     */
    public static String readText(InputStream in, String charsetName) throws IOException {
        // The stream is closed here even when reading fails, so callers must not use it again.
        try (InputStream stream = in) {
            // The whole body is held in memory. An unknown charset name throws
            // UnsupportedEncodingException, which is an IOException.
            return new String(stream.readAllBytes(), charsetName);
        }
    }
}
