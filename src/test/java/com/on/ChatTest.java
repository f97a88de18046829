/*
 * Drives the chat screens of NavbarBaseActivity under Robolectric against a live backend and chat
 * server, with two freshly registered accounts per test. Each test seeds state through api calls
 * made as either account, opens the app at a deep link with open, and waits on the row texts that
 * shown flattens into one string. It then checks the outcome on screen and again by reading the
 * backend through the API. Tests that need live events also log the other account into its own
 * XMPP session with chat, collect the Message packets it receives, and disconnect it in a finally
 * block.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.Messaging;
import com.on.android.R;
import com.on.android.stanzas.OnStanza;
import com.on.fragments.InboxFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.model.MessageThread;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The chat jobs (JOBS.md section E), each from where a user starts it, against the backend
 * replacement and the chat server: "me" uses the app, "her" is another account driven through the
 * API and, for the live events, her own chat session.
 */
public class ChatTest extends TestBase {
	/**
	 * The two accounts as the JSON their registration returned; ids, auth and the chat login for
	 * chat are all read from it.
	 */
	private JsonObject me, her;
	/**
	 * Kept from open so a test can pause and resume the same activity, as the failed-load test
	 * does.
	 */
	private ActivityController<NavbarBaseActivity> controller;
	/**
	 * The activity built by open; list, shown and the view lookups all read its current fragment.
	 */
	private NavbarBaseActivity activity;

	/**
	 * Runs before each test, so every test starts with two new accounts and no thread between
	 * them.
	 */
	@Before
	public void registerBoth() throws Exception {
		me = register("Me");
		her = register("Jane");
	}

	@Test
	public void inboxListsThreadsAndRefreshesOnIncomingMessages() throws Exception {
		// This message is on the server before the inbox opens, so it can only appear through the
		// first load; "Jane|" requires her name as a whole row text.
		send(her, me, "Hi from Jane");
		open("messages");
		waitFor(() -> shown().contains("Jane|") && shown().contains("Hi from Jane"));

		// The next message can arrive live only once the app's chat connection is up, so sending
		// it earlier could let a plain reload pass the check.
		waitFor(Messaging::isConnected);
		send(her, me, "Are you there?");
		// The row now shows the newest text and the older one is gone, so the existing thread row
		// was refreshed rather than a second row added.
		waitFor(() -> shown().contains("Are you there?") && !shown().contains("Hi from Jane"));
	}

	@Test
	public void filterSwitchIsSaved() throws Exception {
		// A thread from the other account gives the inbox a row that the filter can later hide.
		send(her, me, "Hi");
		open("messages");
		// the inbox's loads have ended (its next page too): a refresh asked for while one runs is dropped
		waitFor(() -> shown().contains("Hi") && list().getChildCount() > 0 && !((InboxFragment) activity.currentFragment).isRefreshing());
		Switch filter = (Switch) activity.findViewById(R.id.filter_messages);
		waitFor(() -> Conf.currentUserAccountInfo != null); // the inbox has set the switch from the account
		// From here the backend answers the account-setting path as unavailable, so the switch's
		// save fails; the finally restores it even when an assertion throws.
		setBackendState("unavailable", "/account/info/set");
		try {
			filter.performClick();
			waitFor(() -> "Failed to set message filters!".equals(ShadowToast.getTextOfLatestToast()));
			// The toast count is taken after the failure toast, so the half-second wait below can
			// show that setting the switch back neither sends again nor fails a second time.
			int toasts = ShadowToast.shownToastCount();
			runFor(500);
			assertFalse("set back, it sends nothing", filter.isChecked());
			assertEquals(toasts, ShadowToast.shownToastCount());
		} finally {
			setBackendState("unavailable", null);
		}
		// With the backend available again the same click saves, and the account info read through
		// the API turns messaging_has_interacted to 1.
		filter.performClick();
		waitFor(() -> api("GET", "/account/info", auth(me), "").get("messaging_has_interacted").getAsInt() == 1);
		// Jane wrote first and I never answered: the filter now hides her.
		waitFor(() -> !shown().contains("Hi"));
	}

