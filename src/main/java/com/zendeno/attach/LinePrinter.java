package com.zendeno.attach;

/**
 * Receives progress lines that are shown to the user.
 */
public interface LinePrinter {
    void printLine(String s);
}
