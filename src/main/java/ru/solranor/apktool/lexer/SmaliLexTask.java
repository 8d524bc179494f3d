/*
 * Lexes smali with one multiline pattern and remembers the last text it was given, so the
 * translation calls can later read that text and its class descriptor.
 */
package ru.solranor.apktool.lexer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.service.LexService;

/**
 * Colours smali: comments, strings, directives, types, labels, registers, numbers and the
 * instruction that starts a line. It also hands the text it lexes to the Java translation.
 */
public class SmaliLexTask extends LexTask {
    private static final Pattern CLASS = Pattern.compile("^\\.class.*?(L[^\\s;]+;)", Pattern.MULTILINE);
    /**
     * volatile, so a thread other than the one that lexed still sees the latest text.
     */
    private volatile CharSequence text = "";

    public SmaliLexTask(LexService service) {
        // Labels such as ":cond_0" and registers such as "v0" or "p1" both map to NAME. The last
        // group takes the first word after a line's indentation, such as "invoke-virtual/range",
        // as an instruction keyword.
        super(Pattern.compile("(#.*)|(\"(?:[^\"\\\\\\n]|\\\\.)*\")|(\\.[a-z][\\w-]*)|(\\[*L[^\\s;(]+;)"
                        + "|(:\\w+)|\\b([vp]\\d+)\\b|(-?0x[0-9a-fA-F]+[LtsS]?|-?\\b\\d+\\b)"
                        + "|^[ \\t]+([a-z][a-z0-9-]*(?:/[a-z0-9-]+)?)", Pattern.MULTILINE),
                COMMENT, STRING, KEYWORD, TYPE, NAME, NAME, NUMBER, KEYWORD);
    }

    @Override
    public java.util.List<int[]> tokenize(CharSequence text) {
        this.text = text;
        return super.tokenize(text);
    }

    /** The smali text last lexed. */
    public String getTranslationInput() {
        return text.toString();
    }

    /** The descriptor of the class the text defines (e.g. "Lcom/example/Main;"), null without a .class line. */
    public String getTranslationExtras() {
        Matcher matcher = CLASS.matcher(text.toString());
        return matcher.find() ? matcher.group(1) : null;
    }
}
