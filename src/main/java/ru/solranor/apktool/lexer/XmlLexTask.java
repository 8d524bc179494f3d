/*
 * Lexes XML with four groups. For <a b="c"/> it gives "<a" and "/>" as keywords, b as a name
 * because = follows it, and "c" as a string.
 */
package ru.solranor.apktool.lexer;

import java.util.regex.Pattern;

import ru.solranor.apktool.service.LexService;

/**
 * Colours XML: comments, tag names, attribute names and attribute values.
 */
public class XmlLexTask extends LexTask {

    public XmlLexTask(LexService service) {
        super(Pattern.compile("(<!--[\\s\\S]*?-->)|(</?[\\w:.-]+|/?>|<\\?xml|\\?>)|([\\w:.-]+)(?=\\s*=)"
                        + "|(\"[^\"]*\"|'[^']*')"),
                COMMENT, KEYWORD, NAME, STRING);
    }
}
