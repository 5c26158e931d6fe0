/*
 * Serializable holder for a session key and a list of message ids to delete.
 */
package com.valdetec.texter.components.reliable.worker.params;

import java.io.Serializable;
import java.util.List;

public class MessageDeleteReliableDeliveryParameters implements Serializable {

	private static final long serialVersionUID = 42L;

	public String sessionKey;
	public List<Long> messageIDsToDelete;

}
