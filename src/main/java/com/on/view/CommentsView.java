/*
 * Shows a topic's caption and its most recent comments as linked text, with a "view all" row that
 * opens a comments screen. The text comes either straight from a topic already in memory or from
 * MediaCache. populateComments then orders the comments oldest first, builds PendingSpan lists
 * through populateSingleComment and StringUtils, and sets the text. While attached, the view
 * listens on the app bus and reloads when comments for its topic are reported as updated.
 */
package com.on.view;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.fragments.CommentsFragment;
import com.on.model.Comment;
import com.on.model.LinkableText;
import com.on.model.Media;
import com.on.model.StatusUpdate;
import com.on.model.User;
import com.on.model.interfaces.Topic;
import com.on.utils.Event;
import com.on.utils.StringUtils;
import com.on.utils.spans.PendingSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentsView extends LinearLayout {
	private TextView captionView, viewAll, commentsView;
	private ProgressBar loading;
	private boolean showAllComments = false;
	private Topic topic;
	
	public CommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
		
		inflate(context, R.layout.comments_view, this);
		
		loading = (ProgressBar) findViewById(R.id.comments_loading);
		captionView = (TextView) findViewById(R.id.caption_text);
		viewAll = (TextView) findViewById(R.id.view_all);
		commentsView = (TextView) findViewById(R.id.comments_text);
		
		// Link movement lets the click spans inside these texts respond to taps.
		captionView.setMovementMethod(LinkMovementMethod.getInstance());
		commentsView.setMovementMethod(LinkMovementMethod.getInstance());
		
		viewAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads the topic field at click time, so it opens whichever topic was loaded
				// last.
				Conf.currentFragment.addFragment(CommentsFragment.newInstance(topic));
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered while attached, so a view attached again hears comment updates again.
		App.bus.register(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		try {
			App.bus.unregister(this);
		} catch (Exception e) {
			// ignore
		}
	}
	
	public void onEvent(Event.UpdatedCommentsEvent event) {
		// Reloads only for the topic currently shown; events for other topics are ignored.
		if (topic != null && topic.id == event.topicId) {
			loadComments(topic);
		}
	}
	
	public void loadCommentsFromTopic(Topic topic) {
		this.topic = topic;
		
		// Uses the data already on the topic without fetching, so the spinner is simply hidden.
		loading.setVisibility(View.GONE);
		populateComments(topic.caption, topic.comments_recent, topic.comment_cnt);
	}
	
	public void loadComments(final Topic topic) {
		this.topic = topic;
		
		// All text rows are hidden and the spinner is shown until the cache callback fills them
		// in.
		captionView.setVisibility(View.GONE);
		viewAll.setVisibility(View.GONE);
		commentsView.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		
		if (topic instanceof Media) {
			MediaCache.get(topic.id, new MediaCache.GotMediaCB() {
				@Override
				public void gotMedia(Media media) {
					// The view shows another topic by now, as a reused list row does.
					if (CommentsView.this.topic != topic) {
						return;
					}
					if (CommentsView.this.topic == null) {
						CommentsView.this.topic = media;
					}
					
		            // Copies the caption from the fetched media only when the current one has no
		            // text, so any caption already present is kept.
		            Comment oldCaption = CommentsView.this.topic.caption;
					if (oldCaption == null || oldCaption.getText() == null) {
		            	CommentsView.this.topic.caption = media.caption;
		            }
					
					// The count comes from the topic passed in, not from the fetched media.
					populateComments(media.caption, media.comments_recent, topic.comment_cnt);
					
					loading.setVisibility(View.GONE);
				}
			});
		} else {
			MediaCache.getStatusUpdate(topic.id, new MediaCache.GotStatusCB() {
				@Override
				public void gotStatus(StatusUpdate status) {
					// The view shows another topic by now, as a reused list row does.
					if (CommentsView.this.topic != topic) {
						return;
					}
					if (CommentsView.this.topic == null) {
						CommentsView.this.topic = status;
					}
					
					populateComments(status.caption, status.comments_recent, topic.comment_cnt);
					
					loading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Take a list of comments and, if it's sorted largest to smallest ctime, reverse it
	 * 
	 * @param comments
	 */
	private void reverseCommentsIfNeeded(List<Comment> comments) {
		// Works in place, so the topic's own list becomes oldest-first and later calls find it
		// already ordered; lists of zero or one comment are left alone.
		if (comments == null || comments.size() < 2) {
			return;
		}
		
		// reverse the order of the comments if it's in reverse order
		if (comments.get(0).ctime > comments.get(comments.size() - 1).ctime) {
			Collections.reverse(comments);
		}
	}
	
	private void populateComments(Comment caption, List<Comment> comments, int numComments) {
		reverseCommentsIfNeeded(comments);
		
		boolean hasComments = false;
	
		// Every part starts hidden and is shown only when it produced text.
		captionView.setVisibility(View.GONE);
		viewAll.setVisibility(View.GONE);
		commentsView.setVisibility(View.GONE);

		if (caption != null && caption.getText() != null && caption.getText().length() > 0) {
			hasComments = true;
			ArrayList<PendingSpan> spans = new ArrayList<PendingSpan>();
			String text = populateSingleComment(caption.user, caption, 0, spans);
			Spannable spannedText = StringUtils.getSpannedText(text, spans);
			if (spannedText != null) {
				captionView.setVisibility(View.VISIBLE);
				captionView.setText(spannedText);
			}
		} 
		
		if (comments != null && comments.size() > 0) {
			hasComments = true;
			
			// if we have more than 3 comments, show the "view all" row
			if (numComments > 3 && !showAllComments) {
				viewAll.setText(String.format(getContext().getString(R.string.view_all_x_comments), numComments));
				viewAll.setVisibility(View.VISIBLE);
			}
			
			ArrayList<PendingSpan> spans = new ArrayList<PendingSpan>();
			String commentsText = "";
			
			int startingComment = Math.max(comments.size() - 3, 0);
			if (showAllComments) {
				startingComment = 0;
			}
			
			for (int i = startingComment; i < comments.size(); i++) {
				Comment comment = comments.get(i);
				// Each comment's spans are offset by the text already built; e.g. after "ann:
				// hi\n" (8 chars), the next user span starts at 8.
				int start = commentsText.length();
				
				String text = populateSingleComment(comment.user, comment, start, spans);
				
				if (text != null) {
					commentsText += text;
					// No newline is added after the last comment.
					if (i < (comments.size() - 1)) {
						commentsText += "\n";
					}
				}
			}
			
			Spannable spannedText = StringUtils.getSpannedText(commentsText, spans);
			
			if (spannedText != null) {
				commentsView.setText(spannedText);
				commentsView.setVisibility(View.VISIBLE);
			}
		}
		
		// The whole view is hidden when neither a caption nor any comment was present.
		setVisibility(hasComments ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds "name: text" and appends a user span over the name plus the text's own spans, shifted
	 * past ": ". For example, name "ann" at offset 0 gives a user span from 0 to 3, and the text
	 * spans start at 5. If the user name or the text is missing or empty, it returns "" and adds
	 * no spans.
	 */
	public static String populateSingleComment(User user, LinkableText comment, 
			                                   int startingOffset, List<PendingSpan> spans) {
		String s = "";
		if (user != null && user.name != null && user.name.length() != 0 &&
			comment != null && comment.getText() != null && comment.getText().length() != 0) {
			
			// add the user span at the start of the text
			spans.add(new PendingSpan(startingOffset, startingOffset + user.name.length(), user));
			
			// add the rest of the spans relative to the +2 offset due to the ": "
			StringUtils.populateSpansForText(user, comment, startingOffset + user.name.length() + 2, spans);
			
			s = user.name + ": " + comment.getText();
		}
		return s;
	}
}
