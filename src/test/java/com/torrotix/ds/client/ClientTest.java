/*
 * Runs the command-line client in-process against a local HTTP server started fresh for each test,
 * then checks the requests it sends, the headers and bodies it attaches, what it prints and its
 * exit status. The handler logs each request that carries credentials into requests as "METHOD
 * uri". It also overwrites headers and body on every request, so tests read the values from the
 * last request after each run call. Client output goes to the in-memory streams out and err.
 * Within one test, index checks on requests depend on the order of the run calls.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String webUrl;
    /**
     * Only requests that pass the credentials check are added, so a 401 leaves no entry and the
     * indexes count authenticated requests only.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Set on every request, including rejected ones, so it always holds the most recent request's
     * headers.
     */
    private Headers headers;
    private byte[] body;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Answers 401 without credentials; /old/... redirects to /..., /fail/... fails, the rest gets JSON. */
    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the next line reads the bound port back to
        // build webUrl.
        this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        this.webUrl = "http://localhost:" + this.server.getAddress().getPort();
        this.server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"id\": 7, \"tags\": [\"a\"]}".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            // Either header is enough to get past the challenge.
            if (!this.headers.containsKey("Authorization") && !this.headers.containsKey("Authorization-Token")) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                status = 401;
            }
            else {
                this.requests.add(exchange.getRequestMethod() + " " + uri);
                if (uri.startsWith("/old/")) {
                    // substring(4) drops "/old" but keeps its slash, so
                    // "/old/cli/version/web/1.0/files" redirects to webUrl +
                    // "/cli/version/web/1.0/files".
                    exchange.getResponseHeaders().set("Location", this.webUrl + uri.substring(4));
                    status = 302;
                }
                else if (uri.startsWith("/fail/")) {
                    answer = "No such component".getBytes(StandardCharsets.UTF_8);
                    status = 500;
                }
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        this.server.start();
    }

    @After
    public void stop() {
        this.server.stop(0);
    }

    private int run(String... args) {
        // Autoflush makes printed text land in the byte buffers before the assertions read them;
        // the returned int is the exit status.
        return Client.run(args, new PrintStream(this.out, true), new PrintStream(this.err, true));
    }

    @Test
    public void commandsSendTheirMethodAndBodyToTheirUrl() throws Exception {
        assertEquals(0, run("-weburl", this.webUrl, "-authtoken", "t", "versions",
                "-component", "my app/x", "-tag", "c", "-tag", "a&b"));
        // The path segment encodes the space as %20 and the slash as %2F. Repeated -tag options
        // become repeated tag parameters in the given order, with & in a value sent as %26.
        assertEquals("GET /cli/component/my%20app%2Fx/versions?tag=c&tag=a%26b", this.requests.get(0));

        Path file = this.folder.newFile("component.json").toPath();
        Files.write(file, "{\"name\": \"web\"}".getBytes(StandardCharsets.UTF_8));
        // A trailing slash on -weburl still yields a single slash before "cli".
        assertEquals(0, run("-weburl", this.webUrl + "/", "-authtoken", "t", "createComponent", file.toString()));
        assertEquals("PUT /cli/component/create", this.requests.get(1));
        assertEquals("application/json", this.headers.getFirst("Content-type"));
        assertArrayEquals(Files.readAllBytes(file), this.body);

        Path dir = this.folder.newFolder("release").toPath();
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("a.txt"), new byte[] {1});
        Files.write(dir.resolve("sub/b.txt"), new byte[] {2});
        assertEquals(0, run("-weburl", this.webUrl + "/old", "-authtoken", "t", "upload",
                "-component", "web", "-version", "1.0", dir.toString()));
        // the 302 is followed with the same method and body
        assertEquals(List.of("POST /old/cli/version/web/1.0/files", "POST /cli/version/web/1.0/files"),
                this.requests.subList(2, 4));
        // body is the last request's, the redirected POST. Entry names are relative to the
        // uploaded folder, use forward slashes and come in the order a.txt, sub/b.txt.
        assertEquals(List.of("a.txt", "sub/b.txt"), zipEntries(this.body));

        assertEquals(0, run("-weburl", this.webUrl, "-authtoken", "t", "delete", "-component", "web", "-version", "1.0"));
        assertEquals("DELETE /cli/version/web/1.0", this.requests.get(4));
    }

    /**
     * Returns entry names in the order they appear in the zip stream.
     */
    private static List<String> zipEntries(byte[] zipBytes) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void tokenIsSentUnlessUsernameAndPasswordAreBothGiven() {
        // With a username but no password, the token is sent instead of Basic credentials.
        assertEquals(0, run("-weburl", this.webUrl, "-authtoken", "t1", "-username", "ann", "versions"));
        assertEquals("t1", this.headers.getFirst("Authorization-Token"));
        assertNull(this.headers.getFirst("Authorization"));

        assertEquals(0, run("-weburl", this.webUrl, "-authtoken", "t1", "-username", "ann", "-password", "pw", "versions"));
        assertNull(this.headers.getFirst("Authorization-Token"));
        // With both username and password, a Basic header holding the Base64 of "ann:pw" replaces
        // the token header.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.UTF_8)),
                this.headers.getFirst("Authorization"));
    }

    @Test
    public void jsonAnswerIsPrintedIndented() {
        assertEquals(0, run("-weburl", this.webUrl, "-authtoken", "t", "versions"));
        // Uses startsWith to allow trailing output. The message argument shows the actual text on
        // failure. The expected form has two-space indentation with the short array kept on one
        // line.
        assertTrue(this.out.toString(), this.out.toString().startsWith("{\n  \"id\": 7,\n  \"tags\": [\"a\"]\n}"));
    }

    @Test
    public void failuresGoToStderrWithExitStatusOne() {
        assertEquals(1, run("-weburl", this.webUrl + "/fail", "-authtoken", "t", "versions"));
        // The text body of the 500 answer is what gets printed to err.
        assertEquals("No such component", this.err.toString().trim());

        this.err.reset();
        // Only the first run in this test reached the server, so the security check fails before
        // anything is sent.
        assertEquals(1, run("-weburl", this.webUrl, "-username", "ann", "versions"));
        assertEquals("Invalid security options: Either authtoken or username and password must be defined.",
                this.err.toString().trim());
        assertEquals(1, this.requests.size());
    }

    @Test
    public void usageMistakesPrintUsageAndCommands() {
        // The cases are an unknown command, a missing -weburl, an unknown option, and an option
        // given without its value.
        String[][] mistakes = {
            {"-weburl", this.webUrl, "-authtoken", "t", "nosuchcommand"},
            {"-authtoken", "t", "versions"},
            {"-weburl", this.webUrl, "-authtoken", "t", "versions", "-nosuchoption", "x"},
            {"-weburl", this.webUrl, "-authtoken", "t", "versions", "-tag"},
        };
        for (String[] args : mistakes) {
            this.err.reset();
            assertEquals(1, run(args));
            assertTrue(this.err.toString().startsWith("usage: client "));
            // Commands are listed with their alias in brackets; "delete", used in the first test,
            // is the alias of deleteVersion.
            assertTrue(this.err.toString().contains("  deleteVersion [delete]: Delete a version of a component."));
        }
        // No usage mistake reaches the server.
        assertTrue(this.requests.isEmpty());
    }
}
