/*
 * Callbacks for receivers of chat lines and of system notices.
 */
package com.prilelin.chatnet;

public interface MessageListener {
	public void messageReceived(Message m);
	public void systemMessageReceived(Object info);
}
