package com.tortetor.jcnlib;

/**
 * Message types from the Continuum Server.
 *
 */
public enum MessageType {

    /**
     * Not a mapped message type
     */
    UNKNOWN,
    /**
     * Player entering arena.
     */
    ENTERING,
    /**
     * Player came in arena.
     */
    INARENA,
    /**
     * Player killed by player.
     */
    KILL,
    /**
     * Player leaving the arena.
     */
    LEAVING,
    /**
     * Login attempt failed.
     */
    LOGINBAD,
    /**
     * Login accepted.
     */
    LOGINOK,
    /**
     * Email, private, or public message received.
     */
    MSG,
    /**
     * Arena player added.
     */
    PLAYER,
    /**
     * Ship or frequency change.
     */
    SHIPFREQCHANGE,
    /**
     * Frequency change.
     */
    CHANGEFREQ,
    /**
     * Ready to enter arena.
     */
    GO,
    /**
     * Message sent.
     */
    SEND,
    /**
     * No operation.
     */
    NOOP;

    /**
     * Translates and returns the message type according to the Enum.
     *
     * @param message_type a message type.
     * @return an Enum type representing the type (UNKNOWN if no match).
     */
    public static MessageType translate(String message_type) {
        MessageType type;

        try {
            // Matching is exact and case-sensitive, so "msg" gives UNKNOWN. A null name throws
            // NullPointerException, which this catch does not handle.
            type = Enum.valueOf(MessageType.class, message_type);
        } catch (IllegalArgumentException e) {
            // Any name that is not a constant falls back to UNKNOWN instead of failing.
            type = MessageType.UNKNOWN;
        }

        return type;
    }
}
