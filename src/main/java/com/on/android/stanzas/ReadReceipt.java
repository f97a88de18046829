/*
 * Smack packet extension for a read receipt. It holds string attributes, reads the other user's id
 * from the "thread" attribute, and serializes itself as one self-closing read_receipt element with
 * its namespace and attributes.
 */
package com.on.android.stanzas;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

public class ReadReceipt implements PacketExtension {

	public static final String ELEMENT = "read_receipt";
	public static final String NAMESPACE = "http://on.com/xmpp/read_receipt";

	public Map<String, String> attributes = new HashMap<>();

	public ReadReceipt(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * The id of the other user
	 */
	public int getOtherUserId() {
		// Stays 0 when "thread" is absent or not an integer, because Integer.parseInt throws for
		// null and for non-numeric text; "42" gives 42.
		int otherUserId = 0;
		try {
			otherUserId = Integer.parseInt(attributes.get("thread"));
		} catch (Exception ex) {
			// Invalid data
		}
		return otherUserId;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		String xml = "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" ";
		for (Map.Entry<String, String> e: attributes.entrySet()) {
			xml += e.getKey() + "=\"" + e.getValue() + "\" ";
		}
		return xml + "/>";
	}
}
