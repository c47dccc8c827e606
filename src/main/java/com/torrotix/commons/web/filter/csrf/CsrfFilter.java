/*
 * Rejects HTTP requests to non-whitelisted paths unless their Referer has the same scheme, host
 * and port as the request URL or as an origin listed in a system property. When X-Forwarded
 * headers are present, the request URL is first rewritten with the forwarded values. init reads
 * the errorPage and whitelist init parameters and must run before doFilter, which reads the
 * whitelist it builds. A rejected request is logged and gets status 403, then is forwarded to the
 * error page with baseUri and requestedUri attributes set; it never reaches the chain. If any of
 * the disabled system properties is true, init does no setup and every request passes.
 */
package com.torrotix.commons.web.filter.csrf;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Simple filter that implements CSRF attack prevention.
 *
 */
public class CsrfFilter
    implements Filter {
    
    private static final Logger log = Logger.getLogger(CsrfFilter.class);
    /**
     * Read once at class load; Boolean.getBoolean is true only when the named system property
     * equals "true", ignoring case. When set, init leaves whitelist null and doFilter never reads
     * it.
     */
    private static final boolean disabled = Boolean.getBoolean("com.torrotix.commons.web.filter.csrf.CsrfFilter.disabled") 
        || Boolean.getBoolean("com.torrotix.anthill3.web.csrf.CsrfFilter.disabled")
        || Boolean.getBoolean("com.torrotix.ubuild.web.csrf.CsrfFilter.disabled");

    /**
     * System property listing additional allowed origins for the Referer header. This value is a comma or
     * whitespace delimited string of URIs parsable by java.net.URI. Only the scheme, host, and port are
     * considered, the path, query, fragment are ignored 
     */
    public static final String ALLOWED_ORIGIN_PROP = "com.torrotix.commons.web.filter.csrf.CsrfFilter.allowedOrigins";
    /**
     * Shared by every instance and fixed at class load; a change to the system property afterwards
     * has no effect.
     */
    private static final List<URI> allowedOrigins;
    static {
        String allowedOriginProp = System.getProperty(ALLOWED_ORIGIN_PROP);
        List<URI> allowedOriginList = new ArrayList<>();
        if (allowedOriginProp != null && !allowedOriginProp.isEmpty()) {
            for (String token : allowedOriginProp.split("[,\\s]+")) {
                token = token.trim();
                if (!token.isEmpty()) {
                    try {
                        allowedOriginList.add(new URI(token));
                    }
                    catch (URISyntaxException e) {
                        // A token that fails to parse is logged and dropped; the other origins
                        // still load.
                        log.warn("Could not parse allowed origin from " + token, e);
                    }
                }
            }
        }
        allowedOrigins = Collections.unmodifiableList(allowedOriginList);
    }


    /**
     * Built by init; stays null while the filter is disabled.
     */
    Whitelist whitelist;
    /**
     * Trimmed context-relative path handed to getRequestDispatcher when a request is rejected.
     */
    String csrfErrorPage;


    @Override
    public void init(FilterConfig config) throws ServletException {
        if (!disabled) {            
            // A missing or blank errorPage aborts filter startup with a ServletException instead
            // of failing later at forward time.
            csrfErrorPage = config.getInitParameter("errorPage");
            if (csrfErrorPage == null) {
                throw new ServletException("CSRF filter init: no errorPage specified");
            }
            csrfErrorPage = csrfErrorPage.trim();
            if (csrfErrorPage.isEmpty()) {
                throw new ServletException("CSRF filter init: empty errorPage specified");
            }
            
            // Only a missing parameter is rejected here; the text itself goes to WhitelistBuilder,
            // and an IOException from the build is rethrown as a ServletException.
            String whitelistStr = config.getInitParameter("whitelist");
            if (whitelistStr == null) {
                throw new ServletException("CSRF filter init: no whitelist");
            }
 
            WhitelistBuilder builder = new WhitelistBuilder();
            try {
                this.whitelist = builder.build(IO.buffer(IO.reader(whitelistStr)));
            }
            catch (IOException e) {
                throw new ServletException("CSRF filter init: invalid whitelist", e);
            }
        }
    }
    

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
        throws IOException, ServletException {
        
        // Starts true, so a disabled filter or a non-HTTP request goes straight down the chain.
        boolean accepted = true;
        
        if (!disabled) {
            if (request instanceof HttpServletRequest) {
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                String path = httpRequest.getRequestURI();
                String referer = httpRequest.getHeader("Referer");
                boolean proxied = false;
                String proxyHost = null;

                // A whitelisted path skips the Referer check entirely; a non-whitelisted path with
                // no Referer stays rejected.
                accepted = this.whitelist.isAccepted(path);
                if (!accepted && referer != null) {
                    try {
                        URI refererUri = new URI(referer);
                        // The request URL carries the scheme, host, port and path as the container
                        // sees them, without the query string.
                        URI requestUri = new URI(httpRequest.getRequestURL().toString());

                        // Behind a reverse proxy the request URI will not match the Referer header, so
                        // replace its scheme, host and port with the info from the X-Forwarded headers.
                        String forwardHost = httpRequest.getHeader("X-Forwarded-Host");
                        if (StringUtils.isNotEmpty(forwardHost)) {
                            proxied = true;
                            // Holds the host the container saw; it is only used in the warning
                            // message.
                            proxyHost =  requestUri.getHost();
                            String forwardProto = httpRequest.getHeader("X-Forwarded-Proto");
                            if (forwardProto == null) {
                                // With no X-Forwarded-Proto, the Referer's own scheme is used, so
                                // the scheme comparison then always matches.
                                forwardProto = refererUri.getScheme();
                            }
                            // With no usable X-Forwarded-Port the Referer's port (or its scheme's
                            // default) is taken, so the port check rests on the forwarded host and
                            // scheme; -1 here makes replaceHost fall back to the request's port.
                            int refererPort = getPort(refererUri);
                            String forwardPort = httpRequest.getHeader("X-Forwarded-Port");
                            if (forwardPort != null) {
                                try {
                                    // For example, X-Forwarded-Port: 8443 makes 8443 the expected
                                    // port; an unparsable value leaves the Referer-derived port.
                                    refererPort = Integer.parseInt(forwardPort);
                                }
                                catch (NumberFormatException e) {
                                    // treat it as missing
                                }
                            }
                            // The rebuilt URI has only scheme, host and port, which is all
                            // isSameOrigin compares.
                            requestUri = replaceHost(requestUri, forwardProto, forwardHost, refererPort);
                        }
                        
                        accepted = isSameOrigin(requestUri, refererUri);
                        if (!accepted) {
                            // Check for alternate allowed origin
                            for (URI allowedOrigin : allowedOrigins) {
                                if (accepted)
                                    break;
                                accepted = isSameOrigin(allowedOrigin, refererUri);
                            }
                        }
                    }
                    catch (URISyntaxException e) {
                        // A Referer that java.net.URI cannot parse, such as one containing spaces,
                        // rejects the request.
                        log.error("Unable to parse request or referer URIs", e);
                        accepted = false;
                    }
                }
                
                
                if (!accepted) {
                    if (referer == null) {
                        referer = "none";
                    }
                    if (proxyHost == null) {
                        proxyHost = "none";
                    }
                    log.warn(String.format(
                            "Possible CSRF attack:%n"
                            + "  path=%s%n"
                            + "  referer=%s%n" 
                            + "  proxied=%s%n" 
                            + "  proxyHost=%s",
                            path, referer, proxied, proxyHost));
                    
                    StringBuilder uri = new StringBuilder();
                    uri.append(request.getScheme());
                    uri.append("://");
                    uri.append(request.getServerName());
                    uri.append(":");                
                    uri.append(httpRequest.getServerPort());
                    String baseUri = uri.toString() + httpRequest.getContextPath(); 
                    uri.append(httpRequest.getRequestURI());
                    if (StringUtils.isNotEmpty(httpRequest.getQueryString())) {
                        uri.append("?");    
                        uri.append(httpRequest.getQueryString());
                    }
                    
                    request.setAttribute("baseUri", baseUri);
                    request.setAttribute("requestedUri", uri.toString());
                    
                    HttpServletResponse httpResponse = (HttpServletResponse) response;
                    // The status is set before the forward, which then writes the error page body.
                    httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN, "Possible CSRF attack");
                    request.getRequestDispatcher(this.csrfErrorPage).forward(request, response);
                }
            }
        }
        
        // Still false after a rejection, so the forwarded error page is the whole response.
        if (accepted) {
            chain.doFilter(request, response);
        }
    }
    

    @Override
    public void destroy() {
        // noop
    }

    
    /**
     * Two null schemes or hosts count as equal; ports are compared after getPort fills in the
     * scheme defaults.
     */
    private boolean isSameOrigin(URI x, URI y) {
        String xScheme = toLowerCase(x.getScheme());
        String xHost = toLowerCase(x.getHost());
        int xPort = getPort(x);

        String yScheme = toLowerCase(y.getScheme());
        String yHost = toLowerCase(y.getHost());
        int yPort = getPort(y);
        
        return equals(xScheme, yScheme) && equals(xHost, yHost) && xPort == yPort;
    }

    private String toLowerCase(String s) {
        return s == null ? s : s.toLowerCase(Locale.US);
    }
    
    /**
     * Consider null and equal.
     * @param x
     * @param y
     * @return {@code true} if {@code x} and {@code y} are both equals() or both null
     */
    private boolean equals(Object x, Object y) {
        return x == y || (x != null && x.equals(y));
    }

    /**
     * Returns -1 for a URI with no explicit port whose scheme is neither http nor https.
     */
    private int getPort(URI u) {
        int result = u.getPort();
        
        if (result == -1) {
            String scheme = toLowerCase(u.getScheme());
            
            if ("http".equals(scheme)) {
                result = 80;
            }
            else if ("https".equals(scheme)) {
                result = 443;
            }
        }

        return result;
    }

    /**
     * Builds a URI with only scheme, host and port. A null protocol keeps u's scheme, and port -1
     * keeps u's port, which can itself be -1.
     */
    private URI replaceHost(URI u, String protocol, String host, int port) throws URISyntaxException {
        if (protocol == null) {
            protocol = u.getScheme();
        }
        if (port == -1) {
            port =  u.getPort();
        }
        return new URI(protocol, null, host, port, null, null, null);
    }
}
