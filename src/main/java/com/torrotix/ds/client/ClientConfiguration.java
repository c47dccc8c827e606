package com.torrotix.ds.client;

/**
 * The client's global options.
 */
public class ClientConfiguration {

    private final ClientCommandOption webUrlOption = new ClientCommandOption("weburl", null);
    private final ClientCommandOption authTokenOption = new ClientCommandOption("authtoken", null);
    private final ClientCommandOption usernameOption = new ClientCommandOption("username", null);
    private final ClientCommandOption passwordOption = new ClientCommandOption("password", null);

    public ClientCommandOption getWebUrlOption() {
        return this.webUrlOption;
    }

    public ClientCommandOption getAuthTokenOption() {
        return this.authTokenOption;
    }

    public ClientCommandOption getUsernameOption() {
        return this.usernameOption;
    }

    public ClientCommandOption getPasswordOption() {
        return this.passwordOption;
    }
}
