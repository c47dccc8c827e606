/*
 * Turns one command line into one call of a ClientCommand and an exit status. The expected order
 * is global options, then a command name or alias, then that command's own options, then at most
 * one file or directory argument; parseOptions fills a single ParsedCommandLine across both option
 * groups. A parse failure or a missing -weburl prints the usage line and the command list, and any
 * exception prints its message; both give status 1.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line start of the deploy-server client.
 */
public class Client {

    private static final String USAGE = "usage: client [-weburl URL] [-authtoken TOKEN] [-username NAME -password PASSWORD]"
            + " COMMAND [-OPTION VALUE]... [FILE|DIRECTORY]";

    public static void main(String[] args) {
        // main exits the JVM with run's status; run itself only returns, so it can be driven with
        // other streams.
        System.exit(run(args, System.out, System.err));
    }

    /**
     * Runs one command line.
     * @return the exit status: 0 for a 2xx answer, else 1
     */
    public static int run(String[] args, PrintStream out, PrintStream err) {
        try {
            ClientConfiguration config = new ClientConfiguration();
            ParsedCommandLine parsed = new ParsedCommandLine();
            // Only global options are known here, so a command option placed before the command
            // name makes this return -1.
            int i = parseOptions(args, 0, Arrays.asList(config.getWebUrlOption(), config.getAuthTokenOption(),
                    config.getUsernameOption(), config.getPasswordOption()), parsed);
            // i is -1 after a bad global option and equals args.length when no command word
            // follows; both leave command null.
            ClientCommand command = (i >= 0 && i < args.length) ? config.getCommand(args[i]) : null;
            // For "-weburl U deploy -app x dir" the global options end at index 2, "deploy" is
            // looked up, its options end at index 5, and args.length is 6.
            i = (command == null) ? -1 : parseOptions(args, i + 1, Arrays.asList(command.getOptions()), parsed);
            // i < args.length - 1 rejects more than one trailing argument, e.g. i of 4 with 6 args
            // leaves two.
            if (i < 0 || i < args.length - 1 || parsed.getOptionValue(config.getWebUrlOption()) == null) {
                err.println(USAGE);
                for (ClientCommand c : config.getCommands()) {
                    err.println("  " + c.getName() + " " + Arrays.toString(c.getAliases()) + ": " + c.getSummary());
                }
                return 1;
            }

            int responseCode;
            if (i == args.length) {
                // The cast selects the InputStream overload of execute for a null argument.
                responseCode = command.execute(parsed, out, err, (InputStream) null);
            }
            else if (new File(args[i]).isDirectory()) {
                // A directory is handed over as a FileLister, so the command can send all of its
                // files.
                responseCode = command.execute(parsed, out, err, new FileLister(new File(args[i]).toPath()));
            }
            else {
                // Any other path is opened as a file and closed after execute returns; if it
                // cannot be opened, the exception ends in the catch below.
                try (InputStream input = new FileInputStream(args[i])) {
                    responseCode = command.execute(parsed, out, err, input);
                }
            }
            // A 2xx answer gives 0, e.g. 204 gives 0 and 304 gives 1.
            return (responseCode >= 200 && responseCode < 300) ? 0 : 1;
        }
        catch (Exception e) {
            err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Reads "-name value" pairs from args[start] on.
     * @return the index after them, or -1 for an unknown option or one with no value
     */
    private static int parseOptions(String[] args, int start, List<ClientCommandOption> options,
            ParsedCommandLine parsed) {
        int i = start;
        // Scanning stops at the first argument without a leading dash; the following argument is
        // always taken as the value, even if it starts with "-".
        while (i < args.length && args[i].startsWith("-")) {
            ClientCommandOption option = null;
            for (ClientCommandOption candidate : options) {
                // substring(1) strips one dash only, so "--weburl" looks for an option named
                // "-weburl"; if two candidates share a name, the later one in the list wins.
                if (candidate.getName().equals(args[i].substring(1))) {
                    option = candidate;
                }
            }
            if (option == null || i + 1 == args.length) {
                return -1;
            }
            // A repeated option adds a further value; an identical value given twice is stored
            // once, as ParsedCommandLine keeps a set.
            parsed.addOptionValue(option, args[i + 1]);
            i += 2;
        }
        return i;
    }
}