	@Test
	public void deleteThreadFromTheInbox() throws Exception {
		send(her, me, "Hi");
		open("messages");
		waitFor(() -> shown().contains("Hi"));
		ListView list = list();
		// The long-press listener is invoked directly for position 0, the single thread, which
		// brings up the delete confirmation that confirm accepts.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm(getString(R.string.are_you_sure_you_want_to_delete));
		waitFor(() -> !shown().contains("Hi"));
		// The backend's message list for me is empty too, so the delete reached the server and not
		// only the screen.
		assertEquals(0, api("GET", "/messages", auth(me), "").getAsJsonArray("messages").size());
	}

	@Test
	public void aChatWhoseLoadFailedLoadsWhenShownAgain() throws Exception {
		send(her, me, "Hi");
		// Counts the request lines seen so far, so the wait below looks only at requests made
		// after this point.
		int sent = requestLines(0).size();
		// Only this thread's path fails; the finally puts the backend back before the chat is
		// shown again.
		setBackendState("unavailable", "/messages/" + id(her));
		try {
			open("messages/" + id(her));
			// Waiting for the thread request itself, query string included, proves the load was
			// attempted and failed rather than not yet made.
			waitFor(() -> requestLines(sent).stream().anyMatch(line -> line.startsWith("GET /v1/messages/" + id(her) + "?")));
			waitForLoaded(activity);
		} finally {
			setBackendState("unavailable", null);
		}
		// Pausing and resuming the same activity shows the chat again; the message appearing
		// afterwards proves the resume reloads the thread whose load failed.
		controller.pause().resume();
		waitFor(() -> shown().contains("Hi|"));
	}

	@Test
	public void threadOpensFromTheInboxAndIsMarkedRead() throws Exception {
		// One message each way, so the thread holds both directions and its newest message is
		// unread on my side.
		send(me, her, "Hello Jane");
		send(her, me, "Hi back");
		open("messages");
		waitFor(() -> shown().contains("Hi back"));
		// Tapping the first inbox row replaces the inbox with that thread.
		list().performItemClick(null, 0, 0);
		waitFor(() -> activity.currentFragment instanceof MessageThreadFragment
				&& shown().contains("Hello Jane|") && shown().contains("Hi back|"));
		assertEquals("Jane", activity.getSupportActionBar().getTitle().toString());
		// Her copy of the thread, read as her, must show its first entry as viewed "Y", so opening
		// the thread marked it read on the server.
		waitFor(() -> theirThread(her, me).get(0).getAsJsonObject().get("viewed").getAsString().equals("Y"));
	}

	@Test
	public void sentTextAppearsLiveOnTheOtherSide() throws Exception {
		// Her session is opened before the try, so the finally disconnects it only once it has
		// connected.
		XMPPConnection herChat = chat(her);
		try {
			// The collector is created before the app connects, so it keeps every Message packet
			// her session receives, including any sent by the app.
			PacketCollector herInbox = herChat.createPacketCollector(new PacketTypeFilter(Message.class));
			open("messages/" + id(her));
			waitFor(() -> shown().contains("Jane"));
			waitFor(Messaging::isConnected);

			typeAndSend("Hello there");
			// nextBody skips packets without a body, such as chat-state notices, so this compares
			// the text itself.
			assertEquals("Hello there", nextBody(herInbox));
			// Her thread read through the API holds exactly this one message, so the live send was
			// also stored by the backend.
			waitFor(() -> theirThread(her, me).size() == 1);

			// A message shown in its open chat is read there: it is not counted as unread.
			send(her, me, "Hello you");
			waitFor(() -> shown().contains("Hello you|"));
			assertEquals(0, Messaging.getNumUnreadMessages());
			assertEquals(View.GONE, activity.findViewById(R.id.inbox_badge).getVisibility());

			// A message carrying the error extension shows as an error row and is not counted as unread.
			Message error = new Message(id(me) + "@" + Conf.MESSAGING_HOST, Message.Type.chat);
			error.setBody("Jane can't get messages now");
			// The extension carries no fields; its presence alone marks the message as an error.
			error.addExtension(new OnStanza(new HashMap<String, String>()));
			herChat.sendPacket(error);
			waitFor(() -> shown().contains("Jane can't get messages now|"));
			assertEquals(0, Messaging.getNumUnreadMessages());
		} finally {
			herChat.disconnect();
		}
	}

