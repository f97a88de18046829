/*
 * Shows the comments on one topic with the newest at the bottom, loads older pages as the user
 * scrolls near the top, and posts new comments that carry user mentions. Each page from
 * App.api.getComments is merged into the comments list that the adapter shares, and commentIds is
 * used to skip comments already shown. A successful post clears the topic's media cache entry,
 * posts an update event on App.bus and reloads from page 1. The fragment registers on the bus when
 * its view is built and unregisters when the view is destroyed.
 */
package com.on.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.on.adapters.CommentsAdapter;
import com.on.android.App;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.CommentsResult;
import com.on.model.APIError;
import com.on.model.BlockType;
import com.on.model.Comment;
import com.on.model.Media;
import com.on.model.StatusUpdate;
import com.on.model.interfaces.Topic;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.Event;
import com.on.utils.Util;
import com.on.view.SuggestionEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentsFragment extends RefreshableBaseFragment {

    private ListView list;
    private Topic topic;
    /**
     * Copied from the latest result; it gates both the scroll trigger and any refresh of a page
     * above 1.
     */
    private boolean hasNextPage = false;
    /**
     * The adapter gets this same list instance, so edits show after notifyDataSetChanged. Fetched
     * comments go in at index 0, so later (older) pages end up above earlier ones.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * Ids already in comments, used to drop repeats when consecutive pages overlap.
     */
    private Set<Integer> commentIds = new HashSet<Integer>();
    /**
     * The last page requested; it is rolled back when that request fails.
     */
    private int currentPage = 0;
    private CommentsAdapter adapter;
    private SuggestionEditText editComment;

    public static CommentsFragment newInstance(Topic t) {
        CommentsFragment f = new CommentsFragment();

        Bundle args = new Bundle();
        args.putSerializable("topic", t);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads topic, so this must run first; the key matches the one newInstance
        // writes.
        this.topic = (Topic) getArguments()
                .getSerializable("topic");
        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.comments_list,
                container, false);
        adapter = new CommentsAdapter(activity, comments);
        adapter.setTopic(topic);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        // Anchors the list at its end, where the newest comments sit, so older ones appear by
        // scrolling up.
        list.setStackFromBottom(true);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // onScroll fires many times while the list moves, and refresh drops extra calls
                // while a load is running. For example, with 40 rows, the first visible row at 2
                // and more pages left, this loads page currentPage + 1 without a popup.
                if (hasNextPage && totalItemCount > 0 && firstVisibleItem < 3) {
                    refresh(currentPage + 1, false);
                }
            }
        });
        editComment = (SuggestionEditText) findViewById(R.id.entry);
        editComment.searchAll = false;
        // Sets media_id or status_id from topic.id by topic type; any other topic type sets
        // neither.
        if (topic instanceof Media) {
            editComment.media_id = topic.id;
        }
        if (topic instanceof StatusUpdate) {
            editComment.status_id = topic.id;
        }
        editComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Posts on the IME send action or on an Enter key-down. Returning true consumes
                // every editor action, including those that do not post.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
                                .getAction() == KeyEvent.ACTION_DOWN)) {
                	postComment();
                }
                return true;
            }
        });
        
        // While a comment block is set, a press shows the block instead of reaching the field.
        // Success clears the block and removes this listener, so later touches behave normally.
        if (topic.comment_block != null) {
        	editComment.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventHandled = false;
			        if (event.getAction() == MotionEvent.ACTION_DOWN) {
			        	BlockType block = topic.comment_block;
			        	block.successRunnable = new Runnable() {
							public void run() {
								topic.comment_block = null;
								editComment.setOnTouchListener(null);
							}
			        	};
						block.show(activity);
						eventHandled = true;
			        }
			        return eventHandled;
				}
        	});
        }
        
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	postComment();
            }
        });

        // Any exception from registration is ignored.
        try {
            App.bus.register(this);
        } catch (Exception e) {
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            App.bus.unregister(this);
        } catch (Exception e) {
        }
    }

    /**
     * Hops to the UI thread before refresh touches the list and adapter.
     */
    public void onEvent(Event.RefreshCommentsEvent ev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public String getTitle() {
        return Util.capFirst(getString(R.string.comments));
    }

    @Override
    public void refresh() {
        refresh(1, true);
    }

    /**
     * Returns early while a request is in flight, or when a page after 1 is asked for and no next
     * page exists. Page 1 empties the list and the id set first, so a full reload starts clean.
     */
    private void refresh(final int page, boolean blocking) {
        if (isRefreshing() || (page > 1 && !hasNextPage)) {
            return;
        }
        if (blocking) {
            showPopupLoading();
        }
        setRefreshing();
        // Set before the request so the scroll listener computes the following page from it.
        currentPage = page;
        if (currentPage == 1) {
            comments.clear();
            commentIds.clear();
            adapter.notifyDataSetChanged();
        }
        App.api.getComments(topic.getType(), topic.id, page,
                new API.APICallback<CommentsResult>() {
                    @Override
                    public void gotAPI(CommentsResult result) {
                        dataLoaded(true);
                        if (result.comments != null) {
                            for (Comment comment : result.comments) {
                                if (commentIds.contains(comment.id)) {
                                    continue;
                                }
                                // Inserting at the top keeps the oldest loaded comment first in
                                // the list.
                                comments.add(0, comment);
                                commentIds.add(comment.id);
                            }

                            if (topic instanceof Media) {
                                Media m = (Media) topic;
                                // The caption is not in commentIds, so it is not deduplicated. It
                                // goes on top once the last (oldest) page has loaded.
                                if (!result.hasNextPage() && m.caption != null
                                        && m.caption.getText() != null
                                        && m.caption.getText().length() > 0) {
                                    comments.add(0, m.caption);
                                }
                            }

                        }
                        showEmptyListText(comments.size() == 0,
                                R.string.empty_comments);
                        // Taken from this result alone, so a page-1 reload resets paging.
                        hasNextPage = result.hasNextPage();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void requestFailed() {
                        dataLoaded(false);
                        // The page that failed is asked for again on the next load.
                        currentPage = page - 1;
                        showEmptyListText(comments.size() == 0,
                                R.string.empty_comments);
                    }
                });
    }

    private void postComment() {
        Editable buffer = editComment.getText();
        editComment.setText("");
        if (buffer == null || buffer.length() == 0) {
            return;
        }

        String msg = buffer.toString();
        String mentions = "";
        UserSuggestion.UserSuggestionSpan spans[] = buffer.getSpans(0, buffer.length(),
                UserSuggestion.UserSuggestionSpan.class);
        if (spans.length > 0) {
            for (UserSuggestion.UserSuggestionSpan us : spans) {
                String title = buffer.subSequence(buffer.getSpanStart(us), buffer.getSpanEnd(us)).toString();
                mentions += us.user.id + ":" + title.trim() + ",";
            }
        }
        
        // The popup stays up until gotAPI or requestFailed hides it.
        showPopupLoading();
        App.api.postComment(topic.getType(), topic.id, msg, mentions, new API.APICallback<APIResult>() {

            @Override
            public void gotAPI(APIResult obj) {
                // Drops the cached entry for this topic and notifies other listeners that its
                // comments changed.
                MediaCache.bust(topic.id);
                App.bus.post(new Event.UpdatedCommentsEvent(topic.id));

                CommentsFragment.this.hideLoading();
                // Reloads from page 1 so the new comment appears at the bottom.
                CommentsFragment.this.refresh(1, true);

            }

            @Override
          	public boolean apiError(List<APIError> errors) {
            	// Hides the popup the same way a failed request does.
            	requestFailed();
            	return false;
            }
            
            @Override
            public void requestFailed() {
                CommentsFragment.this.hideLoading();
            }
        });
        
        // Runs right after the request is sent, without waiting for the reply; any exception from
        // the keyboard service is ignored.
        try {
        	// Clear keyboard
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                  Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
        } catch (Exception e) {}
        
    }
    
}
