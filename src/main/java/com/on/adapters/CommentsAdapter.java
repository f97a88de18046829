/*
 * Renders comment rows for a topic with profile picture, name, time, linked text and an actions
 * popup. getView reads topic.user.id for every non-null comment, so setTopic has to be called
 * before such rows are shown. Delete is offered to the topic owner or the comment author, while
 * report is offered to everyone; both call commentAction and, on success, post
 * RefreshCommentsEvent so subscribers reload the comments.
 */
package com.on.adapters;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.on.activities.BaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.model.Comment;
import com.on.model.MediaPath;
import com.on.model.interfaces.Topic;
import com.on.utils.CommonPopups;
import com.on.utils.Event;
import com.on.utils.StringUtils;
import com.on.utils.Util;
import com.on.utils.spans.PendingSpan;
import com.on.view.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends ListAdapter<Comment> {

    private Topic topic;

    public CommentsAdapter(BaseActivity context, List<Comment> items) {
        super(context, items);
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = null;

        if (convertView != null) {
            row = convertView;
        } else {
            row = View.inflate(context, R.layout.comment_row, null);
        }

        final Comment item = getItem(position);

        // A null item returns the row without binding anything.
        if (item != null) {
            ((AsyncImageView) row.findViewById(R.id.profile_pic)).getMedia(item.user.profile_image, MediaPath.MediaPathSize.THUMB);

            ((TextView) row.findViewById(R.id.name)).setText(item.user.name);
            ((TextView) row.findViewById(R.id.timestamp)).setText(Util.formatTime(item.ctime));

            // Picture and name share the user's click listener.
            row.findViewById(R.id.profile_pic).setOnClickListener(item.user.clickListener);
            row.findViewById(R.id.name).setOnClickListener(item.user.clickListener);

            ArrayList<PendingSpan> spans = new ArrayList<PendingSpan>();
            // Spans are collected for this user and comment starting at offset 0, then applied to
            // the comment text.
            StringUtils.populateSpansForText(item.user, item, 0, spans);
            Spannable text = StringUtils.getSpannedText(item.getText(), spans);

            ((TextView) row.findViewById(R.id.text)).setText(text);
            ((TextView) row.findViewById(R.id.text)).setClickable(true);
            ((TextView) row.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());

            // Either ownership suffices; a user who owns the topic but not the comment still gets
            // the delete button.
            final boolean canDelete = topic.user.id == Conf.currentUserId || item.user.id == Conf.currentUserId;
            row.findViewById(R.id.extra_actions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonPopups.PopupBuilder p = new CommonPopups.PopupBuilder(context);
                    p.setTitle(R.string.comment_action);
                    if (canDelete) p.addButton(R.string.delete_comment, 0, new Runnable() {
                        @Override
                        public void run() {
                            // Loading is shown only for delete and hidden on both success and
                            // failure.
                            context.showPopupLoading();
                            App.api.commentAction(topic.getType(), topic.id, API.CommentAction.delete, item.id, new API.APICallback<APIResult>() {
                                @Override
                                public void gotAPI(APIResult result) {
                                    context.hideLoading();
                                    App.bus.post(new Event.RefreshCommentsEvent());
                                }

                                @Override
                                public void requestFailed() {
                                    context.hideLoading();
                                }
                            });
                        }
                    });
                    p.addButton(R.string.report_comment, 0, new Runnable() {
                        @Override
                        public void run() {
                            // The report toast appears before the request is sent, and a failed
                            // report shows nothing.
                            Conf.toast(R.string.comment_reported);
                            App.api.commentAction(topic.getType(), topic.id, API.CommentAction.report, item.id, new API.APICallback<APIResult>() {
                                @Override
                                public void gotAPI(APIResult result) {
                                    App.bus.post(new Event.RefreshCommentsEvent());
                                }

                                @Override
                                public void requestFailed() {}
                            });
                        }
                    });
                    p.show();
                }
            });
        }

        return row;
    }
}
