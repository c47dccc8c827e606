package com.torrotix.commons.web.filter.csrf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a Whitelist from text with one path a line; a line ending in "*" is a prefix.
 */
public class WhitelistBuilder {

    public Whitelist build(BufferedReader reader) throws IOException {
        Set<String> paths = new HashSet<>();
        List<String> prefixes = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.endsWith("*")) {
                // Only a trailing star counts: a star elsewhere stays literal, and a lone "*"
                // gives the empty prefix.
                prefixes.add(line.substring(0, line.length() - 1));
            }
            else if (!line.isEmpty()) {
                // Blank lines are skipped, and a duplicate path is kept once.
                paths.add(line);
            }
        }
        return new Whitelist(paths, prefixes);
    }
}
