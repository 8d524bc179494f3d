package ru.solranor.apktool.util;

import android.text.method.LinkMovementMethod;

/**
 * Movement method of a dialog's HTML message: its links open on a tap.
 */
public class TextMovementMethod extends LinkMovementMethod {
}
