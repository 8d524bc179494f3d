package ru.solranor.apktool.util;

import android.text.method.LinkMovementMethod;

/**
 * Lets the links in a dialog's message be tapped.
 */
public class TextMovementMethod extends LinkMovementMethod {
}
