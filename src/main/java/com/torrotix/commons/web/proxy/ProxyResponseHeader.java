/*
 * Holds one name and value pair copied from a proxied answer's headers; ProxyServlet builds one
 * for each header it receives.
 */
package com.torrotix.commons.web.proxy;

/**
 * One header of a proxied server's response.
 */
class ProxyResponseHeader {

    private final String name;
    private final String value;

    ProxyResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
