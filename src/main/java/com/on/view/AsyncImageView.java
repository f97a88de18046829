/*
 * Image view that loads a URL through Picasso with an optional placeholder, circle crop and blur,
 * and turns a failed load into a tap-to-retry state. When the error drawable is set,
 * setImageResource centres it and installs a retry listener. setOnClickListener keeps the last
 * non-retry listener, so retry() can restore it and the old scale type before reloading the stored
 * url. The view can also derive its height from its width by a fixed ratio.
 */
package com.on.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.on.android.MediaCache;
import com.on.android.R;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.utils.BlurTransform;
import com.on.utils.CircleTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class AsyncImageView extends ImageView {
	private static final int RETRY_IMAGE = R.drawable.header_refresh;
	
	public String url;
	private boolean showLoading = true;
	private boolean circular = false;
	private boolean blurred = false;
	private View.OnClickListener prevClickListener = null;
	private ScaleType prevScaleType = null;
	
	public AsyncImageView(Context context) {
		super(context);
        this.setShowLoading(true);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.setShowLoading(true);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.setShowLoading(true);
	}
	
	public void setCircular(boolean circular) {
		this.circular = circular;
	}
	
	public void setBlurred(boolean blurred) {
		this.blurred = blurred;
	}
	
	/**
	 * setShowLoading, setCircular and setBlurred only affect loads started after they change; the
	 * circle transform is added before the blur.
	 */
	public void getUrl(String url) {
		this.url = url;
		
		RequestCreator rc = Picasso.with(getContext()).load(url).error(RETRY_IMAGE);
		
		if (this.showLoading) {
			rc.placeholder(R.drawable.progress_medium_holo);
		}
		
		if (circular) {
			rc.transform(new CircleTransform());
		}
		
		if (blurred) {
			rc.transform(new BlurTransform(getContext()));
		}
		
		rc.into(this);
	}
	
	public void setShowLoading(boolean show) {
		this.showLoading = show;
	}
	
	public void clear() {
		// Cancels any pending Picasso load into this view, so a late result cannot overwrite the
		// cleared image.
		Picasso.with(getContext()).cancelRequest(this);
		setImageBitmap(null);
	}
	
	 @Override
	public void setImageResource(int resourceId) {
	        // Runs when the error drawable is applied by resource id; the current scale type is
	        // saved before switching to CENTER so retry() can put it back.
	        if (resourceId == RETRY_IMAGE) {
	            prevScaleType = getScaleType();
	            setScaleType(ImageView.ScaleType.CENTER);
	            setOnClickListener(new RetryClickListener(this));
	        }
	        super.setImageResource(resourceId);
	    }
	    
	 @Override
	public void setOnClickListener(View.OnClickListener listener) {
	        // Retry listeners are not remembered, so prevClickListener keeps the caller's own
	        // listener across failed loads.
	        if (!(listener instanceof RetryClickListener)) prevClickListener = listener;
	        super.setOnClickListener(listener);
	    }
	    
	public void retry() {
	        // Restores the caller's listener, then clears and reloads; if the reload fails again,
	        // the retry state is installed again.
	        setOnClickListener(prevClickListener);
	    clear();
	        setScaleType(prevScaleType);
	        getUrl(this.url);
	    }
	    
	    private static class RetryClickListener implements View.OnClickListener {
	        private AsyncImageView view;
	        
	        public RetryClickListener(AsyncImageView v) {
	            this.view = v;
	        }
	        
	        @Override
	        public void onClick(View v) {
	            if (view != null) {
	                view.retry();
	            }
	        }
	    }
	
	/**
	 * Asynchronous: the MediaCache callback forwards to the Media overload, which does nothing for
	 * a null media or a size with no URL.
	 */
	public void getMedia(int mediaId, final MediaPath.MediaPathSize size) {
		MediaCache.get(mediaId, new MediaCache.GotMediaCB() {
			@Override
			public void gotMedia(Media media) {
				getMedia(media, size);
			}
		});
	}
	
	public void getMedia(Media media, MediaPath.MediaPathSize size) {
		if (media != null) {
			String url = media.getUrl(size);
			if (url != null) {
				getUrl(url);
			}
		}
	}
	
	private double mHeightRatio;

    public void setHeightRatio(double ratio) {
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // e.g. width 400 with ratio 0.75 measures 400 by 300; a ratio of 0 or below falls back to
        // normal measuring.
        if (mHeightRatio > 0.0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * mHeightRatio);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
