/*
 * Forwards each GET to the same path and query under the configured target URL, then copies the
 * answer's status, content type, charset, Last-Modified date and body back to the caller. init
 * reads the target and makes one shared HTTP client, which destroy closes. doGet takes a
 * KeyedLockManager grant keyed by the full target URL, so concurrent requests for one URL run one
 * after another while different URLs go ahead in parallel. The grant stays held while the answer
 * is relayed and is stored on the ProxyResponse, whose close in the finally block frees it along
 * with the entity.
 */
package com.torrotix.commons.web.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Relays GET requests to the server named by the "target" init parameter, one request at a time
 * for each target URL.
 */
public class ProxyServlet
    extends HttpServlet {

    /**
     * Shared by every request this servlet instance serves, so the one-at-a-time rule for a URL
     * holds across all container threads.
     */
    private final KeyedLockManager lockManager = new KeyedLockManager();
    private String target;
    private CloseableHttpClient client;


    @Override
    public void init() throws ServletException {
        // No slash is added: a target ending in "/files" plus path info "/a.txt" gives
        // ".../files/a.txt".
        this.target = getInitParameter("target");
        if (this.target == null) {
            throw new ServletException("Proxy servlet init: no target");
        }
        // Created once and reused by every request.
        this.client = HttpClients.createDefault();
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // defaultString turns a null path info into "", so a request to the servlet's own mapping
        // fetches the target URL itself.
        String url = this.target + StringUtils.defaultString(request.getPathInfo());
        if (request.getQueryString() != null) {
            // The query string is appended as received, e.g. "?a=1".
            url += "?" + request.getQueryString();
        }

        ProxyResponse proxyResponse = new ProxyResponse();
        try {
            // Locked before the request is built, so a second GET for an equal URL string waits
            // here until the first answer has been relayed and closed; it is stored at once so the
            // finally block can free it even if execute throws.
            proxyResponse.lockGrant = this.lockManager.lock(url);
            HttpGet get = new HttpGet(url);
            // If-Modified-Since is the only request header copied to the target; with it the
            // target may answer 304 with no body, as the test's revalidation shows.
            String modifiedSince = request.getHeader(ProxyResponse.MODIFIED_SINCE_HEADER);
            if (modifiedSince != null) {
                get.setHeader(ProxyResponse.MODIFIED_SINCE_HEADER, modifiedSince);
            }
            HttpResponse answer = this.client.execute(get);
            proxyResponse.setStatusCode(answer.getStatusLine().getStatusCode());
            proxyResponse.setStatusReason(answer.getStatusLine().getReasonPhrase());
            List<ProxyResponseHeader> headers = new ArrayList<>();
            for (Header header : answer.getAllHeaders()) {
                headers.add(new ProxyResponseHeader(header.getName(), header.getValue()));
            }
            proxyResponse.setHeaders(headers);
            // A 304 or other bodiless answer has no entity, so the entity stays unset and relay
            // writes no body.
            if (answer.getEntity() != null) {
                proxyResponse.setEntity(answer.getEntity().getContent());
            }
            relay(proxyResponse, response);
        }
        catch (InterruptedException e) {
            // Raised when the wait for another request's grant on the same URL is interrupted.
            throw new ServletException("Interrupted waiting for " + url, e);
        }
        finally {
            // Runs on success, on interruption and on I/O failure alike, so the grant for this URL
            // is given back in each case.
            proxyResponse.close();
        }
    }


    /**
     * Writes status, content type, charset and Last-Modified, then the body; the other headers
     * collected in doGet are kept on proxyResponse but not set on the servlet response here.
     */
    private void relay(ProxyResponse proxyResponse, HttpServletResponse response) throws IOException {
        response.setStatus(proxyResponse.getStatusCode());
        String mimeType = proxyResponse.getMimeType();
        if (mimeType != null) {
            response.setContentType(mimeType);
        }
        Charset charset = proxyResponse.getCharset();
        if (charset != null) {
            response.setCharacterEncoding(charset.name());
        }
        Date lastModified = proxyResponse.getLastModified();
        if (lastModified != null) {
            // Set as a date header from epoch milliseconds; the test expects the target's
            // Last-Modified to arrive as 1796983200000.
            response.setDateHeader(ProxyResponse.LAST_MODIFIED_HEADER, lastModified.getTime());
        }
        InputStream entity = proxyResponse.getEntity();
        if (entity != null) {
            // Copied only after status and headers are set, because writing to the output stream
            // can commit the response.
            entity.transferTo(response.getOutputStream());
        }
    }


    @Override
    public void destroy() {
        try {
            // An exception from closing the client is ignored while the servlet is being taken
            // down.
            this.client.close();
        }
        catch (IOException e) {
            // nothing left to release
        }
    }
}
