/*
 * ErrorsFragment puts itself in this static slot when it creates its view.
 */
package ru.solranor.apktool.fragment.editor;

import ru.solranor.apktool.fragment.ErrorsFragment;

/**
 * Holds the files fragment whose list the tasks refresh when they changed files.
 */
public class FragmentHolder {
    public static ErrorsFragment filesFragment;
}
