/*
 * Adapts the application-services hooks to a text console. Window-related hooks return empty or
 * negative answers, messages are printed through the shared console instance, and option choices
 * are asked as console prompts over an enum's constants. Error messages end the process with exit
 * code 1 right after printing, so showMessage does not return for them.
 */
package com.zendeno.cli;

import com.ejt.framework.CommonApplicationServices;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class CliApplicationServices extends CommonApplicationServices {
    public static final String PREFERENCE_PATH = "com/zendeno";

    @Override
    public List<? extends Image> getWindowImageIcons() {
        return null;
    }

    @Override
    public boolean isFrameworkWindow(Window window) {
        return false;
    }

    @Override
    public void beforeAlertOn(Window window) {
        // do nothing
    }

    @Override
    public String getApplicationName() {
        return "ZendeNo";
    }

    @Override
    public boolean confirmOverwrite(Window window, File file) {
        // Always declines, so any overwrite confirmation asked through these services is answered
        // no without a prompt.
        return false;
    }

    @Override
    public boolean isLocalized() {
        return true;
    }

    @Override
    public String getPreferenceRootPath() {
        return PREFERENCE_PATH;
    }

    @Override
    public void showMessage(Component parentComponent, String title, String message, int messageType) {
        // A null message falls back to the title, so a call that passes only a title still prints
        // something.
        String actualMessage = message != null ? message : title;
        if (messageType == JOptionPane.ERROR_MESSAGE) {
            ConsoleImpl.getInstance().println(actualMessage, MessageStatus.ERROR);
            // Error text is printed as given and the process exits at once; other message types
            // have the raw prefix stripped before printing.
            System.exit(1);
        } else {
            ConsoleImpl.getInstance().println(stripRawPrefix(actualMessage));
        }
    }

    @Override
    public <E extends Enum<E>> E selectOption(Component parentComponent, String title, String questionText, E defaultValue, E maybeNull, int answerOnNull) {
        // defaultValue must be non-null because its declaring enum supplies the choices, in
        // declaration order.
        E[] enumConstants = defaultValue.getDeclaringClass().getEnumConstants();
        String[] strings = new String[enumConstants.length];
        for (int i = 0; i < enumConstants.length; i++) {
            strings[i] = enumConstants[i].toString();
        }
        try {
            int option = ConsoleImpl.getInstance().askOption(questionText, strings, null);
            // Index i maps to the i-th constant, so 1 selects the second one; a negative index and
            // a cancellation both yield maybeNull.
            if (option >= 0) {
                return enumConstants[option];
            } else {
                return maybeNull;
            }
        } catch (UserCanceledException e) {
            return maybeNull;
        }
    }

    private static String stripRawPrefix(String message) {
        // Removes one leading "(?raw)" marker, so "(?raw)Done" becomes "Done"; null and unmarked
        // text pass through unchanged.
        if (message != null && message.startsWith("(?raw)")) {
            message = message.substring("(?raw)".length());
        }
        return message;
    }
}
