/*
 * Abstract model for a likeable item: it holds its counts, recent comments, likers and owner, and
 * handles likes both locally and on the server. The subclass keeps the liked flag through isLiked
 * and setLiked. like and unlike flip that flag, adjust like_cnt and likers, send a topicAction
 * through App.api and then call announceLike, which notifies the registered LikeListeners.
 * setOverlayValues and attachDoubleClickListener bind the item to views. Double-tapping the image
 * goes through the same like path, and the overlay listener refreshes the count shown.
 */
package com.on.model.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.fragments.ProfileFragment;
import com.on.model.BlockType;
import com.on.model.Comment;
import com.on.model.Media;
import com.on.model.User;
import com.on.utils.DoubleTapGestureListener;
import com.on.utils.UserPrefs;
import com.on.utils.Util;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class Topic implements Serializable {
	/**
	 * Transient, so the listeners are never serialized. A deserialized Topic skips this
	 * initializer, so readObject makes the set anew. Final, so Conf.gson leaves it out.
	 */
	protected final transient LinkedHashSet<LikeListener> likeListeners = new LinkedHashSet<LikeListener>();
	
	/**
	 * ctime and active_last are both times passed to Util.formatTime; active_last is shown instead
	 * of ctime whenever it is above zero.
	 */
	public int id, ctime, active_last, like_cnt, comment_cnt;
	public BlockType comment_block;
	public List<Comment> comments_recent;
	public Comment caption;
	/**
	 * Null means the list is not loaded; like and unlike only edit it when it is non-null.
	 */
	public List<User> likers=null; //not just who I like, but who likes this in general
	public User user; //The user who owns this object
	
	public Topic() {
	}

	/**
	 * defaultReadObject restores every non-transient field. The final listener field can only be
	 * replaced through reflection, and a reflection failure is rethrown as IOException so
	 * deserialization fails.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			Field field = Topic.class.getDeclaredField("likeListeners");
			field.setAccessible(true);
			field.set(this, new LinkedHashSet<LikeListener>());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Listeners are called in the order they were added, under the set's lock. A listener must not
	 * add or remove listeners on this topic from inside liked(), because the set is being iterated
	 * at that moment.
	 */
	public void announceLike(boolean like) {
		if(likeListeners!=null) {
			synchronized(likeListeners) {
				for (final LikeListener l : likeListeners) {
					l.liked(like);
				}
			}
		}
	}
	
	public void toggleLike() {
		if(isLiked()) {
			unlike();
		} else {
			like();
		}
	}
	
	/**
	 * A null listener is ignored, and adding the same instance again has no effect because the
	 * listeners are kept in a set.
	 */
	public void addLikeListener(LikeListener l) {
		if(l==null) return;
		synchronized(likeListeners) {
			this.likeListeners.add(l);
		}
	}
	
	/**
	 * This also drops the listeners that setOverlayValues registered, so those count views stop
	 * updating.
	 */
	public void removeLikeListeners() {
		synchronized(likeListeners) {
			this.likeListeners.clear();
		}
	}
	
	public void removeLikeListener(LikeListener l) {
		if(l==null) return;
		synchronized(likeListeners) {
			this.likeListeners.remove(l);
		}
	}
	
	/**
	 * The type string is sent with each topicAction to tell the server what kind of item this is.
	 */
	public abstract String getType();
	public abstract boolean isLiked();
	public abstract void setLiked(boolean liked);
	
	/**
	 * This does nothing when the item is already liked, so the count cannot be raised twice. Local
	 * state changes first and the server reply goes to a DummyCallback, so a failed request does
	 * not undo the local like.
	 */
	public void like() {
		if (!isLiked()) {
			setLiked(true);
			this.like_cnt++;
			if (likers != null) likers.add(Conf.currentUser);
			
			App.api.topicAction(getType(), id, API.MediaAction.like, new API.DummyCallback<>());
			announceLike(true);
			
			// For Media only, the liked ids are kept as a JSON list under "photos_liked_json" in
			// UserPrefs. For example, with 9 stored ids a new one is added to make 10, which then
			// triggers Tapjoy.actionComplete. Any exception here is swallowed, so the like itself
			// still stands.
			if (this instanceof Media) {
				try {
					//Add to the list of likes
					Type type = new TypeToken<Collection<Integer>>(){}.getType();
					String json = UserPrefs.getString("photos_liked_json", "[]");
					List <Integer> likedList = Conf.gson.fromJson(json, type);
					if (likedList.size() <= 10 && !likedList.contains(this.id)) {
						likedList.add(this.id);
						UserPrefs.putString("photos_liked_json", Conf.gson.toJson(likedList));
					}
					if (likedList.size() >= 10) {
						Tapjoy.actionComplete("TAPJOY_ACTION_ID");
					}
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Only the first liker whose id equals Conf.currentUserId is removed. Matching is by id rather
	 * than by reference, so a copy of the current user is also found.
	 */
	public void unlike() {
		if (isLiked()) {
			this.setLiked(false);
			this.like_cnt--;
			if (likers != null) {
				for (int i=0; i < likers.size(); i++) {
					if (likers.get(i).id == Conf.currentUserId) {
						likers.remove(i);
						break;
					}
				}
			}
			App.api.topicAction(getType(), this.id, API.MediaAction.unlike, new API.DummyCallback<>());
			announceLike(false);
		}
	}
	
	/**
	 * Every call registers one more listener that holds these views. The like count and its icon
	 * are hidden when the count is zero. The comment count text is set, but both comment views are
	 * always hidden.
	 */
	public void setOverlayValues(View v) {
		final TextView media_likes = (TextView) v.findViewById(R.id.media_likes);
		final ImageView media_likes_icon = (ImageView) v.findViewById(R.id.media_likes_icon);
		final TextView media_comments = (TextView) v.findViewById(R.id.media_comments);
		final ImageView media_comments_icon = (ImageView) v.findViewById(R.id.media_comments_icon);
		
		//Set media timestamp
		TextView media_timestamp = (TextView) v.findViewById(R.id.media_time_ago);
		if (this.active_last > 0) media_timestamp.setText(Util.formatTime(this.active_last));
		else									 media_timestamp.setText(Util.formatTime(this.ctime));
		
		//Set like count
		media_likes.setText(""+this.like_cnt);
		media_likes.setVisibility(this.like_cnt > 0 ? View.VISIBLE : View.GONE);
		media_likes_icon.setVisibility(this.like_cnt > 0 ? View.VISIBLE : View.GONE);
		
		//Set comment count
		media_comments.setText(""+this.comment_cnt);
		media_comments.setVisibility(View.GONE);
		media_comments_icon.setVisibility(View.GONE);
		
		// announceLike runs only after like_cnt has changed, so this listener reads the new count.
		addLikeListener(new LikeListener() {
			@Override
			public void liked(boolean liked) {
				media_likes.setText(""+Topic.this.like_cnt);
				media_likes.setVisibility(Topic.this.like_cnt > 0 ? View.VISIBLE : View.GONE);
				media_likes_icon.setVisibility(Topic.this.like_cnt > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	public void showProfile() {
		if (Conf.currentFragment != null) Conf.currentFragment.addFragment(ProfileFragment.newInstance(user, this));
	}
	
	/**
	 * A null imageView leaves the view untouched. Touches go to the gesture detector, and its
	 * return value decides whether the touch is consumed. The click handler opens fullscreen when
	 * showFullscreen is set and this is Media; otherwise it opens the owner's profile.
	 */
	public void attachDoubleClickListener(final ImageView imageView, final ImageView popupHeart, final boolean showFullscreen) {
		if (imageView == null) return;
		final GestureDetector gestureDetector = createDoubleTapGestureDetector(imageView.getContext(), popupHeart, imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showFullscreen && Topic.this instanceof Media) ((Media) Topic.this).showFullscreen();
				else showProfile();
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		}); 
	}
	
	private GestureDetector createDoubleTapGestureDetector(final Context context, final ImageView popupHeart, final ImageView imageView) {
		// The detector gets two actions. One shows the heart, likes the item and then prompts. The
		// other performs a click on the image, which runs the click handler set above.
		return new GestureDetector(context, new DoubleTapGestureListener(new Runnable() {
			@Override
			public void run() {
				showHeart(popupHeart);
				like();
				// The plus-one prompt is shown only when no rating prompt was shown.
				boolean prompted = App.promptForRating(context);
				if (!prompted) App.showPlusOne(Conf.currentActivity);
			}
		}, new Runnable() {
			@Override
			public void run() {
				imageView.performClick();
			}
		}));
	}
	
	/**
	 * A null heart is skipped. The heart fades in while growing from 1x to 2x over 300 ms,
	 * pivoting on half the drawable's intrinsic size; a 200 px drawable pivots at (100, 100).
	 * Fill-after keeps the enlarged state. When that ends, the heart shrinks and fades back out.
	 */
	private void showHeart(final ImageView heart) {
		if (heart == null) return;
		heart.setImageResource(R.drawable.heart_popup);
		heart.setVisibility(View.VISIBLE);
		
		final Drawable heartDrawable = heart.getDrawable();
		int halfWidth = heartDrawable.getIntrinsicWidth()/2;
		int halfHeight = heartDrawable.getIntrinsicHeight()/2;
		
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(300);
		fadeIn.setFillAfter(true);
		
		ScaleAnimation scaleIn = new ScaleAnimation(1f,2f,1f,2f,halfWidth,halfHeight);
		scaleIn.setDuration(300);
		scaleIn.setFillAfter(true);
		
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(fadeIn);
		set.addAnimation(scaleIn);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
				fadeOut.setDuration(300);
				fadeOut.setFillAfter(true);
				
				heart.startAnimation(fadeOut);
				
				ScaleAnimation scaleOut = new ScaleAnimation(2f,1f,2f,1f,halfWidth,halfHeight);
				scaleOut.setDuration(300);
				scaleOut.setFillAfter(true);
				
				heart.startAnimation(scaleOut);
				
				AnimationSet fadeSet = new AnimationSet(false);
				fadeSet.addAnimation(fadeOut);
				fadeSet.addAnimation(scaleOut);
				// The fade-out set waits 400 ms after the grow finishes, and its end listener
				// hides the heart.
				fadeSet.setStartOffset(400);
				fadeSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						heart.setVisibility(View.GONE);
					}
				});
				
				heart.startAnimation(fadeSet);
			}
		});
		
		heart.startAnimation(set);
	}
	
	public interface LikeListener {
		public void liked(boolean liked);
	}
}
