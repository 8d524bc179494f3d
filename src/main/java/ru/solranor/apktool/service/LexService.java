package ru.solranor.apktool.service;

/**
 * What a lexer is given about the files it colours (a project, or nothing).
 */
public interface LexService {
}