	@Test
	public void receivedPhotosShownOnRequest() throws Exception {
		send(me, her, "Send me a pic");
		sendPhoto(her, me);
		open("messages/" + id(her));
		// waitForRow polls until a visible row holds the button, then returns that row.
		View button = waitForRow(R.id.show_photos_button);
		button.performClick();
		// The click sets media_show on the thread on the server, after which the button leaves
		// every row.
		waitFor(() -> api("GET", "/messages/" + id(her), auth(me), "").getAsJsonObject("messages").get("media_show").getAsBoolean());
		waitFor(() -> findRow(R.id.show_photos_button) == null);
	}

	@Test
	public void gearMenuReportsBlocksOffersPriorityAndDeletes() throws Exception {
		send(her, me, "Hi");
		open("messages/" + id(her));
		waitFor(() -> shown().contains("Hi|"));

		gear(getString(R.string.report_user));
		// The negative button of this dialog is the one that files the report, as the toast that
		// follows confirms.
		dialogWith(getString(R.string.why_are_you_reporting)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> getString(R.string.user_reported).equals(ShadowToast.getTextOfLatestToast()));

		gear(getString(R.string.block_user));
		// The explanation is formatted with her display name, so the whole text matches the
		// dialog.
		confirm(String.format(getString(R.string.block_explanation), "Jane"));
		waitFor(() -> api("GET", "/account/blockedids", auth(me), "").getAsJsonArray("ids").toString().contains("" + id(her)));

		gear(getString(R.string.priority_message));
		// The priority offer is only checked for its price; the dialog is left unanswered and the
		// next gear call works on the newest dialog.
		dialogWith("Costs " + Billing.PRIORITY_MESSAGE.price + " credits");

		gear(getString(R.string.delete_thread));
		confirm(getString(R.string.are_you_sure_you_want_to_delete));
		waitFor(() -> !(activity.currentFragment instanceof MessageThreadFragment));
		assertEquals(0, api("GET", "/messages/" + id(her), auth(me), "").getAsJsonObject("messages").getAsJsonArray("thread").size());
	}

	@Test
	public void ratingNiceRudeNotInterested() throws Exception {
		send(her, me, "Hi");
		open("messages/" + id(her));
		// Looked up once and polled until the rating buttons become visible.
		View bar = activity.findViewById(R.id.rate_buttons_text);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.nice).performClick();
		waitFor(() -> rating().equals("NICE") && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Thanks"));
		// The nice button stays pressed as the shown state of the current rating.
		assertTrue(activity.findViewById(R.id.nice).isPressed());

		activity.findViewById(R.id.not_interested).performClick();
		waitFor(() -> rating().equals("NOT_INTERESTED"));

		activity.findViewById(R.id.rude).performClick();
		// Rude also asks to confirm a block; confirming sets both the RUDE rating and the block on
		// the server.
		confirm(getString(R.string.block_user_description));
		waitFor(() -> rating().equals("RUDE")
				&& api("GET", "/account/blockedids", auth(me), "").getAsJsonArray("ids").toString().contains("" + id(her)));

		// The thread, its rating included, is kept as the chat's arguments are across a restart.
		MessageThread thread = ReflectionHelpers.getField(activity.currentFragment, "thread");
		// After being read back, the thread's rate must still be set.
		assertNotNull(((MessageThread) readBack(thread)).rate);
	}

	@Test
	public void priorityWithoutCreditsLeadsToBuyCredits() throws Exception {
		// With only my own message in the thread, the offer row is waited for before tapping the
		// first row under the header.
		send(me, her, "Hi");
		open("messages/" + id(her));
		waitFor(() -> shown().contains(getString(R.string.make_priority_offer_man)));
		firstRow().performClick();
		confirm("Costs " + Billing.PRIORITY_MESSAGE.price + " credits");
		// Without credits, accepting starts the buy-credits screen for a result, and her copy of
		// the thread stays REGULAR.
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BuyCreditsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("REGULAR", theirThreadJson(her, me).get("status").getAsString());
	}

