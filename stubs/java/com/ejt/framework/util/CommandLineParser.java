// Stand-in for the outside framework's command-line parser, written from its callers in src/.
package com.ejt.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options are registered first, then parse() reads "--name value", "--name=value", "-x value",
 * "-x=value" and flags "--name" / "-x". A long name may also be given with one dash ("-help").
 * Everything else is a positional argument, and "--" ends the options. A name registered again
 * replaces the earlier option.
 */
public class CommandLineParser {
    private enum Type { FLAG, INT, LONG, STRING }

    public static class CliOption {
        private final char shortName;
        private final String longName;
        private final Type type;

        private CliOption(char shortName, String longName, Type type) {
            this.shortName = shortName;
            this.longName = longName;
            this.type = type;
        }

        @Override
        public String toString() {
            return "--" + longName;
        }
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    private final Map<String, CliOption> longOptions = new HashMap<>();
    private final Map<Character, CliOption> shortOptions = new HashMap<>();
    private final Map<CliOption, List<Object>> values = new HashMap<>();
    private final List<String> arguments = new ArrayList<>();

    public CommandLineParser() {
    }

    public CliOption addFlag(char shortName, String longName) {
        return add(shortName, longName, Type.FLAG);
    }

    public CliOption addFlag(String longName) {
        return add((char)0, longName, Type.FLAG);
    }

    /**
     * A flag whose short name is the first letter of the long name.
     */
    public CliOption addOption(String longName) {
        return add(longName.charAt(0), longName, Type.FLAG);
    }

    public CliOption addIntOption(char shortName, String longName) {
        return add(shortName, longName, Type.INT);
    }

    public CliOption addIntOption(String longName) {
        return add((char)0, longName, Type.INT);
    }

    public CliOption addLongOption(String longName) {
        return add((char)0, longName, Type.LONG);
    }

    public CliOption addStringOption(char shortName, String longName) {
        return add(shortName, longName, Type.STRING);
    }

    public CliOption addStringOption(String longName) {
        return add((char)0, longName, Type.STRING);
    }

    private CliOption add(char shortName, String longName, Type type) {
        CliOption option = new CliOption(shortName, longName, type);
        longOptions.put(longName, option);
        if (shortName != 0) {
            shortOptions.put(shortName, option);
        }
        return option;
    }

    /**
     * Values and arguments of an earlier parse are dropped first.
     */
    public void parse(String[] args) throws ParseException {
        values.clear();
        arguments.clear();
        boolean optionsEnded = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (optionsEnded || !arg.startsWith("-") || arg.equals("-")) {
                arguments.add(arg);
                continue;
            }
            if (arg.equals("--")) {
                optionsEnded = true;
                continue;
            }
            String given = arg;
            String value = null;
            int pos = arg.indexOf('=');
            if (pos > -1) {
                given = arg.substring(0, pos);
                value = arg.substring(pos + 1);
            }
            String name = given.substring(given.startsWith("--") ? 2 : 1);
            CliOption option = null;
            if (!arg.startsWith("--") && name.length() == 1) {
                option = shortOptions.get(name.charAt(0));
            }
            if (option == null) {
                option = longOptions.get(name);
            }
            if (option == null) {
                throw new ParseException("unknown option " + given);
            }
            if (option.type == Type.FLAG) {
                if (value != null) {
                    throw new ParseException("option " + option + " takes no value");
                }
                addValue(option, Boolean.TRUE);
                continue;
            }
            if (value == null) {
                if (i + 1 >= args.length) {
                    throw new ParseException("missing value for " + option);
                }
                value = args[++i];
            }
            addValue(option, convert(option, value));
        }
    }

    private Object convert(CliOption option, String value) throws ParseException {
        try {
            switch (option.type) {
            case INT:
                return Integer.valueOf(value);
            case LONG:
                return Long.valueOf(value);
            default:
                return value;
            }
        } catch (NumberFormatException e) {
            throw new ParseException("invalid value for " + option + ": " + value);
        }
    }

    private void addValue(CliOption option, Object value) {
        values.computeIfAbsent(option, o -> new ArrayList<>()).add(value);
    }

    /**
     * The last value given, or null when the option is absent; a flag that is present gives
     * Boolean.TRUE.
     */
    public Object getValue(CliOption option) {
        return getValue(option, null);
    }

    public Object getValue(CliOption option, Object defaultValue) {
        List<Object> list = values.get(option);
        return list == null ? defaultValue : list.get(list.size() - 1);
    }

    /**
     * Every value given, in order; empty when the option is absent.
     */
    public List<Object> getValues(CliOption option) {
        List<Object> list = values.get(option);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public String[] getArguments() {
        return arguments.toArray(new String[0]);
    }
}
