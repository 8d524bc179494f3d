/*
 * Turns text into a list of tokens by scanning it with one pattern; each token is an int triple of
 * start, end and kind. The kind comes from the first group that matched, and subclasses supply the
 * pattern and one kind per group.
 */
package ru.solranor.apktool.lexer;

import com.g.a.b.m;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lexer driven by one regular expression: where group i of a match took part, the group is a
 * token of the i-th kind. Without a pattern (plain text) nothing is coloured.
 */
public class LexTask extends m {
    private final Pattern pattern;
    private final int[] kinds;

    public LexTask() {
        this(null);
    }

    protected LexTask(Pattern pattern, int... kinds) {
        this.pattern = pattern;
        this.kinds = kinds;
    }

    @Override
    public List<int[]> tokenize(CharSequence text) {
        List<int[]> tokens = new ArrayList<int[]>();
        if (pattern == null) return tokens;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Groups are checked in order and only the first one that took part yields a token.
            // Scanning resumes after each match, so text inside a comment is never tokenised
            // again.
            for (int group = 1; group <= kinds.length; group++) {
                if (matcher.start(group) >= 0) {
                    tokens.add(new int[]{matcher.start(group), matcher.end(group), kinds[group - 1]});
                    break;
                }
            }
        }
        return tokens;
    }
}