	@Test
	public void priorityForCredits() throws Exception {
		// buyCredits posts a store purchase for this account so the priority can be paid.
		buyCredits(me);
		send(me, her, "Hi");
		open("messages/" + id(her));
		// The wait also needs the app's own credit count to cover the price, so the baseline read
		// next already includes the purchase.
		waitFor(() -> Conf.currentUser.credits >= Billing.PRIORITY_MESSAGE.price && shown().contains(getString(R.string.make_priority_offer_man)));
		int credits = Conf.currentUser.credits;
		firstRow().performClick();
		confirm("Costs " + Billing.PRIORITY_MESSAGE.price + " credits");
		waitFor(() -> shown().contains(getString(R.string.thread_is_priority_man)));
		assertEquals("Prioritized Message!", ShadowToast.getTextOfLatestToast());
		// The balance drops by exactly one price from the count read before the tap, so the
		// priority is charged once.
		assertEquals(credits - Billing.PRIORITY_MESSAGE.price, Conf.currentUser.credits);
		assertEquals("PRIORITY", theirThreadJson(her, me).get("status").getAsString());
	}

	@Test
	public void typingAndReadReceiptsReachTheOtherSide() throws Exception {
		// My message, not yet read by her, makes the thread show the Unread marker.
		send(me, her, "Hello Jane");
		XMPPConnection herChat = chat(her);
		try {
			PacketCollector herInbox = herChat.createPacketCollector(new PacketTypeFilter(Message.class));
			open("messages/" + id(her));
			waitFor(() -> shown().contains("|Unread|"));
			waitFor(Messaging::isConnected);

			// A bodiless chat-state packet with composing, sent from her session, drives the
			// typing line.
			Message typing = new Message(id(me) + "@" + Conf.MESSAGING_HOST, Message.Type.chat);
			typing.addExtension(new ChatStateExtension(ChatState.composing));
			herChat.sendPacket(typing);
			waitFor(() -> shown().contains("Jane is typing..."));

			// Her read call goes through the API, not a packet, and still turns my marker to Read.
			api("POST", "/messages/" + id(me) + "/read", auth(her), "");
			waitFor(() -> shown().contains("|Read|"));

			((TextView) activity.findViewById(R.id.entry)).setText("H");
			// A single typed character makes the app send composing and then paused, in that
			// order; nextState skips packets without a chat state.
			assertEquals("composing", nextState(herInbox));
			assertEquals("paused", nextState(herInbox));
		} finally {
			herChat.disconnect();
		}
	}

	// ------------------------------------------------------------------ helpers

	private void open(String path) throws Exception {
		// Signs me in and clears the unread count before each opening, so counts from earlier
		// steps do not leak into the badge check.
		signIn(me);
		Messaging.clearUnreadMessages();
		// The link's path picks the screen: "messages" for the inbox, "messages/" plus an id for
		// that user's thread.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class)
				.setData(Uri.parse("http://links.example/" + path));
		// setup drives the activity through create, start and resume before the test touches it.
		controller = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup();
		activity = controller.get();
		if (path.contains("/")) {
			// the thread opens over the inbox once its user has loaded
			waitFor(() -> activity.currentFragment instanceof MessageThreadFragment);
		}
	}

