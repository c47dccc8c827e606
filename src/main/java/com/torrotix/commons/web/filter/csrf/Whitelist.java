package com.torrotix.commons.web.filter.csrf;

import java.util.List;
import java.util.Set;

/**
 * Paths that CsrfFilter accepts without a Referer check.
 */
public class Whitelist {

    private final Set<String> paths;
    private final List<String> prefixes;

    /**
     * The set and the list are kept by reference, as WhitelistBuilder filled them.
     */
    Whitelist(Set<String> paths, List<String> prefixes) {
        this.paths = paths;
        this.prefixes = prefixes;
    }

    /**
     * @return true if the path is listed, or starts with a listed prefix
     */
    public boolean isAccepted(String path) {
        if (this.paths.contains(path)) {
            return true;
        }
        for (String prefix : this.prefixes) {
            // This is a plain prefix test. "/static/" accepts "/static/app.js" but not "/static",
            // and an empty prefix accepts every path.
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
