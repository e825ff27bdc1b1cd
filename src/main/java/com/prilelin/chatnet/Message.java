/*
 * Read-only pair of a chat type and its text, passed to MessageListener.messageReceived.
 */
package com.prilelin.chatnet;

import com.tortetor.jcnlib.ChatType;

public class Message {
	private int id;
	private ChatType ct; /* Type of message */
	private String message; /* Text of the message */

	public Message(ChatType chatType, String message) {
		this.ct = chatType;
		this.message = message;
	}

	public ChatType getChatType() {
		return ct;
	}

	public String getMessage() {
		return message;
	}
}
