/*
 * Serializable holder for one message id and a session key.
 */
package com.valdetec.texter.components.reliable.worker.params;

import java.io.Serializable;

public class MessageReadReliableDeliveryParameters implements Serializable {

	private static final long serialVersionUID = 6278L;

	public long messageID;
	public String sessionKey;

}
