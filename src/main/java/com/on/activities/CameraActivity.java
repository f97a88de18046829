package com.on.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.on.activities.editor.BaseMode;
import com.on.activities.editor.DrawMode;
import com.on.activities.editor.FilterMode;
import com.on.activities.editor.StickerMode;
import com.on.activities.editor.TextMode;
import com.on.android.Conf;
import com.on.android.R;
import com.on.view.CameraPreview;
import com.on.view.CanvasedImageView;
import com.on.view.PreviewEditText;

/**
 * Takes a photo with the back camera, then edits it with the four editor modes (filters,
 * stickers, text, drawing). Done renders the edits into the picture, hands it back through
 * Conf.setImageData and the modes' metadata through Conf.imageMetadata, and returns RESULT_OK.
 */
public class CameraActivity extends BaseActivity implements BaseMode.EditableImageProvider {
	private static final int CAMERA_PERMISSION_REQUEST = 1;

	private Camera camera;
	private boolean permissionAsked = false;
	private CameraPreview cameraPreview;
	private FrameLayout cameraHolder;
	private View shutter;

	private View editor;
	private FrameLayout previewFrame;
	private CanvasedImageView canvas;
	private PreviewEditText editText;
	private LinearLayout thumbnails;
	private LinearLayout modeTabs;
	private TextView title;

	private Bitmap original = null;
	private Bitmap preview = null;
	private Bitmap thumbnail = null;
	private BaseMode[] modes;
	private BaseMode currentMode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		if (actionBar != null) {
			showHeaderBar(false);
		}

