package com.torrotix.ds.client;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The option values given on a command line.
 */
public class ParsedCommandLine {

    /**
     * Keys compare by identity, since ClientCommandOption defines no equals. A repeated option
     * keeps each distinct value once, in the order given.
     */
    private final Map<ClientCommandOption, Set<String>> values = new HashMap<>();

    public void addOptionValue(ClientCommandOption option, String value) {
        this.values.computeIfAbsent(option, o -> new LinkedHashSet<>()).add(value);
    }

    /**
     * @return the first value given for the option, or null
     */
    public String getOptionValue(ClientCommandOption option) {
        Set<String> optionValues = getOptionValues(option);
        // A set is created only to take a value, so it is never empty here. "-a x -a x" stores x
        // once.
        return optionValues == null ? null : optionValues.iterator().next();
    }

    /**
     * @return every value given for the option in the order given, or null when none
     */
    public Set<String> getOptionValues(ClientCommandOption option) {
        return this.values.get(option);
    }
}
