package com.tortetor.jcnlib;

/**
 * Kinds of chat message.
 *
 */
public enum ChatType {

    PUBLIC,
    PRIVATE,
    FREQUENCY,
    CHAT,
    /**
     * Arena or server message, or a command's answer.
     */
    ARENA,
    MODERATOR,
    SYSOP
}
