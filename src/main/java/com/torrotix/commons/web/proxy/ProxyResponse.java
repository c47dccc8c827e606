/*
 * Holds the status, headers and body stream of a response fetched from a proxied server. Package
 * code fills it through the setters, and callers read it through accessors that re-parse
 * Last-Modified and Content-Type from the header list on every call. close closes the body stream,
 * releases any lock grant and marks the response closed, after which getEntity throws.
 */
package com.torrotix.commons.web.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.internet.ContentType;

/**
 * Response from a proxied server.
 *
 */
class ProxyResponse {
    public static final String LAST_MODIFIED_HEADER = "Last-Modified", MODIFIED_SINCE_HEADER = "If-Modified-Since";
    
    /**
     * Each call returns a new formatter, so no SimpleDateFormat instance is shared between
     * threads. It uses the US locale, so day and month names are English, and parses in GMT.
     */
    public static DateFormat newHeaderDateFormat() {
        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss z", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }


    /**
     * Set in close's finally block, even if closing the stream throws.
     */
    boolean closed = false;
    int statusCode;
    String statusReason;
    /**
     * setHeaders must run before any header accessor; while this is still null, getHeaders throws
     * NullPointerException.
     */
    List<ProxyResponseHeader> headers;
    InputStream entity;
    /**
     * Released by close after the stream, whether or not closing the stream succeeded.
     */
    KeyedLockManager.LockGrant lockGrant;

    
    public ProxyResponse() {
    }
    
    /**
     * @return HTTP status code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    
    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    
    /**
     * @return HTTP status reason
     */
    public String getStatusReason() {
        return this.statusReason;
    }


    void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }


    /**
     * @return HTTP Last-Modified header value, or null if not included by server.
     */
    public Date getLastModified() {
        // Returns null when the header is absent. An unparsable value throws a RuntimeException
        // wrapping the ParseException.
        Date result = null;
        ProxyResponseHeader header = getFirstHeader(LAST_MODIFIED_HEADER);
        if (header != null) {
            DateFormat headerDateFormat = newHeaderDateFormat();
            String headerValue = header.getValue();
            try {
                result = headerDateFormat.parse(headerValue);
            }
            catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        
        return result;
    }


    /**
     * Finds the first match by case-insensitive name, in stored order; later duplicates are
     * ignored.
     */
    protected ProxyResponseHeader getFirstHeader(String headerName) {
        for (ProxyResponseHeader h : getHeaders()) {
            if (h.getName().equalsIgnoreCase(headerName)) {
                return h;
            }
        }
        
        return null;
    }

    
    protected ContentType getContentType() {
        ProxyResponseHeader h = getFirstHeader("Content-Type");
        if (h == null) {
            return null;
        }
        
        // A malformed Content-Type value yields null, just as an absent header does, so
        // getMimeType and getCharset also return null.
        try {
            return new ContentType(h.getValue());
        }
        catch (javax.mail.internet.ParseException pe) {
            // return a null
            return null;
        }
    }
    
    
    /**
     * @return base MIME type of the HTTP Content-Type header, or null.
     */
    public String getMimeType() {
        ContentType contentType = getContentType();
        String baseType = null;
        if (contentType != null) {
            baseType = contentType.getBaseType();
        }
        return baseType;
    }

    
    /**
     * @return HTTP content character set. Defaults to the character set named in Content-Type, else null.
     */
    public Charset getCharset() {
        ContentType contentType = getContentType();
        if (contentType == null) {
            return null;
        }
        
        String charsetName = contentType.getParameter("charset");
        Charset charset = null;
        if (charsetName != null) {
            // Charset.forName throws an unchecked exception for an illegal or unsupported charset
            // name.
            charset = Charset.forName(charsetName);
        }
        return charset;
    }

    
    /**
     * @return unmodifiable view of the response headers
     */
    public List<ProxyResponseHeader> getHeaders() {
        return Collections.unmodifiableList(this.headers);
    }

    
    void setHeaders(List<ProxyResponseHeader> headers) {
        // The copy means later changes to the caller's list do not show through.
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
    }


    public InputStream getEntity() throws IOException {
        // Throws after close even if no entity was ever set.
        if (this.closed) {
            throw new IOException("ProxyResponse is closed");
        }
        return this.entity;
    }


    void setEntity(InputStream entity) {
        this.entity = entity;
    }

    
    /**
     * Closes the underlying InputStream and releases the lock grant, if any.
     */
    public void close() throws IOException {
        try {
            if (this.entity != null) {
                this.entity.close();
            }
        } finally {
            if (this.lockGrant != null) {
                this.lockGrant.release();
            }
            this.closed = true;
        }
    }
}
