package com.torrotix.commons.fileutils.filelister;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists the files under a base directory, recursively.
 */
public class FileLister {

    private final Path baseDirectory;

    public FileLister(Path baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public Path getBaseDirectory() {
        return this.baseDirectory;
    }

    /**
     * @return the regular files under the base directory, sorted
     */
    public List<Path> getFiles() throws IOException {
        // Files.walk holds directory handles open until the stream is closed, and it throws here
        // when the base directory is missing.
        try (Stream<Path> paths = Files.walk(this.baseDirectory)) {
            // Directories, including the base itself, are dropped, and paths sort in Path's
            // natural order, which depends on the platform.
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }
}
