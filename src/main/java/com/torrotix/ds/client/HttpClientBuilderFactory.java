package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

/**
 * Makes the HttpClientBuilder for a command line.
 */
public class HttpClientBuilderFactory {

    /**
     * @return a builder given the command line's username and password
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine, ClientConfiguration config) {
        HttpClientBuilder builder = new HttpClientBuilder();
        // An option that was not given yields null, and only both values together make the client
        // send credentials.
        builder.setUsername(parsedCommandLine.getOptionValue(config.getUsernameOption()));
        builder.setPassword(parsedCommandLine.getOptionValue(config.getPasswordOption()));
        return builder;
    }
}
