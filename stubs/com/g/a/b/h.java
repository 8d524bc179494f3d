package com.g.a.b;

import android.text.SpannableStringBuilder;

/**
 * Stand-in for the text editor core's document (its DocumentProvider): the editable text that a
 * ru.solranor.apktool.view.Editor shows and changes. Own code written from its callers.
 */
public class h extends SpannableStringBuilder {

    /** Sets the whole text. */
    public void a(CharSequence text) {
        replace(0, length(), text);
    }
}
