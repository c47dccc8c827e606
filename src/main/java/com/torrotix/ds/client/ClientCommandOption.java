package com.torrotix.ds.client;

/**
 * An option of the client: a global option, or one of a command's.
 */
public class ClientCommandOption {

    /**
     * Where a command option's value goes: a {name} segment of the URL, or the query string.
     */
    public enum ParamType {
        /**
         * commands.json names these exactly as "PATH" or "QUERY".
         */
        PATH, QUERY
    }

    private final String name;
    /**
     * This is null for the global options, which go into no URL.
     */
    private final ParamType paramType;

    public ClientCommandOption(String name, ParamType paramType) {
        this.name = name;
        this.paramType = paramType;
    }

    public String getName() {
        return this.name;
    }

    public ParamType getParamType() {
        return this.paramType;
    }
}
