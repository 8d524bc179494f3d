package ru.solranor.apktool.view;

import android.app.Activity;

/**
 * The object the help and FAQ pages reach as window.apktool.
 */
public class JsBridge {

    public JsBridge(Activity activity) {
    }
}
