/*
 * Holds one conversation with another user: its messages, the two users involved, a status string
 * and rate settings, plus actions on the conversation. getIntent and show open the thread in the
 * navbar activity. isPriority and isUnread look only at the first message, while markRead scans
 * every message for the newest incoming one. markRead and makePriority send thread actions to
 * App.api, keyed by other.id, so other must be set before either is called.
 */
package com.on.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.Messaging;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.fragments.MessageThreadFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageThread implements Serializable {
    /**
     * Index 0 alone decides isPriority and isUnread; markRead walks the whole list comparing
     * ctime.
     */
    public List<Message> thread = new ArrayList<Message>();
    public User other;
    public User owner;
    public String status;
    public BlockType message_read_status_block;
    public Configuration.YesNo marked_priority;
    public boolean media_show;
    public RateConfig rate;

    public static class RateConfig implements Serializable {
        public String toggle;
        public long last;
        public int credits;
        public String text;
        public int received;
        public String mode;
    }

    public Intent getIntent(Context context) {
        Intent i = new Intent(context, NavbarBaseActivity.class);
        // The URL ends in the other user's id, so a null other throws here.
        i.setData(Uri.parse("http://host.example/messages/" + other.id));
        return i;
    }

    public void show() {
        // When no activity is current, or it is not a NavbarBaseActivity, the call does nothing.
        if(Conf.currentActivity != null && Conf.currentActivity instanceof NavbarBaseActivity) {
            ((NavbarBaseActivity) Conf.currentActivity).addFragment(MessageThreadFragment.newInstance(this));
        }
    }

    public boolean isPriority() {
        if(thread.size() > 0) {
            Message m = thread.get(0);
            // A null status yields false, since equalsIgnoreCase(null) is false; the match ignores
            // case, so "priority" also counts.
            return m != null && "PRIORITY".equalsIgnoreCase(status) && m.direction == Message.Direction.FROM;
        }
        return false;
    }

    public boolean isUnread() {
        if(thread.size() > 0) {
            Message m = thread.get(0);
            return m != null && m.isUnread();
        }
        return false;
    }

    public void markRead() {
        try {
            Message toMark = null;
            for(Message m : thread) {
                // Keeps the FROM message with the greatest ctime; on equal ctime the earlier one
                // in the list stays, because the comparison is strict.
                if(m.direction == Message.Direction.FROM && (toMark == null || toMark.ctime < m.ctime)) {
                    toMark = m;
                }
            }

            // Nothing is sent when there is no incoming message or the newest one is already
            // viewed; otherwise the local Messaging state is updated and the API call's result is
            // ignored.
            if(toMark != null && toMark.viewed == Configuration.YesNo.N) {
                Messaging.markMessageRead(other);
                App.api.messageThreadAction(other.id, API.MessageThreadAction.read, new API.DummyCallback<APIResult>());
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void makePriority(final Runnable r) {
        App.api.messageThreadAction(other.id, API.MessageThreadAction.priority, new API.APICallback<APIResult>() {
            @Override
            public void gotAPI(APIResult apiResult) {
                Conf.toast("Prioritized Message!");
                // Credits are deducted locally only after the server reports success; on failure
                // nothing changes and r is not run.
                Conf.currentUser.credits -= Billing.PRIORITY_MESSAGE.price;
                marked_priority = Configuration.YesNo.Y;

                if(r != null) { r.run(); }
            }

            @Override
            public void requestFailed() {

            }
        });
    }
}
