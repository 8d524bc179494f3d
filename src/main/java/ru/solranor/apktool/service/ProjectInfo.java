/*
 * Keeps the root folder of one project; ProjectList creates one per folder and reuses it.
 */
package ru.solranor.apktool.service;

import java.io.File;

/**
 * A decoded project folder (or a lone file outside any project), as the editor's lexers get it.
 */
public class ProjectInfo implements LexService {
    private final File root;

    public ProjectInfo(File root) {
        this.root = root;
    }
}
