/*
 * Binds one message thread to a ListView as a chat: an optional priority-offer row at the top, one
 * row per message, and a typing-status row at the bottom. notifyDataSetChanged recomputes whether
 * the top row exists, and getCount, getItem and getItemViewType all shift positions by it, so
 * every position mapping depends on that refresh having run. getView picks one of six layouts by
 * view type and rebinds each recycled view. The read-status marker appears only on the last
 * outgoing message after the newest incoming one. Setters for the thread, priority flag, chat
 * state and read-status block each trigger a refresh, and the priority and photo actions update
 * both the server and the local thread.
 */
package com.on.adapters;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.api.API;
import com.on.model.BlockType;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.Message;
import com.on.model.MessageThread;
import com.on.model.User;
import com.on.utils.CommonPopups;
import com.on.utils.Event;
import com.on.view.AsyncImageView;

import java.net.URL;

import org.jivesoftware.smackx.ChatState;

public class MessageThreadAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_OUTGOING = 0;
    private static final int VIEW_TYPE_INCOMING = 1;
    private static final int VIEW_TYPE_ERROR = 2;
    private static final int VIEW_TYPE_TIMESTAMP = 3;
    private static final int VIEW_TYPE_PRIORITY_UPGRADE = 4;
    private static final int VIEW_TYPE_TYPING = 5;



    private NavbarBaseActivity activity;
    private ListView list;

    private MessageThread thread;
    /**
     * Drives the text of the typing row; it starts as active, which shows an empty label.
     */
    private ChatState chatState = ChatState.active;

    /**
     * Set only by notifyDataSetChanged and read by the position mapping.
     */
    private boolean showPriorityButton = false;
    /**
     * Whether the thread is already priority; it switches the top row between confirmation text
     * and an offer.
     */
    private boolean isPriority = false;

    public MessageThreadAdapter(NavbarBaseActivity activity, MessageThread thread, ListView list) {
        this.activity = activity;
        this.thread = thread;
        this.list = list;
    }

    /**
     * Replacing the thread also takes its read-status block, so a block from the previous thread
     * does not stay attached.
     */
    public void setThread(MessageThread thread) {
        this.thread = thread;
        setMessageReadStatusBlock(thread.message_read_status_block);
        notifyDataSetChanged();
    }

    public void setIsPriority(boolean isPriority) {
        this.isPriority = isPriority;
        notifyDataSetChanged();
    }

    /**
     * Non-null while read status sits behind a purchase; outgoing rows then show an upgrade button
     * instead of read status.
     */
    private BlockType messageReadStatusBlock;

    public void setMessageReadStatusBlock(BlockType messageReadStatusBlock) {
        this.messageReadStatusBlock = messageReadStatusBlock;
        if (this.messageReadStatusBlock != null) {
            // Once the block's purchase succeeds, the block is dropped so read status shows, and
            // an event asks listeners to refresh this thread.
            this.messageReadStatusBlock.successRunnable = new Runnable() {
                @Override
                public void run() {
                    MessageThreadAdapter.this.messageReadStatusBlock = null;
                    MessageThreadAdapter.this.notifyDataSetChanged();
                    App.bus.post(new Event.RefreshMessageThread(thread));
                }
            };
        }
        notifyDataSetChanged();
    }

    public void setChatState(ChatState chatState) {
        this.chatState = chatState;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is recomputed on every refresh, before the list reads the count. It is true only
        // when at least one message has direction TO, and it decides whether row 0 is the priority
        // row.
        showPriorityButton = false;
        if (this.thread != null) {
            for (Message m : thread.thread) {
                if (m.direction == Message.Direction.TO) {
                    // an outgoing message exists, so offer priority
                    showPriorityButton = true;
                    break;
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: three messages with one outgoing give 1 + 3 + 1 = 5 rows; with none outgoing,
        // 4. A null thread throws inside the try and leaves the count at 0.
        int ret = 0;
        try {
            if (this.showPriorityButton) {
                ret = 1 + // add placeholder message for priority
                        thread.thread.size() + 1; // add 1 for the Type Status label
            }
            else {
                ret = thread.thread.size() + 1; // add 1 for the Type Status label
            }
        } catch (Exception e) {}
        return ret;
    }

    @Override
    public Message getItem(int position) {

        Message ret = null;

        // Positions outside the message list, such as the typing row or the priority row at 0,
        // throw inside the try and yield null.
        try {
            if (this.showPriorityButton) {
                // -1 to skip over placeholder row for priority
                ret = this.thread.thread.get(position - 1);
            }
            else {
                ret = this.thread.thread.get(position);
            }
        } catch (Exception e) {}

        return ret;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        if (position < 0)
            return -1;

        if (position == 0 && this.showPriorityButton) {
            return VIEW_TYPE_PRIORITY_UPGRADE;
        }

        // The last row is the typing label whatever the thread holds.
        if (position == getCount() - 1) {
            return VIEW_TYPE_TYPING;
        }

        Message m = getItem(position);

        // Order matters: a fake timestamp or an error wins over the message direction, and any
        // direction other than FROM is treated as outgoing.
        if (m.isFakeTimestamp)
            return VIEW_TYPE_TIMESTAMP;

        if (m.isError())
            return VIEW_TYPE_ERROR;

        if (m.direction == Message.Direction.FROM)
            return VIEW_TYPE_INCOMING;

        return VIEW_TYPE_OUTGOING;

    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Message m = getItem(position);
        User owner = thread.owner;
        User other = thread.other;

        int viewType = getItemViewType(position);

        View message = convertView;

        // A view is inflated only when none is recycled; the list recycles views per view type, so
        // a convertView already has the layout for this type.
        if (message == null) {
            if (viewType == VIEW_TYPE_ERROR) {
                message = View.inflate(activity, R.layout.message_error_row, null);
            } else if (viewType == VIEW_TYPE_PRIORITY_UPGRADE) {
                message = View.inflate(activity, R.layout.message_row_priority, null);
            } else  if (viewType == VIEW_TYPE_TIMESTAMP) {
                message = View.inflate(activity, R.layout.message_row_timestamp, null);
            } else  if (viewType == VIEW_TYPE_INCOMING) {
                message = View.inflate(activity, R.layout.message_row_incoming, null);
            } else  if (viewType == VIEW_TYPE_OUTGOING) {
                message = View.inflate(activity, R.layout.message_row_outgoing, null);
            } else if (viewType == VIEW_TYPE_TYPING) {
                message = View.inflate(activity, R.layout.message_row_typing, null);
            }
        }

        if (viewType == VIEW_TYPE_PRIORITY_UPGRADE) {
            TextView body = (TextView) message.findViewById(R.id.body);

            if (this.isPriority)
                body.setText(other.gender == Configuration.Gender.MAN ? R.string.thread_is_priority_man : R.string.thread_is_priority_woman);
            else
                body.setText(other.gender == Configuration.Gender.MAN ? R.string.make_priority_offer_man : R.string.make_priority_offer_woman);

            message.findViewById(R.id.chevron).setVisibility(this.isPriority ? View.GONE : View.VISIBLE);
            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MessageThreadAdapter.this.isPriority)
                        activity.toast("Already Marked Priority");
                    else
                        showPriorityPopup();
                }
            });
        }
        // The typing row's view is itself a TextView; any chat state other than composing or
        // paused clears it.
        if (viewType == VIEW_TYPE_TYPING) {
            if (this.chatState == ChatState.composing) {
                ((TextView) message).setText(other.name + " is typing...");
            } else if (this.chatState == ChatState.paused) {
                ((TextView) message).setText(other.name + " stopped typing.");
            } else {
                ((TextView) message).setText("");
            }
        }
        // Priority and typing rows have no message, so m is null for them and only message rows
        // pass this check.
        if (m != null) {

            if (viewType == VIEW_TYPE_ERROR) {
                ((TextView)message.findViewById(R.id.body)).setText(m.body);
            } else if (viewType == VIEW_TYPE_TIMESTAMP) {
                ((TextView) message.findViewById(R.id.body)).setText(m.body);
            } else if (viewType == VIEW_TYPE_INCOMING || viewType == VIEW_TYPE_OUTGOING) {

                // Incoming rows show the other user, outgoing rows the thread owner.
                User user = viewType == VIEW_TYPE_INCOMING ? other : owner;
                boolean isMedia = m.isMedia();

                TextView body = (TextView) message.findViewById(R.id.body);
                AsyncImageView profilePic = (AsyncImageView) message.findViewById(R.id.profile_pic);
                AsyncImageView media = (AsyncImageView) message.findViewById(R.id.media);
                View report = message.findViewById(R.id.report);
                ImageView triangle = (ImageView) message.findViewById(R.id.triangle);

                // Body and media views are reset on every bind, since a recycled row may hold
                // another message's picture; the placeholder shows until a thumbnail loads.
                body.setVisibility(isMedia ? View.GONE : View.VISIBLE);
                media.setVisibility(isMedia ? View.VISIBLE : View.GONE);
                media.clear();
                media.setImageResource(R.drawable.message_photo_placeholder);
                media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhotos();
                    }
                });

                if (viewType == VIEW_TYPE_INCOMING) {
                    // The report button shows only on incoming pictures; confirming reports the
                    // attachment, removes this message from the local thread and refreshes.
                    report.setVisibility(isMedia ? View.VISIBLE : View.GONE);
                    report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonPopups.showConfirm(activity, "Inappropriate Pic?", "Report this photo for being inappropriate?", new Runnable() {
                                @Override
                                public void run() {
                                    thread.other.report("ATTACHMENT", R.string.photo_reported);
                                    thread.thread.remove(m);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }

                profilePic.setCircular(true);
                profilePic.getUrl(user.getProfilePicUrl());
                profilePic.setOnClickListener(user.clickListener);

                // For support-account messages, newlines become <br> tags and each
                // whitespace-separated word that parses as a URL is replaced by a click-here link;
                // the rewritten text is stored back into m.body, and LinkMovementMethod makes the
                // links clickable.
                if (user.isSupportAccount()) {
                    m.body = m.body.replace("\n", "<br> ");
                    String[] split = m.body.split("\\s");

                    // replace each URL with a "click here" link
                    String message_prepared = "";
                    for (String word : split) {
                        try {
                            URL url = new URL(word);
                            message_prepared += "<a href=\"" + url + "\">" + body.getContext().getString(R.string.click_here) + "</a> ";
                        } catch (Exception e) {
                            message_prepared += word + " ";
                        }
                    }
                    body.setText(Html.fromHtml(message_prepared));
                    body.setMovementMethod(new LinkMovementMethod());

                }
                else {
                    // Other messages show the body as plain text with auto-linking off.
                    body.setText(m.body);
                    body.setAutoLinkMask(0);
                }

                if (viewType == VIEW_TYPE_INCOMING) {
                    // Incoming bubble and arrow colours follow the sender's gender, blue for MAN
                    // and pink otherwise.
                    body.setBackgroundResource(user.gender == Configuration.Gender.MAN ? R.drawable.message_blue_background : R.drawable.message_pink_background);
                    media.setBackgroundResource(user.gender == Configuration.Gender.MAN ? R.drawable.message_blue_background : R.drawable.message_pink_background);
                    triangle.setImageResource(user.gender == Configuration.Gender.MAN ? R.drawable.messaging_blue_arrow : R.drawable.messaging_pink_arrow);

                    // The show-photos prompt appears for an incoming picture only while the thread
                    // has not turned media_show on.
                    message.findViewById(R.id.show_photos_holder).setVisibility(isMedia && !thread.media_show && m.direction == Message.Direction.FROM? View.VISIBLE : View.GONE);
                    message.findViewById(R.id.show_photos_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPhotos();
                        }
                    });

                } else if (viewType == VIEW_TYPE_OUTGOING) {

                    View readStatus = message.findViewById(R.id.read_status);
                    int lastSent = -1;

                    // last outgoing message after the most recent incoming one
                    for (int pos = getCount() - 1; pos >= 0 && getItemViewType(pos) != VIEW_TYPE_INCOMING; pos--) {
                        if (getItemViewType(pos) == VIEW_TYPE_OUTGOING) {
                            lastSent = pos;
                            break;
                        }
                    }

                    // Both markers and the read time are cleared first so a recycled row never
                    // keeps them from another message.
                    message.findViewById(R.id.upgrade).setVisibility(View.GONE);
                    readStatus.setVisibility(View.GONE);

                    ((TextView) message.findViewById(R.id.read_time)).setText("");

                    // With a read-status block, the last sent row offers the upgrade instead of
                    // showing read status.
                    if (this.messageReadStatusBlock != null) {
                        if (lastSent == position) {
                            message.findViewById(R.id.upgrade).setVisibility(View.VISIBLE);
                            message.findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    messageReadStatusBlock.show(Conf.currentActivity);
                                }
                            });
                        }
                    }
                    else {
                        // Without a block, the last sent row shows a check and the read label when
                        // viewed is Y, and the unread label otherwise.
                        if (lastSent == position) {
                            readStatus.setVisibility(View.VISIBLE);
                            message.findViewById(R.id.read_check).setVisibility(m.viewed == Configuration.YesNo.Y ? View.VISIBLE : View.GONE);
                            ((TextView) message.findViewById(R.id.read_time)).setText(m.viewed == Configuration.YesNo.Y ? R.string.read : R.string.unread);
                        }
                    }

                }

                // Pictures load only once the thread shows media, or for the owner's own TO
                // messages.
                if (isMedia && (thread.media_show || m.direction == Message.Direction.TO)) {

                    // The id is every digit of the body run together, e.g. a body of "a12b3" gives
                    // 123. A positive id loads the thumbnail and opens the full picture from
                    // MediaCache on click, while 0 keeps the loading indicator.
                    final int mediaId = Integer.parseInt(m.body.replaceAll("[^0-9]", ""));
                    if (mediaId > 0) {
                        media.getMedia(mediaId, MediaPath.MediaPathSize.THUMB);
                        media.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MediaCache.get(mediaId, new MediaCache.GotMediaCB() {
                                    @Override
                                    public void gotMedia(Media m) {
                                        if (m != null) {
                                            m.showFullscreen();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    else if (mediaId == 0) {
                        media.setShowLoading(true);
                    }

                }

            }
        }

        return message;

    }

    /**
     * Asks the user to confirm, showing the price. On confirm, enough credits make the thread
     * priority on the server and then set the local flag; otherwise the billing screen for that
     * item opens.
     */
    public void showPriorityPopup() {
        String him = thread.other.gender == Configuration.Gender.MAN ? "his" : "her";
        CommonPopups.showConfirm(activity, "Make Priority?", "Deliver this to the top of " + him + " inbox?\n\nCosts " + Billing.PRIORITY_MESSAGE.price + " credits.", new Runnable() {
            @Override
            public void run() {
                if (Conf.currentUser.credits >= Billing.PRIORITY_MESSAGE.price) {
                    thread.makePriority(new Runnable() {
                        @Override
                        public void run() {
                            setIsPriority(true);
                        }
                    });
                } else {
                    activity.showBilling(Billing.PRIORITY_MESSAGE);
                }
            }
        });
    }

    /**
     * Remembers the first visible row and its pixel offset, turns media on for the thread and
     * rebuilds the list, then restores that scroll position so the view does not jump; finally it
     * sends the media_show action for the other user to the API.
     */
    private void showPhotos() {

        int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        thread.media_show = true;
        notifyDataSetInvalidated();

        list.setSelectionFromTop(index, top);

        App.api.messageThreadAction(thread.other.id, API.MessageThreadAction.media_show, new API.DummyCallback<>());

    }

}
