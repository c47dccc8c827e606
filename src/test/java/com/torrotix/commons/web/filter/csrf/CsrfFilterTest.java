package com.torrotix.commons.web.filter.csrf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CsrfFilterTest {

    /**
     * Shared by all requests in a test, so verify counts on it add up across a loop.
     */
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    /**
     * Shared for the same reason: each forward call lands on this one mock.
     */
    private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);

    /** The CSRF filter's init parameters as web.xml gives them. */
    private static Map<String, String> webXmlParams() throws Exception {
        // The path is relative to the working directory, and item(0) means the tests treat the
        // first filter element in web.xml as the CSRF filter.
        Element filter = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("filter").item(0);
        // A mutable map, so a test can override or null out one parameter and keep the rest.
        Map<String, String> params = new HashMap<>();
        NodeList initParams = filter.getElementsByTagName("init-param");
        for (int i = 0; i < initParams.getLength(); i++) {
            Element param = (Element) initParams.item(i);
            params.put(param.getElementsByTagName("param-name").item(0).getTextContent(),
                    param.getElementsByTagName("param-value").item(0).getTextContent());
        }
        return params;
    }

    private static CsrfFilter filter(Map<String, String> params) throws ServletException {
        FilterConfig config = mock(FilterConfig.class);
        // A parameter missing from the map reads as null, as it would for an init parameter that
        // is not declared.
        when(config.getInitParameter(anyString())).thenAnswer(a -> params.get(a.getArgument(0)));
        CsrfFilter filter = new CsrfFilter();
        filter.init(config);
        return filter;
    }

    private HttpServletRequest request(String uri, String referer) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        // Scheme, host, port and empty context path are kept consistent with this URL, whichever
        // ones the filter reads.
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080" + uri));
        when(request.getHeader("Referer")).thenReturn(referer);
        when(request.getScheme()).thenReturn("http");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(8080);
        when(request.getContextPath()).thenReturn("");
        // Any dispatcher lookup returns the same mock, so forward calls can be verified.
        when(request.getRequestDispatcher(anyString())).thenReturn(this.dispatcher);
        return request;
    }

    private boolean passes(CsrfFilter filter, HttpServletRequest request) throws Exception {
        boolean[] reached = {false};
        // The chain only sets the flag, so false means the filter stopped the request.
        filter.doFilter(request, this.response, (req, res) -> reached[0] = true);
        return reached[0];
    }

    @Test
    public void whitelistedPathPassesWithoutReferer() throws Exception {
        // Relies on "/" being listed in web.xml's whitelist, since the request has no Referer.
        assertTrue(passes(filter(webXmlParams()), request("/", null)));
    }

    @Test
    public void crossSiteRequestIsForwardedToErrorPage() throws Exception {
        CsrfFilter filter = filter(webXmlParams());
        // A missing Referer and a Referer from another host are both expected to be refused.
        for (String referer : new String[] {null, "http://evil.example:8080/"}) {
            HttpServletRequest request = request("/secret", referer);
            when(request.getQueryString()).thenReturn("a=1");
            assertFalse(passes(filter, request));
            verify(request).getRequestDispatcher("/csrf-error.jsp");
            // The requested URI given to the error page is expected to include the query string,
            // here a=1.
            verify(request).setAttribute("requestedUri", "http://localhost:8080/secret?a=1");
            verify(request).setAttribute("baseUri", "http://localhost:8080");
            verify(this.dispatcher).forward(request, this.response);
        }
        // Counted on the shared response mock, once for each pass of the loop.
        verify(this.response, times(2)).setStatus(403, "Possible CSRF attack");
    }

    @Test
    public void sameOriginRefererPasses() throws Exception {
        // The host is expected to match regardless of case, and no error page is used.
        assertTrue(passes(filter(webXmlParams()), request("/secret", "http://LOCALHOST:8080/page")));
        verify(this.dispatcher, never()).forward(any(), any());
    }

    @Test
    public void forwardedHostMatchingRefererPasses() throws Exception {
        // The Referer is not expected to match localhost:8080 but the origin given by the
        // X-Forwarded headers.
        HttpServletRequest request = request("/secret", "https://public.example/page");
        when(request.getHeader("X-Forwarded-Host")).thenReturn("public.example");
        when(request.getHeader("X-Forwarded-Proto")).thenReturn("https");
        when(request.getHeader("X-Forwarded-Port")).thenReturn("443");
        CsrfFilter filter = filter(webXmlParams());
        assertTrue(passes(filter, request));
        // without X-Forwarded-Port the Referer's default port counts, not the container's 8080
        when(request.getHeader("X-Forwarded-Port")).thenReturn(null);
        // The same request passes again, now with the forwarded port taken as unset.
        assertTrue(passes(filter, request));
    }

    @Test
    public void allowedOriginPasses() throws Exception {
        // surefire sets CsrfFilter.allowedOrigins to http://trusted.example:8443
        CsrfFilter filter = filter(webXmlParams());
        assertTrue(passes(filter, request("/secret", "http://trusted.example:8443/app")));
        // The same host without port 8443 is refused, so an allowed origin must match including
        // its port.
        assertFalse(passes(filter, request("/secret", "http://trusted.example/app")));
    }

    @Test
    public void whitelistLinesAreTrimmedAndStarMakesPrefix() throws Exception {
        Map<String, String> params = webXmlParams();
        params.put("whitelist", "  /open  \n\n/static/*\n");
        CsrfFilter filter = filter(params);
        assertTrue(passes(filter, request("/open", null)));
        assertTrue(passes(filter, request("/static/app.js", null)));
        // "/open" is an exact path, so a longer path beneath it does not match.
        assertFalse(passes(filter, request("/open/x", null)));
        // "/static" lacks the trailing slash of the prefix "/static/" and so does not match.
        assertFalse(passes(filter, request("/static", null)));
    }

    @Test
    public void initRefusesMissingParameters() throws Exception {
        // A blank errorPage is expected to be refused like a missing one, while whitelist is only
        // tried as missing.
        for (String[] change : new String[][] {{"errorPage", null}, {"errorPage", " "}, {"whitelist", null}}) {
            Map<String, String> params = webXmlParams();
            params.put(change[0], change[1]);
            assertThrows(ServletException.class, () -> filter(params));
        }
    }
}
