package com.on.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Stands in for the chat side of the app's own server: creates each account's chat login on the
 * XMPP server (in-band registration) and injects chat events as the user they come from, as the
 * app's server did: new messages (a chat message with the body) and read receipts
 * (&lt;read_receipt xmlns="http://on.com/xmpp/read_receipt" thread="readerId"/&gt;). JIDs are
 * &lt;userId&gt;@msg.sampleapp.example; the address connected to is system property on.chat.host
 * (default 127.0.0.1), port 5222. Sessions opened here send no presence, so they never receive
 * what is meant for the app's own sessions. Events go out in order on one thread.
 */
final class ChatRelay {

	static final String DOMAIN = "msg.sampleapp.example";
	static final int CREATED = 0, TAKEN = 1, UNAVAILABLE = 2;

	private final String host = System.getProperty("on.chat.host", "127.0.0.1");
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "chat-relay");
		t.setDaemon(true);
		return t;
	});
	/** Logged-in sessions by user id, used only on the worker thread. */
	private final Map<Integer, XMPPConnection> sessions = new HashMap<>();

	static String jid(int userId) {
		return userId + "@" + DOMAIN;
	}

	private XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(host, ChatServer.PORT, DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setCompressionEnabled(false);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		return c;
	}

	/** Registers the chat login; runs on the caller's thread. */
	int createAccount(String username, String password) {
		XMPPConnection c = null;
		try {
			c = connect();
			new AccountManager(c).createAccount(username, password);
			return CREATED;
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && e.getXMPPError().getCode() == 409) {
				return TAKEN;
			}
			System.err.println("chat relay: no chat account for " + username + ": " + e);
			return UNAVAILABLE;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	void deleteAccount(final int userId, final String password) {
		worker.execute(() -> {
			try {
				XMPPConnection c = session(userId, password);
				sessions.remove(userId);
				new AccountManager(c).deleteAccount();
				c.disconnect();
			} catch (Exception e) {
				System.err.println("chat relay: could not delete chat account " + userId + ": " + e);
			}
		});
	}

	/** Sends a chat message with this body from one user to another. */
	void message(int fromId, String fromPassword, int toId, String body) {
		Message m = new Message(jid(toId), Message.Type.chat);
		m.setBody(body);
		send(fromId, fromPassword, m);
	}

	/** Tells the partner that the reader has read the messages of their thread. */
	void readReceipt(final int readerId, String readerPassword, int partnerId) {
		Message m = new Message(jid(partnerId), Message.Type.chat);
		m.addExtension(new PacketExtension() {
			public String getElementName() {
				return "read_receipt";
			}

			public String getNamespace() {
				return "http://on.com/xmpp/read_receipt";
			}

			public String toXML() {
				return "<read_receipt xmlns=\"" + getNamespace() + "\" thread=\"" + readerId + "\" />";
			}
		});
		send(readerId, readerPassword, m);
	}

	private void send(final int fromId, final String password, final Message m) {
		worker.execute(() -> {
			for (int attempt = 0; attempt < 2; attempt++) {
				try {
					session(fromId, password).sendPacket(m);
					return;
				} catch (Exception e) {
					XMPPConnection stale = sessions.remove(fromId);
					if (stale != null) {
						stale.disconnect();
					}
					if (attempt == 1) {
						System.err.println("chat relay: could not deliver from " + fromId + ": " + e);
					}
				}
			}
		});
	}

	private XMPPConnection session(int userId, String password) throws XMPPException {
		XMPPConnection c = sessions.get(userId);
		if (c == null || !c.isConnected() || !c.isAuthenticated()) {
			c = connect();
			c.login("" + userId, password, "relay");
			sessions.put(userId, c);
		}
		return c;
	}

	void close() {
		if (worker.isShutdown()) {
			return;
		}
		worker.execute(() -> {
			for (XMPPConnection c : sessions.values()) {
				c.disconnect();
			}
			sessions.clear();
		});
		worker.shutdown();
	}
}
