/*
 * An immutable row of the errors list; ErrorsAdapter indents it by its level.
 */
package ru.solranor.apktool.fragment.errors;

/**
 * A node of the errors tree: a task (level 0) or one of its error messages (level 1).
 */
public class ErrorsItem {
    public final String text;
    public final int level;

    public ErrorsItem(String text, int level) {
        this.text = text;
        this.level = level;
    }
}
