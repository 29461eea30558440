package com.zendeno.cli;

/**
 * An option of a command line tool as it is listed by {@link CommandLineApp#printHelp}.
 */
public interface CommandLineOption {
    String getName();

    String getArgumentName();

    String getDescription();

    boolean isHidden();
}
