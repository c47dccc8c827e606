package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds an HttpClient that answers Basic challenges when given a username and password.
 */
public class HttpClientBuilder {

    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Redirects are left to the caller, which repeats the request itself.
     */
    public CloseableHttpClient buildClient() {
        // A 3xx answer comes back to the caller unchanged.
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom().disableRedirectHandling();
        // Credentials are set only when both values are present. Either one alone gives a client
        // that sends none.
        if (this.username != null && this.password != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope.ANY offers the same credentials to any host and realm that sends a
            // challenge.
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.username, this.password));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder.build();
    }
}
