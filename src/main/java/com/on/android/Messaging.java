package com.on.android;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.on.android.stanzas.OnStanza;
import com.on.android.stanzas.ReadReceipt;
import com.on.api.API;
import com.on.api.result.AccountStatusResult;
import com.on.model.ChatCredentials;
import com.on.model.User;
import com.on.utils.Event;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat (XMPP) connection. Text and photos are sent through the API; this connection only
 * carries the live events: incoming messages, typing states and read receipts. A chat user's JID is
 * "<userId>@" + Conf.MESSAGING_HOST, so the node of a sender's JID is that user's id. Every network
 * call runs on one background thread; every event is posted on App.bus from the main thread.
 */
public class Messaging {

	/**
	 * A typing notice turns into "paused" after this long without another keystroke.
	 */
	private static final long PAUSED_AFTER_MS = 5000;

	private static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

	/**
	 * The initial capacity matches the 16000-character trim limit in l().
	 */
	public static StringBuilder debugLogBuilder = new StringBuilder(16000);

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "Messaging");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static volatile ChatCredentials credentials;
	private static volatile XMPPConnection connection;
	/**
	 * The credentials the connection logged in with; null once it is to be closed.
	 */
	private static volatile ChatCredentials connectedWith;
	private static boolean connecting = false;

	private static final AtomicInteger unreadMessages = new AtomicInteger();

	/**
	 * Senders already looked up, so later messages from them are posted in the order they came.
	 * Only touched on the main thread.
	 */
	private static final SparseArray<User> senders = new SparseArray<User>();

	// Only touched on the worker thread.
	private static int typingTo = 0;
	private static ScheduledFuture<?> pausedTask;

	public static class IncomingMessage {
		public User user;
		public String text;
		public boolean isError;

		public IncomingMessage(String text, boolean isError) {
			this.text = text;
			this.isError = isError;
		}
	}

	static {
		// No file-transfer proxy: it would listen on a fixed local port.
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		ProviderManager.getInstance().addExtensionProvider(ReadReceipt.ELEMENT, ReadReceipt.NAMESPACE, new AttributesProvider());
		ProviderManager.getInstance().addExtensionProvider(OnStanza.ELEMENT, OnStanza.NAMESPACE, new AttributesProvider());
	}

	/**
	 * Reads our self-closing stanza extensions into their attribute maps.
	 */
	private static class AttributesProvider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String element = parser.getName();
			Map<String, String> attributes = new HashMap<String, String>();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			// Skips any content, up to the element's own end tag.
			int depth = parser.getDepth();
			int type = parser.getEventType();
			while (!(type == XmlPullParser.END_TAG && parser.getDepth() == depth) && type != XmlPullParser.END_DOCUMENT) {
				type = parser.next();
			}
			return ReadReceipt.ELEMENT.equals(element) ? new ReadReceipt(attributes) : new OnStanza(attributes);
		}
	}

	private static final PacketListener listener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			final int userId = getUserId(message.getFrom());
			// Bounced stanzas and stanzas that are not from a user are dropped.
			if (message.getType() == Message.Type.error || userId <= 0) {
				return;
			}

			PacketExtension receipt = message.getExtension(ReadReceipt.ELEMENT, ReadReceipt.NAMESPACE);
			if (receipt instanceof ReadReceipt) {
				l("ReadReceipt from " + userId);
				post(receipt);
			}

			ChatState state = null;
			PacketExtension stateExtension = message.getExtension(CHAT_STATES_NAMESPACE);
			if (stateExtension != null) {
				try {
					state = ChatState.valueOf(stateExtension.getElementName());
				} catch (Exception e) {
					// Not a chat state
				}
			}
			// A message that arrives ends the sender's typing.
			if (state == null && message.getBody() != null) {
				state = ChatState.active;
			}
			if (state != null) {
				post(new Event.ChatStateChangedEvent(userId, state));
			}

			if (message.getBody() != null) {
				final IncomingMessage incoming = new IncomingMessage(message.getBody(),
						message.getExtension(OnStanza.ELEMENT, OnStanza.NAMESPACE) != null);
				if (!incoming.isError) {
					unreadMessages.incrementAndGet();
				}
				l("IncomingMessage from " + userId + ", error: " + incoming.isError);
				runOnMain(new Runnable() {
					@Override
					public void run() {
						postWithSender(userId, incoming);
					}
				});
			}
		}
	};

	public static void setCredentials(ChatCredentials newCredentials) {
		ChatCredentials old = credentials;
		credentials = newCredentials;
		// Another account (or none) drops the connection of the old one.
		if (old != null && !sameLogin(old, newCredentials)) {
			disconnect();
		}
	}

	public static void setCredentials(String username, String password) {
		setCredentials(username != null && password != null ? new ChatCredentials(username, password) : null);
	}

	/**
	 * Logs in with the stored credentials unless already connected or connecting; called on every
	 * resume, so a dropped connection is made again.
	 */
	public static void connect() {
		final ChatCredentials login = credentials;
		if (login == null || login.username == null || login.password == null) {
			return;
		}
		synchronized (Messaging.class) {
			if (connecting || isConnected()) {
				return;
			}
			connecting = true;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				XMPPConnection conn = null;
				try {
					closeConnection();
					String host = System.getProperty("on.chat.host", Conf.MESSAGING_HOST);
					ConnectionConfiguration config = new ConnectionConfiguration(host, Conf.MESSAGING_PORT, Conf.MESSAGING_HOST);
					config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
					config.setReconnectionAllowed(false);
					config.setRosterLoadedAtLogin(false);
					config.setDebuggerEnabled(Conf.DEBUG_XMPP);

					conn = new XMPPConnection(config);
					conn.connect();
					conn.addPacketListener(listener, new PacketTypeFilter(Message.class));
					conn.login(login.username, login.password, "android");
					connection = conn;
					connectedWith = login;
					l("connected as " + conn.getUser());

					// The credentials may have changed while logging in.
					if (!sameLogin(login, credentials)) {
						closeConnection();
					}
				} catch (Exception e) {
					l("connect failed: " + e);
					if (conn != null && conn != connection) {
						conn.disconnect();
					}
				} finally {
					synchronized (Messaging.class) {
						connecting = false;
					}
				}
			}
		});
	}

	public static void disconnect() {
		connectedWith = null;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				closeConnection();
			}
		});
	}

	public static boolean isConnected() {
		XMPPConnection conn = connection;
		// A connection of other credentials than the current ones does not count.
		return conn != null && conn.isConnected() && conn.isAuthenticated() && sameLogin(connectedWith, credentials);
	}

	public static void clearUnreadMessages() {
		unreadMessages.set(0);
	}

	public static int getNumUnreadMessages() {
		return unreadMessages.get();
	}

	/**
	 * The message filters changed: the server's count of unread messages replaces ours, and the
	 * unread badges are redrawn.
	 */
	public static void accountInfoChanged() {
		App.api.getAccountStatus(new API.APICallback<AccountStatusResult>() {
			@Override
			public void gotAPI(AccountStatusResult apiResult) {
				unreadMessages.set(apiResult.unread_messages);
				App.bus.post(new Event.RefreshInbox());
			}

			@Override
			public void requestFailed() {
			}
		});
	}

	/**
	 * Tells the other user that we are typing to them; "paused" follows once the typing stops.
	 */
	public static void startedTyping(final int otherUserId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (pausedTask != null) {
					pausedTask.cancel(false);
				}
				if (typingTo != otherUserId) {
					if (typingTo != 0) {
						sendChatState(typingTo, ChatState.paused);
					}
					typingTo = otherUserId;
					sendChatState(otherUserId, ChatState.composing);
				}
				pausedTask = worker.schedule(new Runnable() {
					@Override
					public void run() {
						sendChatState(typingTo, ChatState.paused);
						typingTo = 0;
					}
				}, PAUSED_AFTER_MS, TimeUnit.MILLISECONDS);
			}
		});
	}

	/**
	 * Sends the other user a read receipt for our thread; its "thread" is our own user id. The
	 * message read is no longer counted unread.
	 */
	public static void markMessageRead(final User other) {
		if (other == null) {
			return;
		}
		if (unreadMessages.decrementAndGet() < 0) {
			unreadMessages.set(0);
		}
		final int me = Conf.currentUserId;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put("thread", "" + me);
				Message message = new Message(getJid(other.id));
				message.addExtension(new ReadReceipt(attributes));
				send(message);
			}
		});
	}

	public static void l(String s) {
		if (Conf.DEBUG_XMPP) {
			android.util.Log.i(Conf.TAG, "XMPP: " + s);
		}

		synchronized (debugLogBuilder) {
			String prefix = dateFormat.format(new Date());
			debugLogBuilder.append(prefix + " (" + Thread.currentThread().getName() + "): -XMPP-\n" + s + "\n\n");

			// Keeps only the newest 16000 characters, as Conf.l does.
			if (debugLogBuilder.length() > 16000) {
				debugLogBuilder.delete(0, debugLogBuilder.length() - 16000);
			}
		}
	}

	private static void sendChatState(int userId, ChatState state) {
		Message message = new Message(getJid(userId), Message.Type.chat);
		message.addExtension(new ChatStateExtension(state));
		send(message);
	}

	// Worker thread only.
	private static void send(Message message) {
		if (isConnected()) {
			try {
				connection.sendPacket(message);
			} catch (Exception e) {
				l("send failed: " + e);
			}
		}
	}

	// Worker thread only.
	private static void closeConnection() {
		XMPPConnection conn = connection;
		connection = null;
		connectedWith = null;
		typingTo = 0;
		if (pausedTask != null) {
			pausedTask.cancel(false);
		}
		if (conn != null) {
			try {
				conn.removePacketListener(listener);
				conn.disconnect();
			} catch (Exception e) {
				l("disconnect failed: " + e);
			}
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				senders.clear();
			}
		});
	}

	private static void postWithSender(final int userId, final IncomingMessage incoming) {
		if (senders.get(userId) != null) {
			incoming.user = senders.get(userId);
			App.bus.post(incoming);
			return;
		}
		UserCache.getUser(userId, new UserCache.GotUserCB() {
			@Override
			public void gotUser(User user) {
				senders.put(userId, user);
				incoming.user = user;
				App.bus.post(incoming);
			}
		});
	}

	private static void post(final Object event) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				App.bus.post(event);
			}
		});
	}

	private static void runOnMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String getJid(int userId) {
		return userId + "@" + Conf.MESSAGING_HOST;
	}

	/**
	 * The user id of a JID ("42@host/resource" gives 42), or 0 when its node is not a number.
	 */
	private static int getUserId(String jid) {
		try {
			return Integer.parseInt(StringUtils.parseName(jid));
		} catch (Exception e) {
			return 0;
		}
	}

	private static boolean sameLogin(ChatCredentials a, ChatCredentials b) {
		return a != null && b != null && a.username != null && a.username.equals(b.username)
				&& a.password != null && a.password.equals(b.password);
	}
}
