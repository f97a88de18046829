/*
 * Base for the image editor's modes. It holds the Context and the EditableImageProvider, which
 * subclasses use to add thumbnail buttons, reach the drawing canvas and bitmaps, and end the mode.
 * The base gives a default title, an empty saveMetadata, and a running flag.
 */
package com.on.activities.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.on.android.Conf;
import com.on.android.R;
import com.on.view.CanvasedImageView;

public class BaseMode {
	public interface EditableImageProvider {
		public void addThumbnail(View v);
		
		public void endMode();
		
		public void setPreview(Bitmap b);
		
		public FrameLayout getPreviewFrame();
		
		public Bitmap getThumbnail();

		public EditText getEditText();
		
		public CanvasedImageView getCanvas();
		
		public Bitmap getOriginalBitmap();
	}
	
	protected Context context; 
	protected EditableImageProvider editor;
	
	/**
	 * True between onResume and onPause; subclasses that override those must call super to keep it
	 * accurate.
	 */
	private boolean isRunning = false;
	
	public BaseMode(Context context, EditableImageProvider editor) {
		this.context = context;
		this.editor = editor;
	}
	
	public void saveMetadata() {
		
	}
	
	public String getTitle() {
		return context.getString(R.string.edit_image);
	}
	
	public void onResume(Bitmap bm) {
		isRunning = true;
	}
	
	public void onPause() {
		isRunning = false;
	}
	
	protected boolean isRunning() {
		return isRunning;
	}
	
	protected void l(String message) {
		Conf.l(message);
	}
}
