/*
 * Shows a one-to-one chat with another user. It loads the conversation from the API and inserts
 * timestamp rows between messages. The user can send text and photos, rate the conversation, and
 * report, block or delete it. The fragment can be built from a thread or from a user, but only the
 * other user is kept, and each resume reloads the thread by that user's id. The loaded thread, its
 * message list and the adapter are then shared by the menu, the send paths and the App.bus event
 * handlers, which apply live messages, read receipts, chat states and keyboard changes on the UI
 * thread. The refreshing flag keeps reloads from overlapping and also holds them off while a photo
 * upload is in flight.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.adapters.MessageThreadAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.Messaging;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.android.stanzas.ReadReceipt;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.MessageThreadResult;
import com.on.api.result.PostMediaResult;
import com.on.api.result.RateMessageResult;
import com.on.model.BlockType;
import com.on.model.Interest;
import com.on.model.MediaPath;
import com.on.model.Message;
import com.on.model.MessageThread;
import com.on.model.User;
import com.on.utils.CommonPopups;
import com.on.utils.Event;
import com.on.utils.UserPrefs;
import com.on.utils.Util;
import com.on.view.AsyncImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.mime.TypedFile;

public class MessageThreadFragment extends BaseFragment {

    /**
     * The gap in seconds between consecutive messages above which a timestamp row is inserted.
     * Message ctime values are whole seconds, so 300 is five minutes.
     */
    private static final int TIME_BREAK_FOR_LINE = 300;

    private ListView list;
    public MessageThreadAdapter adapter;
    private EditText entry;
    private ImageButton cameraButton;

    /**
     * Null until the first successful load, even when the fragment was built from a thread. The
     * event handlers either check it for null or catch the exception that a null thread causes.
     */
    private MessageThread thread;
    /**
     * Becomes true once the loaded thread holds a message from the other user, or a live message
     * from them arrives. It drives the camera button's icon and decides whether a tap opens the
     * camera.
     */
    private boolean canSendPics = false;
    private View inputSection;

    private User otherUser = null;

    /**
     * Set when a live message from the other user is shown, so that onPause marks the thread read
     * only when something new arrived while it was visible.
     */
    private boolean receivedJabberMessage = false;

    private View rateHolderButtonsText;
    private TextView rateHolderTextText;

    private View userInfoHeader;

    /**
     * Keeps refresh() from starting a second load. sendPhotoMessage also sets it, so no reload can
     * replace the list while the placeholder row waits for the upload result.
     */
    private boolean refreshing = false;

    /**
     * After a load this is the same list object as thread.thread. Rows appended here, such as
     * local sends, error rows and photo placeholders, are therefore also in the thread handed to
     * the adapter.
     */
    private List<Message> messages = new ArrayList<>();

    /**
     * Passes a whole thread. onCreate keeps only its other user, and the thread itself is fetched
     * again from the API on resume.
     */
    public static MessageThreadFragment newInstance(MessageThread thread) {
        MessageThreadFragment fragment = new MessageThreadFragment();
        Bundle args = new Bundle();
        args.putSerializable("thread", thread);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a conversation starting from a user alone; the thread is fetched by this user's id on
     * resume.
     */
    public static MessageThreadFragment newInstance(User user) {
        MessageThreadFragment fragment = new MessageThreadFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Either argument works. A passed thread is dropped after its other user is taken, so
        // refresh() always starts from otherUser and the adapter is first created with a null
        // thread.
        thread = (MessageThread)getArguments().getSerializable("thread");
        if(thread != null) {
            otherUser = thread.other;
            thread = null;
        } else {
            otherUser = (User)getArguments().getSerializable("user");
        }
        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.messages, container, false);
        userInfoHeader = inflater.inflate(R.layout.messages_user_info_header, null);

        // Called here and again from populateViews after each load. With no thread yet, it only
        // hides the rating row.
        setupNiceRudeButtons();

        inputSection = findViewById(R.id.input);
        inputSection.setClickable(false);

        list = (ListView)findViewById(R.id.list);

        // Added before onActivityCreated sets the adapter. The header is filled by populateViews
        // and made visible after a successful load.
        list.addHeaderView(userInfoHeader);

        entry = (EditText)findViewById(R.id.entry);
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing notices go out only once a thread with another user has loaded. Each text
                // change sends one notice.
                if(thread != null && thread.other != null) {
                    Messaging.startedTyping(thread.other.id);
                }
            }
        });
        entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Sends on the keyboard's Send action, or on the key-down of Enter, so one Enter
                // press sends once. Returning true consumes every editor action, including those
                // that do not send.
                if (actionId == EditorInfo.IME_ACTION_SEND || ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    send();
                }
                return true;
            }
        });
        entry.requestFocus();
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        cameraButton = (ImageButton)findViewById(R.id.pic_attach);

        // This first pass runs with canSendPics still false, so the camera shows its disabled icon
        // until a load finds a message from the other user.
        populateViews();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with the null thread and this fragment's ListView. refresh() later
        // hands it the loaded thread through setThread.
        adapter = new MessageThreadAdapter(activity, thread, list);

        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconnects the messaging layer when it is down, so live messages, typing states and read
        // receipts can reach the handlers below.
        if(!Messaging.isConnected()) {
            Messaging.l("ThreadFragment.onShow, messaging not connected!");
            Messaging.connect();
        }

        // Registering routes the onEvent methods below to this fragment while it is resumed;
        // onPause undoes it.
        try { App.bus.register(this); } catch(Exception e) {}

        // Every resume reloads the whole thread, so messages that arrived while paused are picked
        // up.
        refresh();
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed title until a user is known.
        return otherUser != null ? otherUser.name : "Messages";
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a live incoming message sets this flag. A load already marks the thread read in
        // refresh().
        if(receivedJabberMessage) {
            thread.markRead();
        }

        receivedJabberMessage = false;

        try { App.bus.unregister(this); } catch(Exception e) {}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items appear only when the activity is showing this fragment and a thread has loaded.
        // The follow item is left out once the other user is followed.
        if(activity.currentFragment == this && thread != null && thread.other != null) {
            if (!thread.other.user_followed) {
                inflater.inflate(R.menu.follow_button, menu);
            }
            inflater.inflate(R.menu.user_control_option, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if(item.getItemId() == R.id.action_follow) {
            thread.other.follow();
            toast(R.string.user_followed);
            // Invalidating makes onCreateOptionsMenu run again, so the menu reflects the other
            // user's current followed flag.
            activity.supportInvalidateOptionsMenu();
        } else if(item.getItemId() == R.id.action_user_control) {
            handleGearButton();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void populateViews() {
        // API callbacks can arrive after the fragment is detached. Returning here avoids getString
        // and activity calls without a host.
        if(!isAdded()) return;

        setupNiceRudeButtons();

        cameraButton.setImageResource(
                canSendPics ?
                        R.drawable.camera :
                        R.drawable.camera_trans);
        // The listener reads canSendPics at tap time. The icon set just above reflects its value
        // when this method last ran.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(canSendPics) {
                    // A pending media block is shown first, and only its success path clears the
                    // block and opens the camera. If that path never runs, the block stays set and
                    // is shown again on the next tap.
                    if(otherUser.message_media_block != null) {
                        BlockType block = otherUser.message_media_block;
                        block.successRunnable = new Runnable() {
                            public void run() {
                                otherUser.message_media_block = null;
                                activity.startActivityForResult(CameraActivity.class, NavbarBaseActivity.MESSAGE_PHOTO_REQUEST);
                            }
                        };
                        block.show(activity);
                    } else {
                        activity.startActivityForResult(CameraActivity.class, NavbarBaseActivity.MESSAGE_PHOTO_REQUEST);
                    }
                } else {
                    toast(R.string.cant_send_photo);
                }
            }
        });

        // Runs on every populateViews pass, so how often male users see this warning is left to
        // showDialogOnce.
        if(Conf.currentUser.gender == Configuration.Gender.MAN) {
            CommonPopups.showDialogOnce(activity, getString(R.string.important), getString(R.string.men_show_respect_warning), null);
        }

        if (otherUser != null && otherUser.profile_image != null) {
            // Asks for the profile image variant for half the screen width, for example 540 on a
            // 1080-wide screen. The view is then sized to that variant's own width and height.
            MediaPath profile_image = otherUser.profile_image.getSize(Conf.getScreenWidth() / 2);
            AsyncImageView profile_pic = (AsyncImageView) userInfoHeader.findViewById(R.id.profile_pic);
            profile_pic.setLayoutParams(
                    new LinearLayout.LayoutParams(profile_image.width, profile_image.height));
            profile_pic.setOnClickListener(otherUser.clickListener);
            profile_pic.getUrl(otherUser.profile_image.getUrl(profile_image));

            // When the user has interests, the header uses the user_interested_in string with
            // their name and a comma-joined list. Otherwise it uses user_in_location and the
            // user's geo display text.
            if (otherUser.interests != null && otherUser.interests.size() > 0) {
                ((TextView) userInfoHeader.findViewById(R.id.username_info))
                        .setText(getString(R.string.user_interested_in, otherUser.name));
                String interestsStr = "";
                for (Interest interest : otherUser.interests) {
                    // The separator goes only before the second and later items, so "Music" and
                    // "Travel" become "Music, Travel" with no leading or trailing comma.
                    if (interestsStr.length() > 0) {
                        interestsStr += ", ";
                    }
                    interestsStr += interest.interest;
                }
                ((TextView) userInfoHeader.findViewById(R.id.interests)).setText(interestsStr);
            } else {
                ((TextView) userInfoHeader.findViewById(R.id.username_info))
                        .setText(getString(R.string.user_in_location, otherUser.name));
                ((TextView) userInfoHeader.findViewById(R.id.interests)).setText(otherUser.geo.display);
            }

            // The rating is scaled from 0–100 to five stars, so 80 shows as 4.0 stars. A missing
            // or zero rating hides the bar.
            if (otherUser.user_rating != null && otherUser.user_rating.rating > 0) {
                ((RatingBar) userInfoHeader.findViewById(R.id.user_rating)).setVisibility(View.VISIBLE);
                ((RatingBar) userInfoHeader.findViewById(R.id.user_rating)).setRating((otherUser.user_rating.rating / 100.0f) * 5.0f);
            } else
                ((RatingBar) userInfoHeader.findViewById(R.id.user_rating)).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the rate row from the current thread on each call. The row is hidden first, then
     * shown only when all of these hold: the keyboard is closed, a thread with rate data is
     * loaded, and the number of non-error messages from the other user is above zero but below
     * thread.rate.received. For example, with received = 5, three such messages show the row and
     * five keep it hidden. Each of the three buttons is pressed when thread.rate.toggle matches
     * its value, ignoring case.
     */
    public void setupNiceRudeButtons() {
        rateHolderButtonsText = findViewById(R.id.rate_buttons_text);
        rateHolderTextText = (TextView)rateHolderButtonsText.findViewById(R.id.rate_text);

        rateHolderButtonsText.setVisibility(View.GONE);

        if (!activity.keyboardShowing && thread != null && thread.rate != null) {
            if(messages != null) {
                int recvMessages = 0;
                for(Message message : messages) {
                    if(message.direction == Message.Direction.FROM && !message.isError()) {
                        recvMessages += 1;
                    }
                }

                if(recvMessages > 0 && recvMessages < thread.rate.received) {
                    rateHolderButtonsText.setVisibility(View.VISIBLE);
                }
            }

            rateHolderTextText.setText(thread.rate.text);
            rateHolderButtonsText.findViewById(R.id.rude).setPressed("RUDE".equalsIgnoreCase(thread.rate.toggle));
            rateHolderButtonsText.findViewById(R.id.nice).setPressed("NICE".equalsIgnoreCase(thread.rate.toggle));
            rateHolderButtonsText.findViewById(R.id.not_interested).setPressed("NOT_INTERESTED".equalsIgnoreCase(thread.rate.toggle));

            rateHolderButtonsText.findViewById(R.id.rude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateThread("RUDE");
                }
            });
            rateHolderButtonsText.findViewById(R.id.nice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateThread("NICE");
                }
            });
            rateHolderButtonsText.findViewById(R.id.not_interested).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateThread("NOT_INTERESTED");
                }
            });
        }
    }

    /**
     * Sends the rating for the other user. On success it records the choice and the time in
     * thread.rate and redraws the row, so the chosen button shows pressed; a failed request
     * changes nothing. Choosing RUDE also opens a block prompt at once, without waiting for the
     * API answer.
     */
    public void rateThread(final String rating) {
        App.api.rateThread(thread.other.id, rating, new API.APICallback<RateMessageResult>() {
            @Override
            public void gotAPI(RateMessageResult apiResult) {
                if (apiResult.credits > 0) {
                    Conf.currentUser.credits += thread.rate.credits;
                }
                if (apiResult.text != null && apiResult.text.length() > 0) {
                    toast(apiResult.text);
                }
                thread.rate.toggle = rating;
                // Stored as whole seconds since the epoch, the same unit as message ctime.
                thread.rate.last = (int) (System.currentTimeMillis() / 1000);
                setupNiceRudeButtons();
            }

            @Override
            public void requestFailed() {

            }
        });

        if(rating.equalsIgnoreCase("RUDE")) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.block_user_question)
                    .setMessage(R.string.block_user_description)
                    .setPositiveButton(R.string.block_user, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            thread.other.block();
                        }
                    })
                    .setNegativeButton(R.string.no_thanks, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Loads the thread for otherUser, which must already be set. A call made while a load or photo
     * upload is running returns at once. The loading popup appears only when there is nothing to
     * show yet, so later reloads update the list without it.
     */
    private void refresh() {
        if(refreshing) return;

        refreshing = true;
        if(messages == null || messages.isEmpty()) {
            showPopupLoading();
        }
        App.api.getMessageThread(otherUser.id, new API.APICallback<MessageThreadResult>() {
            @Override
            public void gotAPI(MessageThreadResult apiResult) {
                hideLoading();
                refreshing = false;

                // A result without a thread leaves the current thread and list untouched, though
                // the views are still repopulated below.
                if(apiResult.messages != null) {
                    thread = apiResult.messages;
                    otherUser = thread.other;
                    messages = thread.thread;

                    activity.supportInvalidateOptionsMenu();

                    // A message block ends the load here. The block is shown, and its failure path
                    // closes the fragment. The list, header, read state and photo permission stay
                    // as they were.
                    if(otherUser.message_block != null) {
                        otherUser.message_block.failureRunnable = new Runnable() {
                            public void run() {
                                finish();
                            }
                        };
                        otherUser.message_block.show(activity);
                        return;
                    }

                    // Reversed in place. Afterwards index 0 is the message the leading timestamp
                    // row is built from, and new rows from sends and live messages go on the end.
                    Collections.reverse(messages);

                    // parse messages and add in the time messages
                    if(messages.size() > 0)
                    {
                        // The leading timestamp row is labelled with the first message's time. Its
                        // own ctime is set to now and is not used for the label.
                        Message startingFake = new Message();
                        startingFake.ctime = (int) (System.currentTimeMillis() / 1000);
                        startingFake.body = Util.getMessageTimestamp(messages.get(0).ctime);
                        startingFake.isFakeTimestamp = true;
                        messages.add(0, startingFake);

                        // Each row is compared with the row after it, or with now for the last
                        // row. When the gap exceeds TIME_BREAK_FOR_LINE, a timestamp row labelled
                        // with the later time is inserted after it. size() is read again on each
                        // pass, so inserted rows extend the loop. Inserted rows carry ctime = now,
                        // so their gap to the next message is negative and they never get a row of
                        // their own. Example: for ctimes 1000, 1100 and 1500, 100 adds nothing and
                        // 400 adds a row labelled 1500. The last message then gets a row labelled
                        // now if over 300 seconds have passed.
                        for(int i=1;i<messages.size();i++)
                        {
                            Message m = messages.get(i);

                            Message next;
                            if(i+1 == messages.size()) {
                                next = null;
                            } else {
                                next = messages.get(i + 1);
                            }

                            int nextTime;
                            if(next == null) {
                                nextTime = (int) (System.currentTimeMillis() / 1000);
                            } else {
                                nextTime = next.ctime;
                            }
                            int totalTime = nextTime - m.ctime;

                            if(totalTime > TIME_BREAK_FOR_LINE) {
                                Message fake = new Message();
                                fake.ctime = (int) (System.currentTimeMillis() / 1000);
                                fake.body = Util.getMessageTimestamp(nextTime);
                                fake.isFakeTimestamp = true;
                                messages.add(i + 1, fake);
                            }
                        }
                    }

                    // The priority flag and the thread reach the adapter before
                    // notifyDataSetChanged redraws the rows.
                    adapter.setIsPriority(thread.marked_priority == Configuration.YesNo.Y);
                    adapter.setThread(thread);
                    adapter.notifyDataSetChanged();
                    showEmptyListText(messages.size() == 0, R.string.empty_message_thread);
                    // Scrolls to the bottom now and again after 500 ms, so rows laid out after the
                    // first pass are also scrolled past.
                    scrollDown();
                    list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollDown();
                        }
                    }, 500);

                    // Counts rows by direction. Any row not marked FROM lands in the sent count.
                    if(messages != null) {
                        int sentMessages = 0;
                        int recvMessages = 0;
                        for(Message message : messages) {
                            if(message.direction == Message.Direction.FROM) {
                                recvMessages += 1;
                            } else {
                                sentMessages += 1;
                            }
                        }

                        // photos can only be sent once the other user has replied
                        canSendPics = recvMessages > 0;
                    }
                }

                // Runs even when the result had no thread, so the header and camera reflect
                // whatever otherUser and canSendPics hold now.
                populateViews();

                // A first load that brought no thread has nothing to mark.
                if(thread != null) {
                    thread.markRead();
                }

                // Only a completed load, with no message block, reaches this step and reveals the
                // header.
                userInfoHeader.setVisibility(View.VISIBLE);
            }

            @Override
            public void requestFailed() {
                // On failure, only the empty-list text changes. Clearing the flag lets the next
                // resume or refresh event try again.
                hideLoading();
                refreshing = false;

                showEmptyListText(messages.size() == 0, R.string.empty_message_thread);
            }
        });

    }

    /**
     * Keyboard changes re-run the rate-row checks, which keep the row hidden while the keyboard is
     * open.
     */
    public void onEvent(Event.SoftKeyboardChanged e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupNiceRudeButtons();
            }
        });
    }

    /**
     * Reloads only when the event's thread has the same other user as the loaded thread. With no
     * thread loaded, the event is ignored.
     */
    public void onEvent(final Event.RefreshMessageThread e) {
        if(e != null && e.thread != null && thread != null) {
            if(e.thread.other != null && thread.other != null) {
                if(e.thread.other.id == thread.other.id) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles live messages from the loaded thread's other user only. The new row takes the
     * current time as its ctime and gets no timestamp row.
     */
    public void onEvent(final Messaging.IncomingMessage msg) {
        if(msg.user != null && thread != null && thread.other != null) {
            if(msg.user.id == thread.other.id) {
                Messaging.l("Fragment.IncomingMessage!");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        receivedJabberMessage = true;

                        Message message = new Message(msg.text);
                        message.direction = Message.Direction.FROM;
                        message.ctime = (int) (System.currentTimeMillis() / 1000);
                        if (msg.isError) {
                            message.setError();
                        }
                        messages.add(message);
                        adapter.notifyDataSetChanged();

                        // we were just messaged by this user, so we can send them pics
                        if (!canSendPics) {
                            // The reload recomputes canSendPics from the server's list. It does
                            // nothing if a load is already running.
                            canSendPics = true;
                            refresh();
                        }

                        populateViews();

                        // Error messages are shown but not acknowledged as read, and they do not
                        // update the activity's pushed events.
                        if (!msg.isError) {
                            Messaging.markMessageRead(msg.user);
                            activity.updatePushedEvents();
                        }
                    }
                });
            }
        }
    }

    /**
     * Walks back from the end of the adapter and marks only the newest outgoing row as viewed;
     * earlier outgoing rows keep their state. With no thread loaded, the null dereference lands in
     * the outer catch and the receipt is dropped.
     */
    public void onEvent(final ReadReceipt receipt) {
        try {
            if(receipt.getOtherUserId() == thread.other.id) {
                Messaging.l("Fragment.ReadReceipt!");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            for(int i=adapter.getCount()-1;i>=0;i--) {
                                Message message = adapter.getItem(i);
                                if(message != null && message.direction == Message.Direction.TO) {
                                    message.viewed = Configuration.YesNo.Y;
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the other user's typing state to the adapter. With no thread loaded, the exception is
     * printed and the event is dropped.
     */
    public void onEvent(final Event.ChatStateChangedEvent event) {
        try {
            if (event.userId == thread.other.id) {
                Messaging.l("Fragment.ChatStateChanged: " + event.state);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            adapter.setChatState(event.state);
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whitespace-only input is ignored. The entry is cleared and the text is appended as a local
     * row right away, without waiting for delivery. A failed delivery later adds a separate error
     * row and leaves the sent row unchanged.
     */
    private void send() {
        String text = entry.getText().toString().trim();

        if(text.length() > 0) {
            try {
                Messaging.l("Fragment.send(), connected: " + Messaging.isConnected());

                entry.setText("");
                otherUser.sendMessage(text, new User.SendMessageCB() {
                    @Override
                    public void sendComplete(boolean success) {
                        if(!success) {
                            Message error = new Message("Error sending message, please check your connection and try again.");
                            error.setError();
                            messages.add(error);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                messages.add(new Message(text));
                adapter.notifyDataSetChanged();

                // Tells inbox listeners to reload after each send.
                App.bus.post(new Event.RefreshInbox());
            } catch (Exception e) {
                // Any exception here, for instance when no user is set, shows a toast; by then the
                // entry may already be cleared.
                toast("Failed to send message.");
            }
        }
    }

    /**
     * Male users get a confirm dialog before sending a photo to a user they have not been warned
     * about. This happens at most five times across all conversations, counted in
     * message_pic_confirms. The per-user flag is set before the count is checked, so once five
     * prompts are used, each new user is marked and the photo goes straight out. For example, a
     * sixth new user finds the count at 5, so there is no prompt and sendPhotoMessage runs.
     */
    public void confirmSendPhotoMessage() {
        if(Conf.currentUser.gender == Configuration.Gender.MAN &&
                !UserPrefs.getBool("message_pic_warning_" + thread.other.id, false)) {

            UserPrefs.putBool("message_pic_warning_" + thread.other.id, true);

            String warning = getString(R.string.send_photo_warning);

            int totalPrompts = UserPrefs.getInt("message_pic_confirms", 0);
            if(totalPrompts < 5) {
                UserPrefs.putInt("message_pic_confirms", totalPrompts + 1);
                CommonPopups.showConfirm(activity, getString(R.string.send_photo), warning, new Runnable() {
                    @Override
                    public void run() {
                        sendPhotoMessage();
                    }
                });

                return;
            }
        }

        sendPhotoMessage();
    }

    /**
     * The placeholder row stays in the list and is rewritten in place when the upload finishes, or
     * becomes an error row when it fails.
     */
    private void sendPhotoMessage() {
        // Set before the placeholder is added, so a reload cannot swap out the list that holds it.
        // gotAPI or photoFailed clears it again.
        refreshing = true;

        final Message fakeMessage = new Message("Sending Photo...");
        messages.add(fakeMessage);
        adapter.notifyDataSetChanged();

        // The name carries the current time in milliseconds and lives in the app's private files
        // directory. The file is deleted after both success and failure.
        final String filename = activity.getFilesDir().getPath() + "/post_" + System.currentTimeMillis() + ".jpg";
        final File uploadFile = new File(filename);
        // Compression and the upload call run off the UI thread. The image is taken from Conf and
        // cleared once written, so another send needs a new image in Conf.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap image = Conf.getImageData();
                    FileOutputStream out = new FileOutputStream(uploadFile);
                    // Encodes JPEG at quality 90. The log line reports the size in megabytes, so
                    // 524288 bytes logs 0.5.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    l("JPG90: " + ((float)uploadFile.length() / 1024.0f / 1024.0f));
                    Conf.clearImageData();

                    App.api.uploadPrivateImage(new TypedFile("image/jpeg", uploadFile), otherUser.id, Conf.imageMetadata, new API.APICallback<PostMediaResult>() {
                        @Override
                        public void gotAPI(PostMediaResult apiResult) {
                            uploadFile.delete();
                            // Clearing this flag lets refresh() run again.
                            refreshing = false;

                            // done uploading, point the placeholder message at the uploaded media
                            fakeMessage.body = "[MEDIA:" + apiResult.media_id + "]";

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void requestFailed() {
                            photoFailed(fakeMessage, uploadFile);
                        }
                    });
                } catch (Exception e) {
                    // Any failure while writing the file or starting the upload turns the
                    // placeholder into an error row on the UI thread.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoFailed(fakeMessage, uploadFile);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The placeholder row becomes an error row, and the thread may reload again.
     */
    private void photoFailed(Message fakeMessage, File uploadFile) {
        // The temporary file is removed whether or not it was fully written.
        uploadFile.delete();
        refreshing = false;
        fakeMessage.body = "Error sending photo, please check your connection and try again.";
        fakeMessage.setError();
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls to the bottom in two posted steps: a one-pixel nudge, then a 250 ms scroll by
     * Integer.MAX_VALUE pixels, which the ListView ends at its last row. The nested post starts
     * the long scroll only after the nudge has been handled.
     */
    private void scrollDown() {
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollBy(-1, 1);
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        list.smoothScrollBy(Integer.MAX_VALUE, 250);
                    }
                });
            }
        });
    }

    /**
     * Builds the thread options only after the other user's block state is known, with a loading
     * popup in between. Report and block or unblock appear only for non-support accounts, and the
     * block entry becomes unblock when the user is already blocked. Priority and delete are always
     * offered.
     */
    private void handleGearButton() {

        showPopupLoading();

        UserCache.isUserBlocked(thread.other.id, new UserCache.GotUserBlockedCB() {
            @Override
            public void gotUserBlocked(boolean isBlocked) {
                hideLoading();

                CommonPopups.PopupBuilder builder = new CommonPopups.PopupBuilder(activity);

                builder.setTitle(getString(R.string.thread_options));

                DialogInterface.OnClickListener reasonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String reason = null;
                        // Maps the report dialog's buttons to reasons: negative is RUDE, neutral
                        // is SPAM and positive is OTHER. Any other value sends no report.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            reason = "RUDE";
                        }

                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            reason = "SPAM";
                        }

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            reason = "OTHER";
                        }

                        if (reason != null) {
                            thread.other.report(reason);
                        }
                    }
                };

                if (!thread.other.isSupportAccount()) {
                    builder.addButton(getString(R.string.report_user), null, new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setTitle(R.string.report_reason)
                                    .setMessage(R.string.why_are_you_reporting)
                                    .setNegativeButton(R.string.rude, reasonListener)
                            .setNeutralButton(R.string.spam, reasonListener)
                                    .setPositiveButton(R.string.other, reasonListener)
                                    .create();
                            dialog.show();
                        }
                    });

                    if (isBlocked) {

                        // The unblock string is formatted with the user's name and then placed
                        // into the are-you-sure string to make the confirmation text.
                        String confirmation = String.format(getString(R.string.are_you_sure_you_want_to), String.format(getString(R.string.unblock), thread.other.name));

                        builder.addButton(getString(R.string.unblock_user), confirmation, new Runnable() {
                            @Override
                            public void run() {
                                thread.other.unblock();
                            }
                        });
                    } else {

                        String confirmation = String.format(getString(R.string.block_explanation), thread.other.name);

                        builder.addButton(getString(R.string.block_user), confirmation, new Runnable() {
                            @Override
                            public void run() {
                                thread.other.block();
                            }
                        });
                    }
                }

                builder.addButton(getString(R.string.priority_message), null, new Runnable() {
                    @Override
                    public void run() {
                        adapter.showPriorityPopup();
                    }
                });

                // On success, the inbox is told to reload and the fragment closes. On failure, the
                // thread stays open and shows an error toast.
                builder.addButton(getString(R.string.delete_thread), getString(R.string.are_you_sure_you_want_to_delete), new Runnable() {
                    @Override
                    public void run() {

                        showPopupLoading();

                        App.api.messageThreadAction(thread.other.id, API.MessageThreadAction.delete, new API.APICallback<APIResult>() {
                            @Override
                            public void gotAPI(APIResult apiResult) {
                                hideLoading();
                                App.bus.post(new Event.RefreshInbox());
                                finish();
                            }

                            @Override
                            public void requestFailed() {
                                hideLoading();
                                toast(R.string.error_deleting_thread);
                            }
                        });
                    }
                });

                builder.show();
            }
        });
    }
}
