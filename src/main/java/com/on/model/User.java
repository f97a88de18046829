/*
 * Holds one user's profile fields and acts on them: follow, unfollow, report, block and message
 * calls go through App.api, while local counters, flags and caches change at once, without waiting
 * for the server reply. populateProfile fills the full profile view, and populateUserMiniProfile
 * fills the mini profile view; each also wires its buttons. Their click handlers update both
 * views, so both methods expect the two views to belong to the same screen. Navigation goes
 * through Conf.currentFragment or the NavbarBaseActivity passed in, and a message_block, when set,
 * gates opening a message thread.
 */
package com.on.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.fragments.EditProfileFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.fragments.ProfileFragment;
import com.on.utils.Util;
import com.on.view.AsyncImageView;
import com.on.view.FollowButton;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class User implements Serializable {

    public int id;

    /**
     * Empty by default so NameComparator and the name TextViews have a string even when no name
     * was ever set.
     */
    public String name = "";
    public String username = "";

    public int age;
    public Configuration.Gender gender;
    public String admin_type;
    
    public int credits = 0;
    public String zodiac;
    public UserInfo info;
    
    public int followers_cnt;
    public int following_cnt;
    public int like_cnt;
    public Geo geo;
    
    /**
     * Set by follow and cleared by unfollow; both read it first, so followers_cnt moves by at most
     * one per change of state.
     */
    public boolean user_followed; 
    
    public List<Interest> interests;
    
    public List<Badge> badges;

    public boolean permission_profile_request;

    public String orientation;

    public UserRating user_rating;

    public Media profile_image;
    /**
     * Returns null when there is no profile image, and the populate methods pass that null
     * straight to AsyncImageView.getUrl.
     */
    public String getProfilePicUrl() {
        return profile_image != null ? profile_image.getUrl(MediaPath.MediaPathSize.THUMB) : null;
    }

    /**
     * With these defaults, hasPermission is true and the online indicator is hidden until other
     * values are assigned.
     */
    public ProfileType profile_type = ProfileType.PUBLIC;
    public Configuration.YesNo online_now = Configuration.YesNo.N;

    public PermissionStatus permission_profile = PermissionStatus.NO;
    /**
     * When non-null, showMessageThread shows this block first and opens the thread only from its
     * successRunnable.
     */
    public BlockType message_block = null;
    public BlockType message_media_block = null;
    public boolean match_likedby = false;
    public ABTestingConfig configuration;
    public int visit_date;

    /**
     * populateProfile reads rating as a value out of 100.
     */
    public static class UserRating implements Serializable {
        public float rating;
        public int rating_cnt;
    }

    public enum ProfileType {
        PUBLIC,
        PRIVATE
    }
    
    public enum PermissionStatus {
        DENIED,
        NO,
        PENDING,
        YES
    }

    /**
     * Transient, so it is not serialized; Java deserialization does not rerun field initializers,
     * so on a deserialized User this field is null.
     */
    public transient View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            show();
        }
    };

    /**
     * Orders users by name ignoring case; throws NullPointerException if lhs.name is null.
     */
    public static class NameComparator implements Comparator<User>  {
        public int compare(User lhs, User rhs)  {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }

    /**
     * Shallow copy: lists, geo, info, image, rating and configuration objects are shared with the
     * original. online_now, message_media_block, match_likedby and visit_date are not copied and
     * keep their defaults in the new User.
     */
    public User copy() {
        User u = new User();
        u.id = id;
        
        u.name = name;
        u.username = username;
        
        u.age = age;
        u.gender = gender;
        u.credits = credits;
        u.zodiac = zodiac;
        
        u.followers_cnt = followers_cnt;
        u.following_cnt = following_cnt;
        u.like_cnt = like_cnt;
        
        
        u.geo = geo;
        u.info = info;
        
        u.profile_image = profile_image;
        
        u.user_followed = user_followed;

        u.profile_type = profile_type;

        u.permission_profile = permission_profile;
        
        u.interests = interests;
        u.badges = badges;
        u.admin_type = admin_type;

        u.permission_profile_request = permission_profile_request;
        u.message_block = message_block;

        u.orientation = orientation;

        u.configuration = configuration;
        u.user_rating = user_rating;
        
        return u;
    }
    
    public abstract static class SendMessageCB {
        public abstract void sendComplete(boolean success);
    }
    
    public static class ABTestingConfig implements Serializable {
        public int billing_free_days = 0;
    }
    
    /**
     * The callback gets true when the API returns a result and false on requestFailed; a null
     * callback is allowed and the message is still sent.
     */
    public void sendMessage(String msg, final SendMessageCB sendMessageCB) {
        App.api.sendMessage(id, msg, new API.APICallback<APIResult>() {
            public void gotAPI(APIResult api) {
                if (sendMessageCB != null)
                    sendMessageCB.sendComplete(true);
            }
            
            public void requestFailed() {
                if (sendMessageCB != null)
                    sendMessageCB.sendComplete(false);
            }
        });
    }

    /**
     * The local state changes right after the request is fired, whatever the server answers. On a
     * private profile without YES, the status becomes PENDING. Example: followers_cnt 10 with
     * user_followed false becomes 11 and true; a second call leaves it at 11.
     */
    public void follow() {
        App.api.userAction(this.id, API.UserAction.follow, new API.DummyCallback<>());
        if (!hasPermission()) {
            this.permission_profile = PermissionStatus.PENDING;
        }
        this.followers_cnt += user_followed ? 0 : 1;    
        this.user_followed = true;
    }
    
    /**
     * Only the count and flag are reverted; permission_profile keeps whatever follow set, such as
     * PENDING.
     */
    public void unfollow() {
        
        App.api.userAction(this.id, API.UserAction.unfollow, new API.DummyCallback<>());
        this.followers_cnt -= user_followed ? 1 : 0;
        this.user_followed = false;
    }

    public enum LocationDisplay {
        ALWAYS_CITY,
        CITY_IF_SAME_COUNTRY,
        ALWAYS_COUNTRY,
        CITY_AND_COUNTRY 
    }
    
    /**
     * Public profiles always pass; a private one passes only with YES, so NO, PENDING and DENIED
     * all return false.
     */
    public boolean hasPermission() {
        return !isPrivateProfile() || permission_profile == PermissionStatus.YES;
    }
    
    public boolean isPrivateProfile() {
        return profile_type == ProfileType.PRIVATE;
    }

    /**
     * Builds the intent from Conf.appContext with a URI ending in the id, e.g. id 42 gives
     * ".../user/42".
     */
    public Intent getShowProfileIntent(Context context) {
        Intent intent = new Intent(Conf.appContext, NavbarBaseActivity.class);
        intent.setData(Uri.parse("http://app.example/user/"+id));
        
        return intent;
    }

    /**
     * Case-insensitive, so "support" also matches; a null admin_type returns false.
     */
    public boolean isSupportAccount() {
        return this.admin_type != null && "SUPPORT".equalsIgnoreCase(this.admin_type);
    }
    /**
     * Only values strictly above 1000 are abbreviated, with exactly one fraction digit in the
     * default locale: 1500 gives "1.5k", while 1000 stays "1000".
     */
    public String getFormattedString(int val) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        nf.setMinimumIntegerDigits(1);
        return val > 1000 ?  nf.format((val/1000f))+"k" : ""+val; 
    }
    
    public void show() {
        showProfile();
    }

    /**
     * Does nothing when Conf.currentFragment is null.
     */
    public void showProfile() {
        if (Conf.currentFragment != null)
            Conf.currentFragment.addFragment(ProfileFragment.newInstance(this, null));
    }
    
    public void report() {
        report(null);
    }
    public void report(String reason) {
        report(reason, R.string.user_reported);
    }
    /**
     * Skipped when no user is signed in or when reporting oneself; the toast appears immediately,
     * not after the server replies.
     */
    public void report(String reason, int toastValue) {
        if (Conf.currentUser != null && Conf.currentUser.id != this.id) {
            App.api.reportUser(this.id, reason, new API.DummyCallback<>());
            Conf.toast(toastValue);
        }
    }
    
    /**
     * Besides the API call, records the id in UserCache at once so local state reflects the block
     * before the server answers.
     */
    public void block() {
        if (Conf.currentUser != null && Conf.currentUser.id != this.id) {
            App.api.userAction(this.id, API.UserAction.block, new API.DummyCallback<>());
            UserCache.addBlockedUser(this.id);
            Conf.toast(R.string.user_blocked);
        }
    }
    public void unblock() {
        if (Conf.currentUser != null && Conf.currentUser.id != this.id) {
            App.api.userAction(this.id, API.UserAction.unblock, new API.DummyCallback<>());
            UserCache.removeBlockedUser(this.id);
            Conf.toast(R.string.user_unblocked);
        }   
    }
    
    /**
     * v is the full profile view and miniProfile the mini one; the follow button handler here
     * updates both. Only the part from the try block onward is guarded: an exception there is
     * printed and the remaining fields stay unset.
     */
    public void populateProfile(final NavbarBaseActivity context, final View v, final View miniProfile) {

        final AsyncImageView profile_pic = (AsyncImageView)v.findViewById(R.id.profile_pic);
        profile_pic.setCircular(true);
        profile_pic.getUrl(this.getProfilePicUrl());
        
        ((TextView)v.findViewById(R.id.name)).setText(this.name);
        ((TextView)v.findViewById(R.id.age_location)).setText(this.getAgeLocationText(LocationDisplay.CITY_AND_COUNTRY));
        
        // The view is hidden, not just emptied, when there is no username, so no lone "@" shows.
        if (this.username != null && this.username.length() > 0) {
            v.findViewById(R.id.username).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.username)).setText("@" + this.username);
        } else {
            v.findViewById(R.id.username).setVisibility(View.GONE);
        }

        v.findViewById(R.id.online_now).setVisibility(this.online_now == Configuration.YesNo.Y ? View.VISIBLE : View.GONE);

        LinearLayout badgeHolder = (LinearLayout) v.findViewById(R.id.badge_holder);
        addBadges(badgeHolder, true);

        // Example: rating 80 gives 80 / 100 * 5 = 4 stars; zero or no rating hides the bar.
        if (this.user_rating != null && this.user_rating.rating > 0) {
            ((RatingBar)v.findViewById(R.id.user_rating)).setVisibility(View.VISIBLE);
            // rating is a percentage, shown on a five-star scale
            ((RatingBar)v.findViewById(R.id.user_rating)).setRating(this.user_rating.rating/100*5);
        } else {
            ((RatingBar)v.findViewById(R.id.user_rating)).setVisibility(View.GONE);
        }

        try {
            // Compared with Conf.currentUserId; isSelf hides follow and message and shows edit
            // profile.
            final boolean isSelf = this.id == Conf.currentUserId;
            
            TextView bio = (TextView) v.findViewById(R.id.bio);
            if (this.info != null && this.info.bio != null && this.info.bio.length() > 0) {
                bio.setVisibility(View.VISIBLE);
                bio.setText(this.info.bio);
            } else {
                bio.setVisibility(View.GONE);
            }
            
            final TextView url = (TextView) v.findViewById(R.id.url);
            if (this.info != null && this.info.url != null && this.info.url.length() > 0) {
                url.setVisibility(View.VISIBLE);
                url.setText(this.info.url.replace("http://", "").replace("https://",""));
                url.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(User.this.info.url));
                        context.startActivity(browserIntent);
                    }
                });
            } else {
                url.setVisibility(View.GONE);
            }
            
            final TextView followerCount = (TextView) v.findViewById(R.id.follower_count);
            TextView followingCount = (TextView) v.findViewById(R.id.following_count);
            TextView likesCount = (TextView) v.findViewById(R.id.likes_count);
            
            final FollowButton followButton = (FollowButton) v.findViewById(R.id.follow);
            followButton.setUser(User.this);
            followButton.setVisibility(isSelf ? View.GONE : View.VISIBLE);
            // Replaces the button's listener but calls the button's own onClick first, so
            // followers_cnt and user_followed are read after that handler has changed them.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    followButton.onClick(v);
                    followerCount.setText(User.this.getFormattedString(User.this.followers_cnt));
                    miniProfile.findViewById(R.id.mini_follow_holder).setVisibility(
                            User.this.user_followed ? View.GONE : View.VISIBLE);
                }
            });
            
            Button messageButton = (Button) v.findViewById(R.id.message);
            messageButton.setVisibility(isSelf ? View.GONE : View.VISIBLE);
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessageThread(context);
                }
            });
            
            Button editProfileButton = (Button) v.findViewById(R.id.edit_profile);
            editProfileButton.setVisibility(isSelf ? View.VISIBLE : View.GONE);
            editProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.addFragment(new EditProfileFragment());
                }
            });
            

            
            // Set after the listeners, with the abbreviated format of getFormattedString.
            followerCount.setText(getFormattedString(this.followers_cnt));
            followingCount.setText(getFormattedString(this.following_cnt));
            likesCount.setText(getFormattedString(this.like_cnt));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the holder first, so calling this again replaces the badges rather than adding more.
     * b.text_color is given without a leading "#", since one is prepended before parsing.
     */
    public void addBadges(View v, boolean showText) {
        if (v != null) {
            final LinearLayout badgeHolder = (LinearLayout) v;
            badgeHolder.removeAllViews();

            if (this.badges != null && this.badges.size() > 0) {
                for (Badge b : this.badges) {
                    // Inflated on its own and then added, so that child is the new badge, not the holder.
                    View child = LayoutInflater.from(badgeHolder.getContext()).inflate(R.layout.user_badge, badgeHolder, false);
                    badgeHolder.addView(child);
                    ((AsyncImageView) child.findViewById(R.id.badge_icon)).getUrl(b.icon_url);
                    child.findViewById(R.id.badge_text).setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (showText) {
                        ((TextView) child.findViewById(R.id.badge_text)).setTextColor(Color.parseColor("#" + b.text_color));
                        ((TextView) child.findViewById(R.id.badge_text)).setText(b.text);
                    }
                }
            }
        }
    }

    /**
     * v must be the full profile view, because the mini follow click updates its follow button and
     * follower count.
     */
    public void populateUserMiniProfile(final NavbarBaseActivity context, final View v, final View miniProfile) {
        AsyncImageView profile_pic = (AsyncImageView)miniProfile.findViewById(R.id.profile_pic_mini);
        profile_pic.setCircular(true);
        profile_pic.getUrl(this.getProfilePicUrl());
        
        ((TextView) miniProfile.findViewById(R.id.name_mini)).setText(this.name);
        ((TextView) miniProfile.findViewById(R.id.age_location_mini)).setText(this.getAgeLocationText(LocationDisplay.CITY_AND_COUNTRY));
        
        miniProfile.findViewById(R.id.mini_message).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMessageThread(context);
            }
        });
        
        miniProfile.findViewById(R.id.mini_follow_holder).setVisibility(this.user_followed ? View.GONE : View.VISIBLE);
        miniProfile.findViewById(R.id.mini_follow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a request is PENDING, taps do nothing. Example: private profile, status
                // NO, not followed: follow sets PENDING, adds one follower and hides the holder;
                // the next tap is ignored.
                if (User.this.permission_profile != PermissionStatus.PENDING) {
                    if (!User.this.hasPermission() || !User.this.user_followed) {
                        User.this.follow();
                        miniProfile.findViewById(R.id.mini_follow_holder).setVisibility(
                                User.this.user_followed ? View.GONE : View.VISIBLE);
                    }
                    // Refreshed even when follow was not called, keeping the full view's button
                    // and count in step with this user.
                    FollowButton followButton = (FollowButton) v.findViewById(R.id.follow);
                    followButton.updateText();
                    ((TextView) v.findViewById(R.id.follower_count)).setText(User.this.getFormattedString(User.this.followers_cnt));
                }
            }
        });
        
    }

    /**
     * On success the block is cleared, so later calls open the thread directly without showing it
     * again.
     */
    public void showMessageThread(final NavbarBaseActivity context) {
        if (message_block != null) {
            message_block.successRunnable = new Runnable() {
                @Override
                public void run() {
                    User.this.message_block = null;
                    context.addFragment(MessageThreadFragment.newInstance(User.this));
                }
            };
            message_block.show(context);
        } else {
            context.addFragment(MessageThreadFragment.newInstance(this));
        }
    }

    /**
     * The LinkedHashSet keeps age before location and drops duplicates; removing "" drops an empty
     * location text. Example: age 30 and geo.display "Paris" give "30 / Paris"; age 0 with no geo
     * gives "".
     */
    public String getAgeLocationText(LocationDisplay display) {
        LinkedHashSet<String> ageLocationPieces = new LinkedHashSet<String>();
        if (this.age > 0) ageLocationPieces.add((age > 0 ? "" + age : ""));
        if (this.geo != null) ageLocationPieces.add(this.getGeoText(display));

        ageLocationPieces.remove("");

        return ageLocationPieces.size() > 0 ? Util.join(ageLocationPieces, " / ") : "";
    }

    /**
     * Returns "" when geo or its display text is missing, which getAgeLocationText then discards.
     */
    public String getGeoText(LocationDisplay display) {
        if (this.geo != null && this.geo.display != null) return this.geo.display;
        return "";
    }
}
