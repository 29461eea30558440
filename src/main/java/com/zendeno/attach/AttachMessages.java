package com.zendeno.attach;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the command line tools, from com/zendeno/attach/messages.properties. Messages looked up
 * without a default are MessageFormat patterns. Usage texts come with a default in the code and
 * are templates with {n} or {n,comment:...} placeholders, which are not fed to MessageFormat.
 */
public class AttachMessages {
    /**
     * Loaded once. It is null when the bundle is missing, and then every lookup returns null.
     */
    private static final ResourceBundle bundle = loadBundle();

    private AttachMessages() {
    }

    /**
     * Integral arguments are passed as their String.valueOf, so a pid such as 123456 prints
     * without digit grouping. A key that the bundle lacks is returned as it is.
     */
    public static String getMessage(String key, Object... args) {
        String text = lookup(key);
        if (text == null) {
            return key;
        }
        // The caller's array is cloned, so replacing integral arguments with strings leaves it
        // untouched.
        Object[] formatArgs = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < formatArgs.length; i++) {
            Object arg = formatArgs[i];
            // Other Number types, BigInteger included, still go through MessageFormat's locale
            // number format.
            if (arg instanceof Integer || arg instanceof Long || arg instanceof Short || arg instanceof Byte) {
                formatArgs[i] = String.valueOf(arg);
            }
        }
        // The bundle text follows MessageFormat rules, so a literal single quote in it must be
        // written ''.
        return new MessageFormat(text).format(formatArgs);
    }

    /**
     * Same as getMessage.
     */
    public static String message(String key, Object... args) {
        return getMessage(key, args);
    }

    /**
     * The text is returned without any formatting.
     */
    public static String getText(String key, String defaultText) {
        String text = lookup(key);
        return text == null ? defaultText : text;
    }

    public static String usage(String key, String defaultText) {
        return getTemplate(key, defaultText).format();
    }

    public static Template getTemplate(String key, String defaultText) {
        return new Template(getText(key, defaultText));
    }

    /**
     * Same as getTemplate; the caller fills the placeholders with format or withExample.
     */
    public static Template usageWithExample(String key, String defaultText) {
        return getTemplate(key, defaultText);
    }

    private static String lookup(String key) {
        // containsKey comes first because getString throws MissingResourceException for an absent
        // key.
        if (bundle != null && key != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return null;
    }

    /**
     * A missing bundle leaves every lookup to its default, so the tools still run.
     */
    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle("com.zendeno.attach.messages");
        }
        catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * A text where '' prints as ' and {n} or {n,comment:...} is replaced by argument n. A
     * placeholder without a matching argument, and any other brace or quote, is printed as
     * written.
     */
    public static class Template {
        private final String text;

        Template(String text) {
            this.text = text;
        }

        public String format(Object... args) {
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder buf = new StringBuilder(text.length());
            int i = 0;
            while (i < text.length()) {
                char ch = text.charAt(i);
                // Only a doubled quote is special. A single ' is copied as it is, unlike in
                // MessageFormat.
                if (ch == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                    buf.append('\'');
                    i += 2;
                }
                else if (ch == '{') {
                    int end = placeholderEnd(i);
                    if (end < 0) {
                        buf.append(ch);
                        i++;
                    }
                    else {
                        // placeholderEnd accepted at most nine digits, so the index always fits in
                        // an int.
                        int index = placeholderIndex(i);
                        // A null argument prints as null.
                        if (index < values.length) {
                            buf.append(values[index]);
                        }
                        else {
                            // Example: with one argument, {3} and {3,comment:x} are copied
                            // unchanged.
                            buf.append(text, i, end + 1);
                        }
                        i = end + 1;
                    }
                }
                else {
                    buf.append(ch);
                    i++;
                }
            }
            return buf.toString();
        }

        /**
         * The controller usage: the URL of the API documentation is argument 0 and the command
         * example argument 1.
         */
        public String withExample(String url, String example) {
            return format(url, example);
        }

        /**
         * The position of the closing brace when a placeholder starts at start: digits, then
         * either } or ,comment: up to the next }. -1 otherwise.
         */
        private int placeholderEnd(int start) {
            int i = start + 1;
            while (i < text.length() && isDigit(text.charAt(i))) {
                i++;
            }
            // There are no digits, more than nine digits, or the text ends right after the digits,
            // so this is not a placeholder.
            if (i == start + 1 || i - start > 10 || i >= text.length()) {
                return -1;
            }
            if (text.charAt(i) == '}') {
                return i;
            }
            // Example: "{1,comment:the command}" ends at its closing brace. The comment may hold
            // anything but }.
            if (text.startsWith(",comment:", i)) {
                // With no closing brace, indexOf gives -1, and the { is printed as written.
                return text.indexOf('}', i);
            }
            return -1;
        }

        private int placeholderIndex(int start) {
            int i = start + 1;
            // Called only after placeholderEnd found a brace, so this scan stops before the end of
            // the text.
            while (isDigit(text.charAt(i))) {
                i++;
            }
            return Integer.parseInt(text.substring(start + 1, i));
        }

        private static boolean isDigit(char ch) {
            return ch >= '0' && ch <= '9';
        }
    }
}
