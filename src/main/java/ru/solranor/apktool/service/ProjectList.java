/*
 * Finds the project that owns a file by walking up its folders to the first one holding an apktool
 * marker file. It caches one ProjectInfo per folder, so repeated lookups share it.
 */
package ru.solranor.apktool.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The decoded projects met so far: a folder holding apktool.yml or apktool.json.
 */
public class ProjectList {
    private final Map<File, ProjectInfo> projects = new HashMap<File, ProjectInfo>();

    /** The project that holds the file, or null when it is in none. */
    public synchronized ProjectInfo find(File file) {
        // The walk starts at the parent, so a folder passed in is never its own project. For
        // example, /a/b/x.smali checks /a/b, then /a, then the root.
        for (File dir = file.getAbsoluteFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "apktool.yml").isFile() || new File(dir, "apktool.json").isFile()) {
                ProjectInfo project = projects.get(dir);
                if (project == null) projects.put(dir, project = new ProjectInfo(dir));
                return project;
            }
        }
        return null;
    }
}
