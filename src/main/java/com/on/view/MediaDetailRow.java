/*
 * Builds and fills one row of a media list: the image sized to the screen width, the like button,
 * the likers line, a timestamp, comment and extra-action buttons, and inline comments. The
 * constructor inflates the layout and caches its child views, then populateViews binds a Media. A
 * row can be rebound to another Media; the like listener moves with it, so only the current media
 * redraws the row. Like changes come back through likeListener, which redraws the likers text and
 * the button.
 */
package com.on.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.CommentsFragment;
import com.on.fragments.UserListFragment;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.User;
import com.on.model.interfaces.Topic;
import com.on.utils.CommonPopups;
import com.on.utils.ImageUtils;
import com.on.utils.Util;
import com.on.utils.spans.SpanBuilder;

public class MediaDetailRow {

	/**
	 * Static and shared by all rows. It is read from the screen width once, when the first row is
	 * built.
	 */
	private static int targetWidth = 0;
	public Media media;
	public View view;
	private RelativeLayout imageHolder;
	private CommentsView commentsView;
	private TextView likers;
	private TextView mediaTimestamp;
	private ImageButton likeButton;
	private View commentButton;
	private ImageButton extraActionsButton;
	private ImageView popupHeart;
	
	public MediaDetailRow(final Context context, Media m) {

		if (targetWidth == 0) {
			targetWidth = Conf.getScreenWidth();
		}
		
		view = View.inflate(context, R.layout.media_detail_row, null);

		imageHolder = (RelativeLayout) view.findViewById(R.id.image_holder);
		popupHeart = (ImageView) view.findViewById(R.id.popup_heart);
		likeButton = (ImageButton) view.findViewById(R.id.like);
		commentButton = view.findViewById(R.id.comment_button);
		commentsView = (CommentsView) view.findViewById(R.id.comments);
		extraActionsButton = (ImageButton) view.findViewById(R.id.extra_actions);
		likers = (TextView) view.findViewById(R.id.pic_likers);
		mediaTimestamp = (TextView) view.findViewById(R.id.media_time_ago);

		populateViews(m);

	}

	public void populateViews(Media m) {

		// Rebinding the same object is a no-op, so repeated calls don't add listeners or images.
		if (media == m) { return; }

		// The listener is detached from the old media first; otherwise that media's like changes
		// would keep redrawing this row for the wrong item.
		if (media != null) {
			media.removeLikeListener(likeListener);
		}

		media = m;

		AsyncImageView iv = new AsyncImageView(imageHolder.getContext());

		// mp may be null; then no image view is added for this media.
		MediaPath mp = media.getSize(targetWidth);

		// A count above one is taken to mean an earlier image sits at index 0. It is removed so
		// images don't stack, and so no earlier image stays beside this media.
		if(imageHolder.getChildCount() > 1)
			imageHolder.removeViewAt(0);

		if(mp != null){
			
			// The view is sized from the rendition's width and height against targetWidth before
			// loading. This lets the row keep its height, shown gray, while the image downloads.
			ImageUtils.Size size = ImageUtils.getScaledSize(mp.width, mp.height, targetWidth);			
			
			iv.setBackgroundColor(Color.LTGRAY);
			iv.setShowLoading(false);			
			iv.setLayoutParams(new RelativeLayout.LayoutParams((int)size.width,(int)size.height));
			iv.getUrl(media.getUrl(mp));
			
			// Index 0 draws the image beneath later children such as popupHeart, and it is the
			// slot cleared on the next rebind.
			imageHolder.addView(iv,0);
		}

		
		mediaTimestamp.setText(Util.formatTime(media.ctime));
		
		populateLikesList(likers);

		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				media.toggleLike();
			}
		});

		media.addLikeListener(likeListener);

		// The initial state is drawn here. Later changes arrive through likeListener, which uses
		// the same drawables.
		likeButton.setImageResource(media.media_liked ? R.drawable.profile_heart
				: R.drawable.profile_heart_grey);
		likeButton.setBackgroundResource(media.media_liked ? R.drawable.black_button
				: R.drawable.grey_button);
		commentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// media is read at click time, so after a rebind this opens the comments of the
				// current media.
				Conf.currentFragment.addFragment(CommentsFragment.newInstance(media));
			}
		});

		extraActionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try {
					CommonPopups.showTopicDetailActions(Conf.currentActivity, media);	
				} 
				catch (Exception e) { }
									
			}
		});

		// Double taps on the new image are tied to this media, with popupHeart passed along.
		media.attachDoubleClickListener(iv, popupHeart, true);
		commentsView.loadCommentsFromTopic(media);

		// Code that holds only the view can get this row back through its tag.
		view.setTag(this);

	}

	/**
	 * Field initializers run before any constructor body, so this listener already exists when the
	 * constructor's populateViews call registers it.
	 */
	private Topic.LikeListener likeListener = new Topic.LikeListener() {

		@Override
		public void liked(boolean liked) {
			populateLikesList(likers);
			likeButton.setImageResource(liked ? R.drawable.profile_heart
					: R.drawable.profile_heart_grey);
			likeButton.setBackgroundResource(liked ? R.drawable.black_button
					: R.drawable.grey_button);
		}

	};

	/**
	 * Chooses one of three texts from like_cnt. Zero invites the first like. One to five, with
	 * likers loaded, lists each name as a link. Any other case, including when likers is null,
	 * shows a count that opens the likers list.
	 */
	public void populateLikesList(TextView likes_text_view) {
		if (media.like_cnt == 0) {
			Spannable ss = Spannable.Factory.getInstance().newSpannable("like it first");
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			likes_text_view.setTextColor(SpanBuilder.linkColor);
			likes_text_view.setText(ss);
			likes_text_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					media.toggleLike();
				}
			});
			
		} else if (media.like_cnt <= 5 && media.likers != null) {
			// built the likers as a comma-separated list of names:
			SpanBuilder builder = new SpanBuilder();

			String andStr = " and ";

			// Names are joined with commas, with " and " before the last: [Ann, Bo, Cy] gives
			// "Ann, Bo and Cy liked this", and a single liker gives "Ann liked this".
			for (int i = 0; i < media.likers.size(); i++) {
				if (i > 0 && i == media.likers.size() - 1) {
					builder.append(andStr);
				} else if (i > 0) {
					builder.append(", ");
				}

				User u = media.likers.get(i);
				builder.append(u);
			}

			builder.append(" liked this");
			likes_text_view.setTextColor(0xff333333);
			likes_text_view.setText(builder.build());
			// Taps belong to the name links alone, not to a listener an earlier branch set.
			likes_text_view.setOnClickListener(null);
			likes_text_view.setClickable(true);
			likes_text_view.setMovementMethod(LinkMovementMethod.getInstance());

		} else {
			String str = "";
			// Reached with 1 only when likers is null; counts above five also land here.
			if (media.like_cnt == 1)
				str = "1 person likes this";
			else
				str = (media.like_cnt) + " people like this";

			Spannable ss = Spannable.Factory.getInstance().newSpannable(str);
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			likes_text_view.setTextColor(SpanBuilder.linkColor);
			likes_text_view.setText(ss);
			likes_text_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Conf.currentFragment.addFragment(UserListFragment.newInstance(media.id,
							media.like_cnt, UserListFragment.Mode.MEDIA_LIKERS));
				}
			});
		}

	}

	/**
	 * If the layout has no divider, the lookup fails, the exception is swallowed, and the row is
	 * left unchanged.
	 */
	public void hideDivider() {
		try {
			view.findViewById(R.id.divider).setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

}
