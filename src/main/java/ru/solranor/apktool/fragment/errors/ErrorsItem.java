package ru.solranor.apktool.fragment.errors;

/**
 * A node of the errors tree: a file (level 0) or one message about it (level 1).
 */
public class ErrorsItem {
    public final String text;
    public final int level;

    public ErrorsItem(String text, int level) {
        this.text = text;
        this.level = level;
    }
}
