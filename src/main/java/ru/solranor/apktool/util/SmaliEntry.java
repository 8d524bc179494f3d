/*
 * Holds one navigator row's data: a kind code, a line, and texts that getTitle and getDetails join
 * into the row's two lines, with setJava switching the second line to the line number.
 */
package ru.solranor.apktool.util;

/**
 * One entry of the code editor's navigator: a class, field, method or const-string of a smali
 * file, or a field or method of its Java view, with its 1-based line.
 */
public class SmaliEntry {
    /**
     * Kind codes kept in kind; getTitle puts a colon between name and signature only for FIELD.
     */
    public static final int CLASS = 0, FIELD = 1, METHOD = 2, STRING = 3;

    private final int kind, line;
    private final String name, signature, owner;
    private boolean java;

    /** owner: the "L...;->" class prefix of a member, or the whole instruction of a const-string. */
    public SmaliEntry(int kind, int line, String name, String signature, String owner) {
        this.kind = kind;
        this.line = line;
        this.name = name;
        this.signature = signature;
        this.owner = owner;
    }

    public void setJava(boolean java) {
        this.java = java;
    }

    public int getKind() {
        return kind;
    }

    public int getLine() {
        return line;
    }

    /** The row's first line: the name with its signature (smali) or the Java declaration. */
    public String getTitle() {
        // A field "count" with signature "I" reads "count:I", a method "run" with "()V" reads
        // "run()V", and a null signature leaves the bare name.
        return signature == null ? name : name + (kind == FIELD ? ":" : "") + signature;
    }

    /** The row's second line: the class or instruction of a smali entry, the line of a Java one. */
    public String getDetails() {
        if (java) return String.valueOf(line);
        return owner == null ? "" : owner;
    }
}
