/*
 * Builds the Java lexer from one pattern whose five groups map, in order, to comment, string,
 * keyword, number and type tokens.
 */
package ru.solranor.apktool.lexer;

import java.util.regex.Pattern;

/**
 * Colours Java: comments, string and char literals, keywords, numbers and type names.
 */
public class JavaLexTask extends LexTask {

    public JavaLexTask() {
        super(Pattern.compile("(//.*|/\\*[\\s\\S]*?\\*/)|(\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*')"
                        + "|\\b(abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do"
                        + "|double|else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof"
                        + "|int|interface|long|native|new|package|private|protected|public|return|short|static"
                        + "|strictfp|super|switch|synchronized|this|throw|throws|transient|try|void|volatile|while"
                        + "|true|false|null)\\b|\\b(0x[0-9a-fA-F]+[lL]?|\\d+(?:\\.\\d+)?[fFdDlL]?)\\b|\\b([A-Z]\\w*)\\b"),
                COMMENT, STRING, KEYWORD, NUMBER, TYPE);
    }
}
