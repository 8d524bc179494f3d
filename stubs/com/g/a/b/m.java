package com.g.a.b;

import java.util.List;

/**
 * Stand-in for the text editor core's lexer base type: splits a text into the tokens that the
 * editor colours. Own code written from its callers (the lexers of ru.solranor.apktool.lexer).
 */
public abstract class m {
    /** Token kinds, each drawn in its own colour. */
    public static final int NORMAL = 0, KEYWORD = 1, NAME = 2, STRING = 3, COMMENT = 4, NUMBER = 5, TYPE = 6;

    /** The tokens of the text as {start, end, kind}, in text order. */
    public abstract List<int[]> tokenize(CharSequence text);
}
