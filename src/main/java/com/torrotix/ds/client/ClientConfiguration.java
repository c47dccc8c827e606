/*
 * Holds the four global options and the list of ClientCommands built from the commands.json
 * classpath resource. The constructor parses the JSON array once, in file order, creating each
 * command with a back reference to this configuration and then adding its typed options.
 * getCommand later resolves a command word from the command line against that list.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The client's global options, and its commands as read from the commands.json resource.
 */
public class ClientConfiguration {

    /**
     * Global options have no ParamType because their values are not placed into a command's URL.
     */
    private final ClientCommandOption webUrlOption = new ClientCommandOption("weburl", null);
    private final ClientCommandOption authTokenOption = new ClientCommandOption("authtoken", null);
    private final ClientCommandOption usernameOption = new ClientCommandOption("username", null);
    private final ClientCommandOption passwordOption = new ClientCommandOption("password", null);
    private final List<ClientCommand> commands = new ArrayList<>();

    public ClientConfiguration() throws IOException, JSONException {
        // IO.readText closes the resource stream after reading it; malformed JSON throws
        // JSONException out of the constructor, which Client.run catches and reports with status
        // 1.
        JSONArray list = new JSONArray(IO.readText(getClass().getResourceAsStream("/commands.json"), "UTF-8"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            // aliases may be absent, in which case the command gets an empty array.
            JSONArray aliasList = json.optJSONArray("aliases");
            String[] aliases = new String[aliasList == null ? 0 : aliasList.length()];
            for (int j = 0; j < aliases.length; j++) {
                aliases[j] = aliasList.getString(j);
            }
            // name, httpMethod and url are required, and getString throws when one is missing;
            // summary and description fall back to empty text, and contentType falls back to null.
            ClientCommand command = new ClientCommand(this, json.getString("name"), aliases,
                    json.optString("summary"), json.optString("description"), json.getString("httpMethod"),
                    json.optString("contentType", null), json.getString("url"), json.optJSONObject("template"));
            JSONArray options = json.optJSONArray("options");
            // options may be absent; the null check in the loop condition then skips the loop.
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                // paramType must be exactly PATH or QUERY, or valueOf throws
                // IllegalArgumentException; e.g. {"name":"app","paramType":"PATH"} gives an option
                // written as -app VALUE.
                command.addOption(new ClientCommandOption(option.getString("name"),
                        ClientCommandOption.ParamType.valueOf(option.getString("paramType"))));
            }
            this.commands.add(command);
        }
    }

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

    public List<ClientCommand> getCommands() {
        return this.commands;
    }

    /**
     * @return the command with that name or alias, or null
     */
    public ClientCommand getCommand(String nameOrAlias) {
        // Scans in file order and returns the first exact, case-sensitive match, so if two
        // commands share a name or alias the earlier one wins.
        for (ClientCommand command : this.commands) {
            if (command.getName().equals(nameOrAlias) || Arrays.asList(command.getAliases()).contains(nameOrAlias)) {
                return command;
            }
        }
        return null;
    }
}