	private static String getString(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static void send(JsonObject from, JsonObject to, String text) throws Exception {
		// The text is URL-encoded into the form body so spaces and punctuation survive; the reply
		// is not used.
		api("POST", "/messages/" + id(to) + "/send", auth(from), "body=" + URLEncoder.encode(text, "UTF-8"));
	}

	private static JsonObject theirThreadJson(JsonObject owner, JsonObject other) throws Exception {
		// Reads the owner's thread with other as the owner and unwraps its messages object.
		return api("GET", "/messages/" + id(other), auth(owner), "").getAsJsonObject("messages");
	}

	private static com.google.gson.JsonArray theirThread(JsonObject owner, JsonObject other) throws Exception {
		return theirThreadJson(owner, other).getAsJsonArray("thread");
	}

	private String rating() throws Exception {
		// Reads the toggle of my thread's rate object, so each rating check polls the server, not
		// the screen.
		return theirThreadJson(me, her).getAsJsonObject("rate").get("toggle").getAsString();
	}

	/** A completed store purchase of a credit pack, as the store would sign it. */
	private static void buyCredits(JsonObject account) throws Exception {
		// orderId takes the nanosecond clock so each call gets a new order id; developerPayload
		// carries the buyer's id.
		String data = "{\"orderId\":\"o" + System.nanoTime() + "\",\"packageName\":\"com.on.android\",\"productId\":\"on_credits_200\","
				+ "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + id(account) + "\",\"purchaseToken\":\"t\"}";
		api("POST", "/billing/purchase/android", auth(account), "signed_data=" + URLEncoder.encode(data, "UTF-8") + "&signature=s");
	}

	/** Sends a photo as the app does (multipart "media", category MESSAGE). */
	private static void sendPhoto(JsonObject from, JsonObject to) throws Exception {
		upload(from, "/post", "category=MESSAGE&other_id=" + id(to));
	}

	/** Her own chat session, as her device would hold it. */
	private static XMPPConnection chat(JsonObject account) throws Exception {
		// Connects to the chat server on the local machine at the app's port and service name with
		// TLS disabled, then logs in with the registration's chat login under the resource
		// "phone".
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Conf.MESSAGING_PORT, Conf.MESSAGING_HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		JsonObject chat = account.getAsJsonObject("chat");
		connection.login(chat.get("username").getAsString(), chat.get("password").getAsString(), "phone");
		return connection;
	}

	private static String nextBody(PacketCollector collector) {
		// Waits up to ten seconds for each packet; a null result ends the loop, so null is
		// returned once no body arrives within a wait.
		for (Message m; (m = (Message) collector.nextResult(10000)) != null; ) {
			if (m.getBody() != null) {
				return m.getBody();
			}
		}
		return null;
	}

	private static String nextState(PacketCollector collector) {
		for (Message m; (m = (Message) collector.nextResult(10000)) != null; ) {
			// The chat-states namespace finds the state extension, whose element name is the state
			// itself, such as composing or paused.
			if (m.getExtension("http://jabber.org/protocol/chatstates") != null) {
				return m.getExtension("http://jabber.org/protocol/chatstates").getElementName();
			}
		}
		return null;
	}

	private void typeAndSend(String text) {
		((TextView) activity.findViewById(R.id.entry)).setText(text);
		activity.findViewById(R.id.send).performClick();
	}

	private void gear(String item) {
		// Opens the user-control menu and waits until its list dialog is showing with items; an
		// item not found fails the test.
		shadowOf(activity).clickMenuItem(R.id.action_user_control);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(item)) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(item + " not in the menu");
	}

	private static AlertDialog dialogWith(String message) {
		// Matches by containment, so a caller may pass only part of the message, and the latest
		// dialog must also be showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(String message) {
		dialogWith(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued work lets the click's effects post before the caller's
		// next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private ListView list() {
		// The list belongs to whichever fragment is current, so it follows the screen from the
		// inbox to a thread.
		return (ListView) activity.currentFragment.getView().findViewById(R.id.list);
	}

	/** The first row of the thread below its header. */
	private View firstRow() {
		// Position 1 skips the header at position 0; a fresh row view is built on each call.
		return list().getAdapter().getView(1, null, list());
	}

	/** What the current screen's list shows: the visible texts of all its rows, each followed by "|". */
	private String shown() {
		ListView list = list();
		// Each text is bounded by "|" on both sides, so a check such as "|Read|" matches one whole
		// text; rows reading Jane and Hi give "|Jane|Hi|".
		StringBuilder out = new StringBuilder("|");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, so the result covers every item, not only
			// those laid out on screen.
			texts(list.getAdapter().getView(i, null, list), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not visible hides its whole subtree, so neither its text nor its children
		// are added.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A visible view of this id in one of the list's rows, or null. */
	private View findRow(int id) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Walks from the match up through its parents and stops at the first one that is not
			// visible; only a chain visible all the way to the row counts.
			for (View v = row.findViewById(id); v != null && v.getVisibility() == View.VISIBLE; v = (View) v.getParent()) {
				if (v == row) {
					// Looked up again because v has climbed to the row by now.
					return row.findViewById(id);
				}
			}
		}
		return null;
	}

	private View waitForRow(int id) {
		waitFor(() -> findRow(id) != null);
		// findRow runs again after the wait because each call builds new row views.
		return findRow(id);
	}
}
