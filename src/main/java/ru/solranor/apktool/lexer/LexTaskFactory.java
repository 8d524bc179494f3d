/*
 * Chooses a lexer from the extension of the lowercased file name, and passes the project to the
 * smali and XML lexers.
 */
package ru.solranor.apktool.lexer;

import com.g.a.b.m;

import java.util.Locale;

import ru.solranor.apktool.service.ProjectInfo;

/**
 * Picks the lexer of a file by its name: smali, Java, XML, or plain text for the others.
 */
public class LexTaskFactory {

    public static m create(String displayName, ProjectInfo project) {
        // A null name becomes "", which falls through to the plain lexer.
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.US);
        if (name.endsWith(".smali")) return new SmaliLexTask(project);
        if (name.endsWith(".java")) return new JavaLexTask();
        if (name.endsWith(".xml")) return new XmlLexTask(project);
        return new LexTask();
    }
}
