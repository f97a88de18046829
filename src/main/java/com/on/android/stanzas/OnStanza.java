/*
 * Smack packet extension that carries a map of string attributes and writes it out as one
 * self-closing "on" element in the "on:error" namespace.
 */
package com.on.android.stanzas;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

public class OnStanza implements PacketExtension {

	public static final String ELEMENT = "on";
	public static final String NAMESPACE = "on:error";

	public Map<String, String> attributes = new HashMap<String, String>();

	public OnStanza(Map<String, String> attributes) {
		this.attributes = attributes;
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
		// Each entry becomes key="value" in the map's iteration order, so {code=5} gives <on
		// xmlns="on:error" code="5" />.
		for (Map.Entry<String, String> e: attributes.entrySet()) {
			xml += e.getKey() + "=\"" + e.getValue() + "\" ";
		}
		return xml + "/>";
	}
}
