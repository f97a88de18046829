/*
 * Builds the app's alert dialogs: user report, block and unblock choices, the action list for a
 * topic, yes or no confirmations, a reusable list builder, and a dialog with a limit on how often
 * it shows. Most entry points first store their context in a static field, because the private
 * getString and toast helpers read strings and show toasts through it. A chosen action often
 * passes through showConfirm, so it runs only after the user presses OK. showLimitedDialog counts
 * displays in user preferences. It keys the count on the dialog's title, message and button
 * labels.
 */
package com.on.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.on.activities.BaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.model.BlockType;
import com.on.model.Media;
import com.on.model.StatusUpdate;
import com.on.model.User;
import com.on.model.interfaces.Topic;

import java.util.ArrayList;
import java.util.List;

public class CommonPopups {
    /**
     * Shared by getString and toast; each entry point that sets it overwrites the previous value,
     * so it holds the most recent caller's context.
     */
    private static Context context;
    /**
     * Pairs an item label with the action to run when that item is tapped in showAlertOptions.
     */
    private static class AlertOption {
        public String title;
        public Runnable runnable;
        public AlertOption(String title, Runnable runnable) {
            this.title = title;
            this.runnable = runnable;
        }
    }


    /**
     * Every text in this dialog comes from the block object; accepting runs success, and
     * cancelling only closes the dialog.
     */
    public static void showCreditsBlock(Context context, final BlockType block, final Runnable success) {
        CommonPopups.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(block.title_popup)
                .setMessage(block.description_popup)
                .setPositiveButton(block.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (success != null) {
                            success.run();
                        }
                    }
                }).setNegativeButton(block.button_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Two steps: the first dialog picks report or block, then a confirm dialog runs the matching
     * user method on OK.
     */
    public static void showBlockPopup(Context context, final User user) {
        CommonPopups.context = context;

        // The array order fixes the indices the click handler tests: 0 is report and 1 is block.
        final String[] sUserControlOptions = {getString(R.string.report_user), getString(R.string.block_user)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.user_control))
        .setItems(sUserControlOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String title = "";
                String message = "";
                Runnable runnable = null;

                if (which == 0) {
                    title = String.format(getString(R.string.report), user.name);
                    // The formatted report action is nested inside the "are you sure you want to"
                    // template, so the message repeats the title's wording.
                    message = String.format(getString(R.string.are_you_sure_you_want_to), String.format(getString(R.string.report), user.name));
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            user.report();
                        }
                    };
                } else if (which == 1) {
                    title = String.format(getString(R.string.block), user.name);
                    message = String.format(getString(R.string.block_explanation), user.name);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            user.block();
                        }
                    };
                }
                // Cancelling the confirm dialog does nothing; only OK runs the chosen action.
                showConfirm(context, title, message, runnable);
            }
        }).setNegativeButton(getString(R.string.cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Same two-step flow as showBlockPopup, but report calls the API directly and the second
     * choice unblocks.
     */
    public static void showUnblockPopup(Context context, final User user) {
        CommonPopups.context = context;

        final String[] sUserControlOptions = {getString(R.string.report_user), getString(R.string.unblock_user)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.user_control))
        .setItems(sUserControlOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String action = "";
                Runnable runnable = null;

                if (which == 0) {
                    action = String.format(getString(R.string.report), user.name);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The reason is an empty string and the result goes to a dummy
                            // callback, so the toast shows as soon as the request is sent, not
                            // when it succeeds.
                            App.api.reportUser(user.id, "", new API.DummyCallback<>());
                            toast(getString(R.string.user_reported));
                        }
                    };
                } else if (which == 1) {
                    action = String.format(getString(R.string.unblock), user.name);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            user.unblock();
                        }
                    };
                }
                // Unlike the block popup, both choices share the generic user-control title, and
                // the chosen action fills the confirmation template.
                showConfirm(context, getString(R.string.user_control), String.format(getString(R.string.are_you_sure_you_want_to), action), runnable);
            }
        }).setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Labels are copied in list order, so the tapped index which maps back to the same
     * AlertOption. The cancel label is read through the static context, which the caller must
     * already have set.
     */
    public static void showAlertOptions(Context context, final List<AlertOption> options) {
        String[] strings = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            strings[i] = options.get(i).title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                options.get(which).runnable.run();
            }
        }).setNegativeButton(getString(R.string.cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The options depend on ownership. A topic posted by someone else offers only report. The
     * current user's own topic offers share, then set as profile picture for media, then delete.
     */
    public static void showTopicDetailActions(final BaseActivity activity, final Topic topic) {
        CommonPopups.context = activity;
        // With no topic or owner, no dialog shows, because the ownership test below needs
        // topic.user.
        if (topic == null || topic.user == null) {
            return;
        }

        final boolean isMedia = topic instanceof Media;

        final ArrayList<AlertOption> options = new ArrayList<AlertOption>();

        // The owner's id is compared with the logged-in user's id, so Conf.currentUser must be
        // non-null here.
        if (topic.user.id != Conf.currentUser.id) {
            options.add(new AlertOption(getString(isMedia ? R.string.report_pic : R.string.report_status), new Runnable() {
                @Override
                public void run() {
                    App.api.topicAction(topic.getType(), topic.id, API.MediaAction.report, new API.DummyCallback<>());
                    toast(getString(isMedia ? R.string.pic_reported : R.string.status_reported));
                }
            }));
        } else {
            options.add(new AlertOption(getString(R.string.share), new Runnable() {
                @Override
                public void run() {
                    // The share link is built from the topic's type and id.
                    String url = "http://site.example/" + topic.getType() + "/" + topic.id;

                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    if (topic instanceof Media) {
                        Media media = (Media)topic;
                        // A missing caption, missing text or empty text gives the generic subject
                        // and message; otherwise the caption text appears in both.
                        if (media.caption == null || media.caption.getText() == null || media.caption.getText().length() <= 0) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Site.example - Pic");
                            intent.putExtra(Intent.EXTRA_TEXT, "Check out my photo from Site.example\n\n" + url);
                        } else {
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Site.example - " + media.caption.getText());
                            intent.putExtra(Intent.EXTRA_TEXT, "Check out my photo from Site.example\n\n" + media.caption.getText() + "\n" + url);
                        }

                        // Media is shared through a chooser started from the static context; a
                        // status update starts the send intent directly from the activity.
                        context.startActivity(Intent.createChooser(intent, "Share Site.example Pic"));
                    } else if (topic instanceof StatusUpdate) {
                        StatusUpdate status = (StatusUpdate)topic;
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Site.example - " + status.status);
                        intent.putExtra(Intent.EXTRA_TEXT, "Check out my status update on Site.example\n\n" + status.status + "\n" + url);

                        activity.startActivity(intent);
                    }
                }
            }));

            if (topic instanceof Media) {
                options.add(new AlertOption(getString(R.string.set_profile_pic), new Runnable() {
                    @Override
                    public void run() {
                        // The loading popup opens before the request and is hidden in both the
                        // success and the failure callback.
                        activity.showPopupLoading();
                        App.api.topicAction(topic.getType(), topic.id, API.MediaAction.setprofile, new API.APICallback<APIResult>() {
                            @Override
                            public void gotAPI(APIResult apiResult) {
                                activity.hideLoading();
                                // On success the cached user gets the new profile image locally,
                                // and the events let listeners refresh without fetching the user
                                // again.
                                Conf.currentUser.profile_image = (Media)topic;
                                App.bus.post(new Event.ProfilePicUpdated((Media) topic));
                                App.bus.post(new Event.WhosOnRefresh());
                            }

                            @Override
                            public void requestFailed() {
                                activity.hideLoading();
                            }
                        });
                    }
                }));
            }

            // Choosing delete only opens a confirm dialog; the delete request is sent after the
            // user presses OK there.
            options.add(new AlertOption(getString(isMedia ? R.string.delete_pic : R.string.delete_status), new Runnable() {
                @Override
                public void run() {
                    String action = getString(isMedia ? R.string.delete_your_pic : R.string.delete_your_status);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            activity.showPopupLoading();
                            App.api.topicAction(topic.getType(), topic.id, API.MediaAction.delete, new API.APICallback<APIResult>() {
                                @Override
                                public void gotAPI(APIResult apiResult) {
                                    activity.hideLoading();
                                    // Posted first, so listeners drop the topic whether or not it
                                    // was the profile picture.
                                    App.bus.post(new Event.TopicDeleted(topic));

                                    // the deleted pic was the profile pic: reload the user
                                    if (isMedia && Conf.currentUser.profile_image != null && topic.id == Conf.currentUser.profile_image.id) {
                                        Conf.refreshLoggedInUser(new UserCache.GotUserCB() {
                                            @Override
                                            public void gotUser(User user) {
                                                // The profile image comes from the freshly loaded
                                                // user, so it reflects whatever replaced the deleted
                                                // picture.
                                                App.bus.post(new Event.ProfilePicUpdated(user.profile_image));
                                                App.bus.post(new Event.WhosOnRefresh());
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void requestFailed() {
                                    activity.hideLoading();
                                    // On failure the loading popup closes and a fixed failure
                                    // message is shown.
                                    toast("Failed to delete pic");
                                }
                            });
                        }
                    };
                    showConfirm(activity, getString(isMedia ? R.string.delete_pic : R.string.delete_status), String.format(getString(R.string.are_you_sure_you_want_to), action), runnable);
                }
            }));

        }

        showAlertOptions(activity, options);
    }


    /**
     * Same as the full form, with the cancel button shown.
     */
    public static void showConfirm(Context context, String title, String message, Runnable successCB) {
        showConfirm(context, title, message, true, successCB);
    }

    /**
     * Resource ids are resolved through the given context before the call reaches the full form,
     * which stores it.
     */
    public static void showConfirm(Context context, int title, int message, boolean showCancel, Runnable successCB) {
        showConfirm(context, context.getString(title), context.getString(message), showCancel, successCB);
    }

    /**
     * Null or empty title and message are left off the dialog. OK runs successCB when it is
     * non-null. Cancel, shown only when showCancel is true, just closes the dialog.
     */
    public static void showConfirm(Context context, String title, String message, boolean showCancel, final Runnable successCB) {
        CommonPopups.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        if (showCancel) {
            builder.setNegativeButton(getString(R.string.cancel), null);
        }
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (successCB != null) {
                    successCB.run();
                }
            }
        });

        builder.create();
        builder.show();
    }


    /**
     * Information only: a fixed title and description, and OK just closes the dialog.
     */
    public static void showFilterHelp(Context context) {
        CommonPopups.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_filters);
        builder.setMessage(R.string.message_filters_description);
        builder.setPositiveButton(R.string.okay, null);

        builder.create();
        builder.show();
    }


    /**
     * Shows the toast only when the static context is a BaseActivity; otherwise the text is
     * dropped.
     */
    private static void toast(String s) {
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).toast(s);
        }
    }


    /**
     * Reads through the static context, so an entry point must store a context before this runs.
     */
    private static String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Builds an item list whose entries can each ask for confirmation. addButton appends to three
     * parallel lists, so one index holds a button's label, its confirmation text and its action.
     */
    public static class PopupBuilder {
        private String title = "";
        private final ArrayList<String> options = new ArrayList<String>();
        private final ArrayList<String> confirmations = new ArrayList<String>();
        private final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        /**
         * Copied into the static field when show runs, so the getString calls inside show use this
         * builder's context.
         */
        private final Context context;

        public PopupBuilder(Context context) {
            this.context = context;
        }

        public PopupBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PopupBuilder setTitle(int title) {
            return setTitle(context.getString(title));
        }

        public PopupBuilder addButton(String message, String confirmation, Runnable runnable) {
            this.options.add(message);
            this.confirmations.add(confirmation);
            this.runnables.add(runnable);
            return this;
        }

        /**
         * A confirmation id of 0 or less becomes null, and that button then runs its action
         * straight away with no confirm step.
         */
        public PopupBuilder addButton(int message, int confirmation, Runnable runnable) {
            return addButton(
                    context.getString(message),
                    confirmation > 0 ? context.getString(confirmation) : null,
                    runnable
            );
        }

        public void show() {
            CommonPopups.context = context;

            // The labels go into an array in list order, so the dialog's index matches the other
            // two lists.
            final String[] sOptions = new String[options.size()];
            options.toArray(sOptions);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title)
                    .setItems(sOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The tapped index which selects the same position in all three lists.
                            String confirmation = confirmations.get(which);
                            Runnable runnable = runnables.get(which);

                            // A non-empty confirmation opens a confirm dialog under the generic
                            // user-control title; otherwise the action runs immediately.
                            if (confirmation != null && confirmation.length() > 0) {
                                showConfirm(context, getString(R.string.user_control), confirmation, runnable);
                            } else {
                                runnable.run();
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel), null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Shows the dialog on the first call only, by using a limit of 1.
     */
    public static void showDialogOnce(Context context, String title, String message, List<Pair<String, Runnable>> buttons) {
        showLimitedDialog(context, title, message, buttons, 1);
    }

    /**
     * Shows a dialog with up to three buttons, at most numTimes times. hash joins the non-empty
     * title and message with each button label that is set, to form the preference key.
     */
    public static void showLimitedDialog(Context context, String title, String message, List<Pair<String, Runnable>> buttons, int numTimes) {
        try {
            String hash = "";
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null && title.length() > 0) {
                builder.setTitle(title);
                hash += title;
            }
            if (message != null && message.length() > 0) {
                builder.setMessage(message);
                hash += message;
            }

            if (buttons == null) {
                buttons = new ArrayList<>();
            }
            // A null or empty list gets a single OK button with no action; an empty list passed in
            // has that entry added to it.
            if (buttons.isEmpty()) {
                buttons.add(new Pair<>("OK", (Runnable) null));
            }
            try {
                // Position 0 is the positive button, 1 the neutral and 2 the negative; a null
                // entry at a position leaves that button off.
                final Pair<String, Runnable> button1 = buttons.get(0);
                if (button1 != null) {
                    hash += button1.first;
                    builder.setPositiveButton(button1.first, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (button1.second != null) {
                                button1.second.run();
                            }
                        }
                    });
                }

                // With one entry, get(1) throws and jumps to the catch below, so only the positive
                // button is set and the dialog is still shown.
                final Pair<String, Runnable> button2 = buttons.get(1);
                if (button2 != null) {
                    hash += button2.first;
                    builder.setNeutralButton(button2.first, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (button2.second != null) {
                                button2.second.run();
                            }
                        }
                    });
                }

                final Pair<String, Runnable> button3 = buttons.get(2);
                if (button3 != null) {
                    hash += button3.first;
                    builder.setNegativeButton(button3.first, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (button3.second != null) {
                                button3.second.run();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // fewer than three buttons were given
            }

            // have they shown this dialog enough times yet?
            SharedPreferences prefs = Conf.getUserPrefs();
            // Whitespace is removed, so the title "Hi there", the message "Read me" and the button
            // "OK" give the key "dialog_HithereReadmeOK". Changing any of these texts starts a new
            // count.
            String key = "dialog_" + hash.replaceAll("\\s", "");
            int shownCount = prefs.getInt(key, 0);

            // With numTimes 1, the first call reads 0, stores 1 and shows the dialog; later calls
            // read 1 and show nothing.
            if (shownCount < numTimes) {
                UserPrefs.putInt(key, shownCount + 1);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
        }

    }

}
