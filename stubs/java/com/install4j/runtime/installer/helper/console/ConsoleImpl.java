// Stand-in for the outside installer runtime's text console, written from its callers in src/.
package com.install4j.runtime.installer.helper.console;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A console on System.in and System.out. Questions and prompts go to stdout, errors to stderr.
 * An empty answer takes the default, an invalid one is reported and asked again, and the end of
 * input throws UserCanceledException. Each answer is read from System.in up to its line end and no
 * further, so that input after it stays for later readers (such as a command list on stdin); piped
 * input is consumed line by line.
 */
public class ConsoleImpl {
    private static final ConsoleImpl instance = new ConsoleImpl();

    public static ConsoleImpl getInstance() {
        return instance;
    }

    public void print(String message) {
        System.out.print(message);
        System.out.flush();
    }

    public void println() {
        System.out.println();
    }

    public void println(String message) {
        System.out.println(message);
    }

    public void println(String message, MessageStatus status) {
        if (status == MessageStatus.ERROR) {
            showFailure(message);
        } else {
            println(message);
        }
    }

    public void showFailure(String message) {
        System.out.flush();
        System.err.println(message);
        System.err.flush();
    }

    /**
     * Prints the whole text; there is no paging.
     */
    public void more(String text) {
        println(text);
    }

    public void setStatusMessage(String message) {
        println(message);
    }

    public void setIndeterminateProgress(boolean indeterminate) {
        // nothing to show on a plain console
    }

    public boolean askYesNo(String question, boolean defaultValue) throws UserCanceledException {
        return askBoolean(question, defaultValue, new String[] {"y", "yes"}, new String[] {"n", "no"});
    }

    public boolean askProceedCancel(String question, boolean defaultValue) throws UserCanceledException {
        return askBoolean(question, defaultValue, new String[] {"p", "proceed", "y", "yes"}, new String[] {"c", "cancel", "n", "no"});
    }

    /**
     * The hint shows the first word of each list, the default in upper case, e.g. "[Y/n]".
     */
    private boolean askBoolean(String question, boolean defaultValue, String[] trueWords, String[] falseWords) throws UserCanceledException {
        String hint = defaultValue ? trueWords[0].toUpperCase(Locale.ROOT) + "/" + falseWords[0] : trueWords[0] + "/" + falseWords[0].toUpperCase(Locale.ROOT);
        while (true) {
            String answer = ask(question + " [" + hint + "] ").trim().toLowerCase(Locale.ROOT);
            if (answer.isEmpty()) {
                return defaultValue;
            }
            if (contains(trueWords, answer)) {
                return true;
            }
            if (contains(falseWords, answer)) {
                return false;
            }
            println("Please answer " + trueWords[0] + " or " + falseWords[0] + ".");
        }
    }

    public String askString(String question, String defaultValue) throws UserCanceledException {
        String answer = ask(question + defaultHint(defaultValue));
        return answer.isEmpty() ? orEmpty(defaultValue) : answer;
    }

    public String askFile(String question, String defaultValue) throws UserCanceledException {
        return askString(question, defaultValue);
    }

    /**
     * Reads without echo through System.console() when there is a terminal, else reads a line.
     */
    public String askPassword(String question, String defaultValue) throws UserCanceledException {
        Console terminal = System.console();
        if (terminal == null) {
            return askString(question, defaultValue);
        }
        print(question + defaultHint(defaultValue));
        char[] password = terminal.readPassword();
        if (password == null) {
            throw new UserCanceledException();
        }
        return password.length == 0 ? orEmpty(defaultValue) : new String(password);
    }

    public int askOption(String question, String[] options, String[] codes) throws UserCanceledException {
        return askOption(question, options, codes, 0, false, true);
    }

