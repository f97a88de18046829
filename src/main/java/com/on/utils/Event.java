package com.on.utils;

import com.on.model.Media;
import com.on.model.MessageThread;
import com.on.model.UserInfo;
import com.on.model.interfaces.Topic;

import org.jivesoftware.smackx.ChatState;

/**
 * Events posted on App.bus. Subscribers declare public void onEvent(Event.X), and may be called
 * off the UI thread.
 */
public class Event {
	/**
	 * The user with userId changed their typing state in the chat with the current user.
	 */
	public static class ChatStateChangedEvent {
		public final int userId;
		public final ChatState state;

		public ChatStateChangedEvent(int userId, ChatState state) {
			this.userId = userId;
			this.state = state;
		}
	}

	public static class ProfilePicUpdated {
		public final Media media;

		public ProfilePicUpdated(Media media) {
			this.media = media;
		}
	}

	/**
	 * A push brought new activity; the unread counts are already updated.
	 */
	public static class PushedActivity {
	}

	public static class RefreshCommentsEvent {
	}

	public static class RefreshInbox {
	}

	public static class RefreshMessageThread {
		public final MessageThread thread;

		public RefreshMessageThread(MessageThread thread) {
			this.thread = thread;
		}
	}

	public static class RefreshUserDetails {
		public final UserInfo info;

		public RefreshUserDetails(UserInfo info) {
			this.info = info;
		}
	}

	/**
	 * The soft keyboard opened or closed; the activity's keyboardShowing holds the new state.
	 */
	public static class SoftKeyboardChanged {
	}

	public static class TopicDeleted {
		public final Topic topic;

		public TopicDeleted(Topic topic) {
			this.topic = topic;
		}
	}

	public static class UpdatedCommentsEvent {
		public final int topicId;

		public UpdatedCommentsEvent(int topicId) {
			this.topicId = topicId;
		}
	}

	public static class WhosOnRefresh {
	}
}
