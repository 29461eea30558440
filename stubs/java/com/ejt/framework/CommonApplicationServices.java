// Stand-in for the outside framework's application services, written from its callers in src/.
package com.ejt.framework;

import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.List;

public abstract class CommonApplicationServices {
    private static CommonApplicationServices instance;

    public static void setInstance(CommonApplicationServices services) {
        instance = services;
    }

    public static CommonApplicationServices getInstance() {
        return instance;
    }

    public abstract List<? extends Image> getWindowImageIcons();

    public abstract boolean isFrameworkWindow(Window window);

    public abstract void beforeAlertOn(Window window);

    public abstract String getApplicationName();

    public abstract boolean confirmOverwrite(Window window, File file);

    public abstract boolean isLocalized();

    public abstract String getPreferenceRootPath();

    public abstract void showMessage(Component parentComponent, String title, String message, int messageType);

    public abstract <E extends Enum<E>> E selectOption(Component parentComponent, String title, String questionText, E defaultValue, E maybeNull, int answerOnNull);
}
