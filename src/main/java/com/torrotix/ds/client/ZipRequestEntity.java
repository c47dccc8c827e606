/*
 * Zips every regular file under a FileLister's base directory into an HTTP request body, listing
 * and reading the files again on each writeTo call. Entry names are relative to the base directory
 * with "/" separators, in the sorted order FileLister returns.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Request body that zips a FileLister's files, entry names relative to its base directory.
 */
public class ZipRequestEntity extends AbstractHttpEntity {

    private final FileLister lister;

    public ZipRequestEntity(FileLister lister) {
        this.lister = lister;
        // The size is not known until the archive is written, so the body is sent chunked and
        // getContentLength returns -1.
        setContentType("application/zip");
        setChunked(true);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because each writeTo lists and reads the files afresh instead of draining a
        // one-time stream.
        return true;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds the whole archive in memory before returning it as a stream.
        writeTo(bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Path file : this.lister.getFiles()) {
            String name = this.lister.getBaseDirectory().relativize(file).toString();
            // For base /d and file /d/sub/a.txt the entry is "sub/a.txt"; on a file system with a
            // backslash separator that separator becomes the "/" that zip entry names use.
            zip.putNextEntry(new ZipEntry(name.replace(file.getFileSystem().getSeparator(), "/")));
            Files.copy(file, zip);
            zip.closeEntry();
        }
        // finish writes the zip's central directory without closing out, which stays with the HTTP
        // client; an empty directory yields an archive with no entries.
        zip.finish();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
