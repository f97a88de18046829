/*
 * Renders a status post, a Topic, into an inflated layout and wires its actions. populateView
 * binds the user row, time, like button, comment and extra-action buttons, comments list, likers
 * line and the status text with mention and tag spans. Like state comes from status_liked through
 * isLiked and setLiked; toggleLike and the like listeners come from Topic. The listener registered
 * here repaints the button and calls populateLikersText each time liked is reported. The getters
 * supply status, tags and mentions, which StringUtils reads through LinkableText when building
 * spans.
 */
package com.on.model;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.CommentsFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.UserListFragment;
import com.on.model.interfaces.Topic;
import com.on.utils.CommonPopups;
import com.on.utils.StringUtils;
import com.on.utils.Util;
import com.on.utils.spans.PendingSpan;
import com.on.utils.spans.SpanBuilder;
import com.on.view.CommentsView;
import com.on.view.UserRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StatusUpdate extends Topic implements Serializable, LinkableText {


    public String status;
    public boolean status_liked;
    public List<Mention> mentions;
    public List<TagReplacement> tags;

    public void showProfile() {
        if(Conf.currentFragment != null) { Conf.currentFragment.addFragment(ProfileFragment.newInstance(user, this)); }
    }

    public void populateView(View v) { populateView(v, false); }

    /**
     * With profileView true the user_info block is hidden and the holder tap that opens the
     * profile is not set.
     */
    public void populateView(View v, boolean profileView) {

        // user is dereferenced here, so populateView needs a non-null user.
        Conf.l("populateView(), id: " + id + ", user: " + user.name + ", text: " + status);

        UserRow row = new UserRow(v);
        row.setUser(user);

        if(!profileView) {
            View holder = v.findViewById(R.id.holder);
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile();
                }
            });
        }

        v.findViewById(R.id.user_info).setVisibility(profileView ? View.GONE : View.VISIBLE);

        final TextView likeText = (TextView) v.findViewById(R.id.likers);
        final TextView timeAgo = (TextView) v.findViewById(R.id.time_ago);
        timeAgo.setText(Util.formatTime(ctime));

        final ImageButton likeButton = (ImageButton) v.findViewById(R.id.like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        // Listeners left from an earlier populateView call on this object are cleared before one
        // tied to this view's button and likers text is added.
        removeLikeListeners();
        addLikeListener(new LikeListener() {
            @Override
            public void liked(boolean liked) {
                likeButton.setImageResource(liked ? R.drawable.profile_heart : R.drawable.profile_heart_grey);
                likeButton.setBackgroundResource(liked ? R.drawable.black_button : R.drawable.grey_button);
                populateLikersText(likeText);
            }
        });

        // The button is drawn from the current status_liked right away, rather than waiting for a
        // liked callback.
        likeButton.setImageResource(status_liked ? R.drawable.profile_heart : R.drawable.profile_heart_grey);
        likeButton.setBackgroundResource(status_liked ? R.drawable.black_button : R.drawable.grey_button);

        View comment = v.findViewById(R.id.comment_button);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Conf.currentFragment.addFragment(CommentsFragment.newInstance(StatusUpdate.this));
            }
        });

        View extra = v.findViewById(R.id.extra_actions);
        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception while showing the popup is dropped silently.
                try { CommonPopups.showTopicDetailActions(Conf.currentActivity, StatusUpdate.this); }catch(Exception e) {}
            }
        });

        CommentsView commentsView = (CommentsView) v.findViewById(R.id.comments);
        commentsView.loadCommentsFromTopic(this);

        populateLikersText(likeText);

        // StringUtils collects pending spans for this post's mentions and tags starting at offset
        // 0, and getSpannedText applies them to status.
        List<PendingSpan> spans = new ArrayList<PendingSpan>();
        StringUtils.populateSpansForText(user, this, 0, spans);
        Spannable text = StringUtils.getSpannedText(status, spans);
        TextView statusText = (TextView) v.findViewById(R.id.text);
        statusText.setText(text);

        Conf.l("about to set text: " + text);

        // LinkMovementMethod is what lets the clickable spans in text respond to taps.
        statusText = (TextView) v.findViewById(R.id.text);
        statusText.setMovementMethod(LinkMovementMethod.getInstance());
        statusText.setText(text);

        Conf.l("done!");

    }

    /**
     * Chooses one of three likers lines: a bold "like it first" that toggles the like when tapped,
     * a list of names when like_cnt is at most 5 and likers is non-null, or a bold count that
     * opens the likers list.
     */
    private void populateLikersText(TextView tv) {

        // The link colour is the default; the names branch overrides it with dark grey.
        tv.setTextColor(SpanBuilder.linkColor);
        if(like_cnt == 0) {

            Spannable text = Spannable.Factory.getInstance().newSpannable("like it first");
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(text);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike();
                }
            });
            return;
        }

        // If like_cnt is small but likers is null, the count branch runs instead, which is how "1
        // person likes this" can appear.
        if(like_cnt <= 5 && likers != null) {


            SpanBuilder b = new SpanBuilder();
            for(int i = 0; i < likers.size(); i++) {
                // " and " goes before the last name and ", " before the others. For likers A, B
                // and C this gives "A, B and C liked this"; for two it gives "A and B liked this".
                if(i > 0 && i == (likers.size() - 1)) {
                    b.append(" and ");
                }else if(i > 0) {
                    b.append(", ");
                }

                User u = likers.get(i);
                b.append(u);
            }

            b.append(" liked this");
            tv.setTextColor(0xFF333333);
            tv.setText(b.build());
            // Taps belong to the name links alone, not to a listener an earlier branch set.
            tv.setOnClickListener(null);
            tv.setClickable(true);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }else {
            Spannable text = Spannable.Factory.getInstance().newSpannable(like_cnt == 1 ? "1 person likes this" : like_cnt + " people like this");
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(text);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // id and like_cnt are read when the tap happens, not when the listener was
                    // set.
                    Conf.currentFragment.addFragment(UserListFragment.newInstance(id, like_cnt, UserListFragment.Mode.STATUS_LIKERS));
                }
            });
        }
    }

    @Override
    public String getType() {
        return "status";
    }

    @Override
    public boolean isLiked() {
        return status_liked;
    }

    @Override
    public void setLiked(boolean b) {
        status_liked = b;
    }

    @Override
    public String getText() {
        return status;
    }

    @Override
    public List<TagReplacement> getTags() {
        return tags;
    }

    @Override
    public List<Mention> getMentions() {
        return mentions;
    }
}
