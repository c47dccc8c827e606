/*
 * Tests ProxyServlet against a real in-process HTTP server, and KeyedLockManager on its own.
 * Before each test the server starts on a free port with one handler for /files/a.txt, and the
 * servlet is initialised with that server as its target; after each test the servlet's client and
 * the server are stopped. get drives the servlet through service with mocked request and response
 * objects and gathers the relayed body in a shared buffer.
 */
package com.torrotix.commons.web.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxyServletTest {

    /**
     * The handler both sends this date as Last-Modified and treats it as a match when it arrives
     * in If-Modified-Since.
     */
    private static final String LAST_MODIFIED = "Fri, 11 Dec 2026 10:00:00 GMT";

    private HttpServer server;
    /**
     * Set by the server's handler thread and read by the test after the proxied request has
     * returned.
     */
    private String receivedModifiedSince;
    private final ProxyServlet servlet = new ProxyServlet();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.server.createContext("/files/a.txt", exchange -> {
            this.receivedModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (LAST_MODIFIED.equals(this.receivedModifiedSince)) {
                // -1 means the answer has no body, so the proxy gets an answer without an entity.
                exchange.sendResponseHeaders(304, -1);
            }
            else {
                // Encoded as ISO-8859-1, so é takes one byte; this checks that the proxy relays
                // both bytes and charset unchanged.
                byte[] bytes = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
                exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        this.server.start();
        ServletConfig config = mock(ServletConfig.class);
        // The target ends in /files, so the path info /a.txt reaches the handler's context.
        when(config.getInitParameter("target")).thenReturn("http://localhost:" + this.server.getAddress().getPort() + "/files");
        this.servlet.init(config);
    }

    @After
    public void stop() {
        this.servlet.destroy();
        this.server.stop(0);
    }

    private HttpServletResponse get(String pathInfo, String modifiedSince) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // service dispatches on the method, so GET must be stubbed for doGet to run.
        when(request.getMethod()).thenReturn("GET");
        when(request.getPathInfo()).thenReturn(pathInfo);
        when(request.getHeader("If-Modified-Since")).thenReturn(modifiedSince);
        HttpServletResponse response = mock(HttpServletResponse.class);
        // A minimal ServletOutputStream whose single-byte write collects into body.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                ProxyServletTest.this.body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        });
        this.servlet.service(request, response);
        return response;
    }

    @Test(timeout = 10000)
    public void fileComesThroughAndItsDateRevalidates() throws Exception {
        HttpServletResponse response = get("/a.txt", null);
        verify(response).setStatus(200);
        // The charset parameter is expected to be split off the content type and set on its own.
        verify(response).setContentType("text/plain");
        verify(response).setCharacterEncoding("ISO-8859-1");
        // The test expects LAST_MODIFIED to be relayed as this epoch-millisecond value.
        verify(response).setDateHeader("Last-Modified", 1796983200000L);
        assertEquals("caf\u00e9", this.body.toString(StandardCharsets.ISO_8859_1));

        // the same URL again: the first grant must have been released
        response = get("/a.txt", LAST_MODIFIED);
        // Confirms that the proxy forwarded the header to the target.
        assertEquals(LAST_MODIFIED, this.receivedModifiedSince);
        // With the matching date the server answers 304, and the proxy passes that status on.
        verify(response).setStatus(304);
    }

    @Test(timeout = 10000)
    public void grantForHeldKeyWaitsUntilReleased() throws Exception {
        KeyedLockManager manager = new KeyedLockManager();
        // The key stays held until first is released near the end of the test.
        KeyedLockManager.LockGrant first = manager.lock("http://x/a");
        CountDownLatch granted = new CountDownLatch(1);
        new Thread(() -> {
            try {
                // new String gives an equal but distinct key, showing that keys are matched by
                // equals rather than by identity.
                manager.lock(new String("http://x/a"));
                granted.countDown();
            }
            catch (InterruptedException e) {
                // the latch stays closed
            }
        }).start();
        manager.lock("http://x/b").release();
        // The other thread must still be waiting after 300 milliseconds.
        assertFalse(granted.await(300, TimeUnit.MILLISECONDS));
        first.release();
        // Releasing first must wake the waiting thread within the five seconds.
        assertTrue(granted.await(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 10000)
    public void closeReleasesGrantWhenEntityCloseFails() throws Exception {
        KeyedLockManager manager = new KeyedLockManager();
        ProxyResponse proxyResponse = new ProxyResponse();
        // The grant is set directly on proxyResponse, as doGet does.
        proxyResponse.lockGrant = manager.lock("http://x/a");
        proxyResponse.setEntity(new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() throws IOException {
                throw new IOException("broken stream");
            }
        });
        // close is expected to pass on the entity's IOException and still give back the grant.
        assertThrows(IOException.class, proxyResponse::close);
        // If the grant were still held, this would block until the test's timeout.
        manager.lock("http://x/a").release();
    }
}
