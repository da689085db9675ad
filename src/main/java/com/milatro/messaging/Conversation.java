package com.milatro.messaging;

/**
 * A conversation as one user holds it, with its preview (the type and text of its last message)
 * and its pinned message.
 */
public final class Conversation {
    public String id;
    /** The user the stored row belongs to. */
    public String clientId;
    /** The pinned message id, "" when none. */
    public String pinnedMessageId;
    /** The last message's type. */
    public Message.Type lastMessageType;
    /** The last message's text. */
    public String lastMessageText;
}