    /**
     * The answer is a 1-based number or an option's code. An empty answer takes defaultIndex;
     * with no default (-1) it gives -1 when allowNone is set and is asked again otherwise. The
     * last argument is not used.
     */
    public int askOption(String question, String[] options, String[] codes, int defaultIndex, boolean allowNone, boolean unused) throws UserCanceledException {
        printChoices(question, options, codes);
        String hint = defaultIndex >= 0 ? " [" + (defaultIndex + 1) + "]" : "";
        while (true) {
            String answer = ask("Choice" + hint + ": ").trim();
            if (answer.isEmpty()) {
                if (defaultIndex >= 0) {
                    return defaultIndex;
                }
                if (allowNone) {
                    return -1;
                }
                println("Please choose an option.");
                continue;
            }
            int index = findChoice(answer, options, codes);
            if (index >= 0) {
                return index;
            }
            println("Invalid choice: " + answer);
        }
    }

    /**
     * The answer lists numbers or codes separated by commas or spaces; an empty answer takes the
     * defaults, and an empty selection is accepted only when allowEmpty is set. The chosen
     * indices are returned in ascending order.
     */
    public int[] askMultipleSelection(String question, String[] options, String[] codes, int[] defaults, boolean allowEmpty) throws UserCanceledException {
        printChoices(question, options, codes);
        int[] defaultIndices = defaults != null ? defaults : new int[0];
        StringBuilder hint = new StringBuilder();
        for (int index : defaultIndices) {
            hint.append(hint.length() == 0 ? " [" : ",").append(index + 1);
        }
        if (hint.length() > 0) {
            hint.append("]");
        }
        while (true) {
            String answer = ask("Choices, separated by commas" + hint + ": ").trim();
            int[] selection = answer.isEmpty() ? defaultIndices.clone() : parseSelection(answer, options, codes);
            if (selection == null) {
                continue;
            }
            if (selection.length == 0 && !allowEmpty) {
                println("Please choose at least one option.");
                continue;
            }
            return selection;
        }
    }

    /**
     * Null when a part of the answer is not a valid choice, which is reported.
     */
    private int[] parseSelection(String answer, String[] options, String[] codes) {
        TreeSet<Integer> chosen = new TreeSet<>();
        for (String part : answer.split("[,\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            int index = findChoice(part, options, codes);
            if (index < 0) {
                println("Invalid choice: " + part);
                return null;
            }
            chosen.add(index);
        }
        return chosen.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * A number is tried first, then the codes, ignoring case; -1 when nothing matches.
     */
    private static int findChoice(String answer, String[] options, String[] codes) {
        try {
            int number = Integer.parseInt(answer);
            if (number >= 1 && number <= options.length) {
                return number - 1;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        if (codes != null) {
            for (int i = 0; i < codes.length && i < options.length; i++) {
                if (codes[i] != null && codes[i].equalsIgnoreCase(answer)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void printChoices(String question, String[] options, String[] codes) {
        if (question.endsWith("\n")) {
            print(question);
        } else {
            println(question);
        }
        for (int i = 0; i < options.length; i++) {
            String code = codes != null && i < codes.length && codes[i] != null ? " (" + codes[i] + ")" : "";
            println("[" + (i + 1) + "] " + options[i] + code);
        }
    }

    /**
     * Prints the prompt, flushes stdout and reads one line.
     */
    private String ask(String prompt) throws UserCanceledException {
        print(prompt.endsWith(" ") || prompt.endsWith("\n") ? prompt : prompt + " ");
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = System.in.read()) != -1 && b != '\n') {
                buf.write(b);
            }
            if (b == -1 && buf.size() == 0) {
                throw new UserCanceledException();
            }
            return buf.toString().replaceFirst("\r$", "");
        } catch (IOException e) {
            throw new UserCanceledException();
        }
    }

    private static String defaultHint(String defaultValue) {
        return defaultValue != null && !defaultValue.isEmpty() ? " [" + defaultValue + "]" : "";
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static boolean contains(String[] words, String answer) {
        for (String word : words) {
            if (word.equals(answer)) {
                return true;
            }
        }
        return false;
    }
}
