// Stand-in for the outside framework's text wrapper, written from its callers in src/.
package com.ejt.framework.commandline;

public class TextWrapper {
    /**
     * Word-wraps text so that each line, indent included, is at most width characters; a word
     * too long for that stands alone on its line. Runs of white space become one space, and a
     * text without words gives "".
     */
    public static String wrap(String text, int width, String indent) {
        StringBuilder result = new StringBuilder();
        StringBuilder line = null;
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (line != null && line.length() + 1 + word.length() <= width) {
                line.append(' ').append(word);
            } else {
                if (line != null) {
                    result.append(line).append('\n');
                }
                line = new StringBuilder(indent).append(word);
            }
        }
        if (line != null) {
            result.append(line);
        }
        return result.toString();
    }
}
