/*
 * Holds one configured CLI command that maps to an HTTP call under the server's "/cli" path: its
 * name, HTTP method, content type, a URL template with {option} placeholders, and the options
 * added through addOption. Both public execute overloads wrap their input as an optional request
 * body and delegate to the private execute. That method builds the URL, picks the method, adds
 * authentication and content-type headers, and runs the request with a fresh client. The response
 * is pretty-printed as JSON on 2xx, a 302 is followed, and other failures are written to err; the
 * final status code is returned.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand {

    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String summary;
    private final String description;
    private final String httpMethod;
    private final String contentType;
    private final String url;
    /**
     * Insertion order matters: getOptionByName returns the first option with a name, and query
     * parameters are emitted in this order.
     */
    private final List<ClientCommandOption> options = new ArrayList<ClientCommandOption>();
    private final JSONObject template;

    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String summary,
            String description, String httpMethod, String contentType, String url, JSONObject template) {
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.summary = summary;
        this.description = description;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.url = url;
        this.template = template;
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public String getURL() {
        return url;
    }

    public JSONObject getTemplate() {
        return template;
    }

    public void addOption(ClientCommandOption option) {
        options.add(option);
    }

    /**
     * Matches exactly and case-sensitively and returns null if no option matches; name must not be
     * null.
     */
    public ClientCommandOption getOptionByName(String name) {
        for (ClientCommandOption option : options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }
        return null;
    }

    public ClientCommandOption[] getOptions() {
        // Returns a new array each call, so changing it does not change the command's options.
        return options.toArray(new ClientCommandOption[options.size()]);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, FileLister lister)
            throws Exception {
        HttpEntity entity = null;
        if (lister != null) {
            // A lister yields a zipped body of the listed files; with null, the request has no
            // body.
            entity = new ZipRequestEntity(lister);
        }
        return execute(parsedCommandLine, out, err, entity);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, InputStream input)
            throws Exception {
        HttpEntity entity = null;
        if (input != null) {
            // Length -1 means unknown; BufferedHttpEntity reads the whole stream into memory,
            // giving a repeatable body that can be sent again when a 302 re-executes the same
            // method.
            entity = new BufferedHttpEntity(new InputStreamEntity(input, -1));
        }
        return execute(parsedCommandLine, out, err, entity);
    }

    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, HttpEntity requestEntity)
            throws Exception {
        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());
        baseURL += baseURL.endsWith("/") ? "cli" : "/cli";

        String url = getURL(baseURL, parsedCommandLine);

        HttpRequestBase method = null;
        int responseCode = -1;

        // Method names match case-insensitively; only POST and PUT attach the body, while GET and
        // DELETE ignore any supplied entity.
        if ("POST".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPost(url);
            if (requestEntity != null) {
                ((HttpPost) method).setEntity(requestEntity);
            }
        }
        else if ("GET".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpGet(url);
        }
        else if ("PUT".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPut(url);
            if (requestEntity != null) {
                ((HttpPut) method).setEntity(requestEntity);
            }
        }
        else if ("DELETE".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpDelete(url);
        }
        else {
            throw new RuntimeException("Unexpected method type: " + getHttpMethod());
        }

        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());
        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());
        // At least a token, or both a username and a password, must be supplied.
        if ((authToken == null) && ((username == null) || (password == null))) {
            throw new Exception("Invalid security options: Either "
                    + getConfig().getAuthTokenOption().getName() + " or "
                    + getConfig().getUsernameOption().getName() + " and "
                    + getConfig().getPasswordOption().getName() + " must be defined.");
        }

        // When both username and password are given, no token header is set, even if a token is
        // also present.
        if (((username == null) || (password == null)) && (authToken != null)) {
            method.setHeader("Authorization-Token", authToken);
        }

        if (!StringUtil.isEmpty(getContentType())) {
            method.setHeader("Content-type", getContentType());
        }

        HttpClientBuilder builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine, getConfig());
        CloseableHttpClient client = builder.buildClient();

        // The connection is released and the per-call client closed even when execution throws.
        try {
            responseCode = executeMethod(client, method, out, err);
        } finally {
            method.releaseConnection();
            client.close();
        }

        return responseCode;
    }

    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();

        // Avoids a double slash: base ".../cli/" and template "/x" give ".../cli/x".
        if (baseURL.endsWith("/") && getURL().startsWith("/")) {
            urlBuilder.append(baseURL.substring(0, baseURL.length() - 1));
        } else {
            urlBuilder.append(baseURL);
        }

        // see if this is a property
        boolean isProperty = false;
        // Splitting on braces alternates literal text and placeholder names: "/app/{id}/items"
        // gives ["/app/", "id", "/items"]. A template starting with "{" yields an empty first
        // element, which keeps that alternation.
        for (String part : getURL().split("[{}]")) {
            if (isProperty) {
                int colonIndex = part.indexOf(':');
                // For "name:pattern" only the text before the first colon names the option; a
                // colon at index 0 leaves the part whole.
                if (colonIndex > 0) {
                    part = part.substring(0, colonIndex);
                }

                ClientCommandOption option = getOptionByName(part);
                if (option == null) {
                    throw new Exception("Configuration for command '" + getName() + "' has a "
                            + "improperly formatted URL '" + getURL()
                            + "'. Property not found: " + part);
                }

                String value = parsedCommandLine.getOptionValue(option);
                // A placeholder whose option has no value adds nothing, leaving the surrounding
                // literal text joined together.
                if (value != null) {
                    // URLEncoder uses form encoding; its "+" for a space would stay a "+" in a
                    // path segment, so it becomes "%20" (a literal "+" is already "%2B").
                    urlBuilder.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
                }
            }
            else {
                urlBuilder.append(part);
            }
            isProperty = !isProperty;
        }

        // Each non-null value of a QUERY option becomes its own parameter, so values {a, b} for
        // tag give "?tag=a&tag=b". The first gets "?" and the rest "&". Values keep form encoding,
        // where a space becomes "+", and option names are not encoded.
        boolean firstQueryParam = true;
        for (ClientCommandOption option : options) {
            if (ClientCommandOption.ParamType.QUERY.equals(option.getParamType())) {
                Set<String> values = parsedCommandLine.getOptionValues(option);
                if (values != null) {
                    for (String value : values) {
                        if (value != null) {
                            value = URLEncoder.encode(value, "UTF-8");

                            String queryParam = option.getName() + "=" + value;
                            if (firstQueryParam) {
                                queryParam = "?" + queryParam;
                            }
                            else {
                                queryParam = "&" + queryParam;
                            }

                            urlBuilder.append(queryParam);
                            firstQueryParam = false;
                        }
                    }
                }
            }
        }

        return urlBuilder.toString();
    }

    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    private int executeMethod(HttpClient client, HttpRequestBase method, PrintStream out, PrintStream err)
            throws Exception {
        HttpResponse response = client.execute(method);
        int responseCode = response.getStatusLine().getStatusCode();

        HttpEntity entity = response.getEntity();

        String responseString = null;
        if (entity != null) {
            // The body is read fully as UTF-8 before the status decides where it goes.
            responseString = IO.readText(entity.getContent(), "UTF-8");
        }

        // On 2xx, the body is printed as a JSON object indented by 2 if it parses as one, else as
        // a JSON array, else as raw text; with no entity, a fixed success line is printed.
        if (isGoodResponseCode(responseCode)) {
            if (responseString == null) {
                out.println("Operation succeeded.");
            }
            else {
                try {
                    JSONObject responseJsonObject = new JSONObject(responseString);
                    out.println(responseJsonObject.toString(2));
                }
                catch (JSONException e) {
                    try {
                        JSONArray responseJsonArray = new JSONArray(responseString);
                        out.println(responseJsonArray.toString(2));
                    }
                    catch (JSONException e2) {
                        out.print(responseString);
                    }
                }

                out.println();
            }
        }
        else if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            // A 302 re-sends the same request object to the Location URI, and the status of the
            // last response in the chain is returned.
            Header locationHeader = response.getFirstHeader("Location");

            method.setURI(URI.create(locationHeader.getValue()));
            responseCode = executeMethod(client, method, out, err);
        }
        else {
            // Any other status prints the body, or the bare status code when there is no body, to
            // err and returns that code.
            if (responseString == null) {
                err.println("Operation failed: " + responseCode);
            }
            else {
                err.println(responseString);
            }
        }

        return responseCode;
    }
}