		cameraHolder = (FrameLayout) findViewById(R.id.camera_holder);
		shutter = findViewById(R.id.shutter);
		editor = findViewById(R.id.editor);
		previewFrame = (FrameLayout) findViewById(R.id.preview_frame);
		canvas = (CanvasedImageView) findViewById(R.id.canvas);
		editText = (PreviewEditText) findViewById(R.id.edit_text);
		thumbnails = (LinearLayout) findViewById(R.id.thumbnails);
		modeTabs = (LinearLayout) findViewById(R.id.modes);
		title = (TextView) findViewById(R.id.editor_title);

		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until the picture arrives, so a second tap can't take another one.
				if (camera != null && shutter.isEnabled()) {
					shutter.setEnabled(false);
					camera.takePicture(null, null, jpegCallback);
				}
			}
		});

		findViewById(R.id.editor_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		// The canvas is fitted to the picture's aspect ratio whenever the frame gets its size, so
		// canvas coordinates are picture coordinates times one scale.
		previewFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				fitCanvas();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a picture is taken the camera is not needed any more.
		if (original == null) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else if (!permissionAsked) {
				// The answer comes before the next onResume, which then opens the camera.
				permissionAsked = true;
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_REQUEST && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			toast(R.string.camera_unavailable);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	public void onBackPressed() {
		// Back leaves a running mode first, then the screen.
		if (currentMode != null) {
			endMode();
		} else {
			super.onBackPressed();
		}
	}

	private void openCamera() {
		try {
			camera = Camera.open();
		} catch (Exception e) {
			// in use by another app, or no permission
			camera = null;
		}

		if (camera == null) {
			toast(R.string.camera_unavailable);
			finish();
			return;
		}

		cameraPreview = new CameraPreview(this, camera);
		cameraHolder.addView(cameraPreview);
		shutter.setEnabled(true);
	}

	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraHolder.removeView(cameraPreview);
			cameraPreview = null;
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			Bitmap picture = decodePicture(data);
			if (picture == null) {
				toast(R.string.picture_failed);
				shutter.setEnabled(true);
				try {
					// takePicture stops the preview
					camera.startPreview();
				} catch (Exception e) {}
				return;
			}

			closeCamera();
			startEditor(picture);
		}
	};

	/**
	 * Decodes the JPEG at most Conf.getImageSizeConstraint() on its longer side and turns it
	 * upright: the sensor's picture is landscape, while CameraPreview shows it turned 90 degrees.
	 * Returns null when the data is no image.
	 */
	private Bitmap decodePicture(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}

		int maxSide = Conf.getImageSizeConstraint();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		// Sampling halves while the result stays at least maxSide, e.g. 4000 px with a
		// 1536 px limit decodes at 2000 px and is scaled down from there.
		int longSide = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (longSide / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;

		Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (raw == null) {
			return null;
		}

		float scale = Math.min(1f, maxSide / (float) Math.max(raw.getWidth(), raw.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(90);

		Bitmap picture = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
		if (picture != raw) {
			raw.recycle();
		}
		return picture;
	}

	private void startEditor(Bitmap picture) {
		// Metadata of an earlier picture must not stick to this one.
		Conf.imageMetadata.clear();

		original = picture;
		preview = picture;

		int maxThumb = pixels(80);
		float scale = Math.min(1f, maxThumb / (float) Math.max(picture.getWidth(), picture.getHeight()));
		thumbnail = Bitmap.createScaledBitmap(picture, Math.max(1, (int) (picture.getWidth() * scale)), Math.max(1, (int) (picture.getHeight() * scale)), true);

		findViewById(R.id.camera_stage).setVisibility(View.GONE);
		editor.setVisibility(View.VISIBLE);
		canvas.setImageBitmap(preview);
		title.setText(R.string.edit_image);

		modes = new BaseMode[] {
				new FilterMode(this, this),
				new StickerMode(this, this),
				new TextMode(this, this),
				new DrawMode(this, this)
		};

		// The layout holds one tab per mode, in the order of modes.
		for (int i = 0; i < modes.length; i++) {
			final BaseMode mode = modes[i];
			TextView tab = (TextView) modeTabs.getChildAt(i);
			tab.setText(mode.getTitle());
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMode(mode);
				}
			});
		}

		fitCanvas();
	}

	private void fitCanvas() {
		int frameWidth = previewFrame.getWidth();
		int frameHeight = previewFrame.getHeight();
		if (preview == null || frameWidth == 0 || frameHeight == 0) {
			return;
		}

		float scale = Math.min(frameWidth / (float) preview.getWidth(), frameHeight / (float) preview.getHeight());
		int width = (int) (preview.getWidth() * scale);
		int height = (int) (preview.getHeight() * scale);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) canvas.getLayoutParams();
		if (params.width != width || params.height != height) {
			params.width = width;
			params.height = height;
			params.gravity = Gravity.CENTER;
			canvas.setLayoutParams(params);
		}
	}

	private void startMode(BaseMode mode) {
		if (mode == currentMode) {
			return;
		}
		endMode();

		currentMode = mode;
		title.setText(mode.getTitle());
		showSelectedTab();
		mode.onResume(preview);
	}

	/**
	 * Renders the final picture: the running mode is paused first so it draws as it will be saved
	 * (no sticker handles, text from its drawing cache), then every listener of the canvas paints
	 * into a copy of the preview at the picture's scale, and each mode saves its metadata.
	 */
	private void done() {
		if (modes == null) {
			return;
		}
		endMode();

		Bitmap result = preview.copy(Bitmap.Config.ARGB_8888, true);
		if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
			Canvas c = new Canvas(result);
			c.scale(result.getWidth() / (float) canvas.getWidth(), result.getHeight() / (float) canvas.getHeight());
			for (CanvasedImageView.DrawListener listener : canvas.getDrawListeners()) {
				listener.draw(c, true);
			}
			for (CanvasedImageView.DrawListener listener : canvas.getFinalDrawListeners()) {
				listener.draw(c, true);
			}
		}

		for (BaseMode mode : modes) {
			mode.saveMetadata();
		}

		Conf.setImageData(result);
		setResult(RESULT_OK);
		if (getCallingActivity() == null) {
			startActivity(new Intent(this, NavbarBaseActivity.class).putExtra(NavbarBaseActivity.POST_PHOTO, true));
		}
		finish();
	}

	@Override
	public void addThumbnail(View v) {
		thumbnails.addView(v);
	}

	@Override
	public void endMode() {
		BaseMode mode = currentMode;
		currentMode = null;
		if (mode != null) {
			mode.onPause();
		}

		thumbnails.removeAllViews();
		title.setText(R.string.edit_image);
		showSelectedTab();
	}

	private void showSelectedTab() {
		for (int i = 0; i < modes.length; i++) {
			((TextView) modeTabs.getChildAt(i)).setTextColor(modes[i] == currentMode ? getResources().getColor(R.color.blue) : Color.WHITE);
		}
	}

	@Override
	public void setPreview(Bitmap b) {
		preview = b;
		canvas.setImageBitmap(b);
		fitCanvas();
	}

	@Override
	public FrameLayout getPreviewFrame() {
		return previewFrame;
	}

	@Override
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@Override
	public EditText getEditText() {
		return editText;
	}

	@Override
	public CanvasedImageView getCanvas() {
		return canvas;
	}

	@Override
	public Bitmap getOriginalBitmap() {
		return original;
	}
}
