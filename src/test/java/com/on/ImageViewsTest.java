/*
 * Robolectric tests, run in native graphics mode so that pixel reads show real drawing, check the
 * app's image views and helpers. They cover AsyncImageView's circle crop and blur,
 * AutoResizeTextView shrinking text to fit a tile, Media URL building, ResizableImageView keeping
 * an aspect ratio, ColorGridAdapter swatch order and Point rotation. The show helper writes a
 * bitmap to a temporary PNG and loads it through the view's own URL path. It then advances the
 * paused main looper until a bitmap is shown, and both pixel tests rely on it. All views are built
 * on the one activity field.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;

import com.on.adapters.ColorGridAdapter;
import com.on.android.R;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.MediaPath.MediaPathSize;
import com.on.utils.Point;
import com.on.view.AsyncImageView;
import com.on.view.AutoResizeTextView;
import com.on.view.ResizableImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The image pieces of the masonry and who's-on grids, the splash screen and the editor.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewsTest extends TestBase {
	/**
	 * A bare Activity gives the views a context; the tests that call setContentView replace its
	 * content with a real layout.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Loads source into an AsyncImageView the way the grids do, and returns what it shows. */
	private Bitmap show(Bitmap source, boolean circular, boolean blurred) throws Exception {
		// PNG is lossless, so the view decodes exactly the source pixels before any crop or blur.
		File file = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AsyncImageView view = new AsyncImageView(activity);
		view.setShowLoading(false);
		view.setCircular(circular);
		view.setBlurred(blurred);
		// The load starts from this call, with the file URI as a string.
		view.getUrl(Uri.fromFile(file).toString());
		// Picasso hands finished images over in batches every 200 ms of the clock, so time must pass.
		waitFor(() -> {
			// Each poll moves the main looper's clock on by 100 ms, so about two polls cover one
			// 200 ms batch before the drawable is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return view.getDrawable() instanceof BitmapDrawable;
		});
		// This is the bitmap the view displays, after its crop or blur has been applied.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void avatarsAreCroppedToACircle() throws Exception {
		// A 40x60 source is expected back as a 40x40 square. The corners (1,1) and (38,38) lie
		// about 27 px from the centre (20,20), outside a radius of 20, so they must be
		// transparent. The point (20,1) lies 19 px from the centre, inside the circle, so it keeps
		// its red.
		Bitmap source = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		Bitmap shown = show(source, true, false);
		assertEquals(40, shown.getWidth());
		assertEquals(40, shown.getHeight());
		assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
		assertEquals(0, Color.alpha(shown.getPixel(38, 38)));
		assertEquals(Color.RED, shown.getPixel(20, 20));
		assertEquals(Color.RED, shown.getPixel(20, 1));
	}

	@Test
	public void statusTilesAreBlurred() throws Exception {
		// The left half is black and the right half white. A blur mixes them around x=40, so the
		// red channel there must land between 60 and 195. At x=1 and x=78, far from the edge, it
		// must stay near 0 and 255.
		Bitmap source = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		new Canvas(source).drawColor(Color.BLACK);
		for (int x = 40; x < 80; x++) for (int y = 0; y < 80; y++) source.setPixel(x, y, Color.WHITE);
		Bitmap shown = show(source, false, true);
		assertEquals(80, shown.getWidth());
		assertEquals(80, shown.getHeight());
		int edge = Color.red(shown.getPixel(40, 40));
		assertTrue("edge is softened: " + edge, edge > 60 && edge < 195);
		assertTrue(Color.red(shown.getPixel(1, 40)) < 60);
		assertTrue(Color.red(shown.getPixel(78, 40)) > 195);
	}

	@Test
	public void statusTextShrinksToFitItsTile() {
		// Inflating the real masonry cell gives the overlay its layout attributes, including the
		// starting text size kept in given.
		View cell = View.inflate(activity, R.layout.masonry_cell, null);
		AutoResizeTextView overlay = (AutoResizeTextView) cell.findViewById(R.id.text_overlay);
		float given = overlay.getTextSize();
		overlay.setText("a status long enough that at its given size it takes many more lines than the tile has room for");
		// At exactly 200x80 px the long text cannot fit at its given size. The size is checked
		// only after layout has run.
		overlay.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		overlay.layout(0, 0, 200, 80);
		assertTrue(overlay.getTextSize() < given);
		// Measuring again with an unspecified height reports the height the text needs at its new
		// size; 80 or less means it now fits the tile.
		overlay.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertTrue(overlay.getMeasuredHeight() <= 80);

		// Short text must bring back the original size (within 0.01), so a shrink does not carry
		// over to later text.
		overlay.setText("hi");
		assertEquals(given, overlay.getTextSize(), 0.01f);
	}

	@Test
	public void mediaUrlsUseAbsolutePathsAsGivenAndLookupsNeedNoPaths() {
		Media media = new Media();
		media.path_base = "http://img.example/7";
		media.paths.add(new MediaPath(MediaPathSize.MEDIUM, 320, 240, "https://cdn.example/7_M.jpg"));
		media.paths.add(new MediaPath(MediaPathSize.SMALL, 160, 120, "_S.jpg"));
		assertEquals("https://cdn.example/7_M.jpg", media.getUrl(MediaPathSize.MEDIUM));
		assertEquals("http://img.example/7_S.jpg", media.getUrl(MediaPathSize.SMALL));

		Media none = new Media();
		none.paths = null; // as a server answer with "paths": null leaves it
		// With a null paths list, getUrl must answer null instead of throwing.
		assertNull(none.getUrl(MediaPathSize.THUMB));
	}

	@Test
	public void splashImageKeepsItsAspectRatio() {
		activity.setContentView(R.layout.loggedout);
		ResizableImageView grid = (ResizableImageView) activity.findViewById(R.id.splash_grid);
		grid.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// A 100x50 image is 2:1. At an exact width of 300 and at most 1000 high, the view must
		// measure 300x150.
		grid.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, grid.getMeasuredWidth());
		assertEquals(150, grid.getMeasuredHeight());
	}

	@Test
	public void colourPickerShowsColoursInTheOrderGiven() {
		int[] colors = { 0xFFFF0000, 0xFFFFFFFF, 0xFF0078FF };
		activity.setContentView(R.layout.dash_dialog_colors);
		GridView grid = (GridView) activity.findViewById(R.id.color_grid);
		grid.setAdapter(new ColorGridAdapter(activity, colors));
		assertEquals(3, grid.getAdapter().getCount());
		// Each swatch's background is a GradientDrawable, and its colour must equal the entry at
		// the same index, so the adapter keeps the given order.
		for (int i = 0; i < colors.length; i++) {
			View swatch = grid.getAdapter().getView(i, null, grid);
			assertEquals(colors[i], ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
		}
	}

	@Test
	public void stickerPointsTurnAsTheCanvasDrawsThem() {
		// Rotating (80,40) by 30 degrees around (50,40) must match Matrix.setRotate, which with y
		// pointing down gives about (50+30·cos30, 40+30·sin30) = (75.98, 55). The point must stay
		// 30 from the centre, and turning it by -30 must bring back (80,40).
		Point centre = new Point(50, 40);
		Point turned = new Point(80, 40).rotateAround(centre, 30);
		float[] expected = { 80, 40 };
		Matrix canvasRotation = new Matrix();
		canvasRotation.setRotate(30, 50, 40);
		canvasRotation.mapPoints(expected);
		assertEquals(expected[0], turned.x, 0.01f);
		assertEquals(expected[1], turned.y, 0.01f);
		assertEquals(30f, turned.distanceTo(centre.x, centre.y), 0.01f);
		Point back = turned.rotateAround(centre, -30);
		assertEquals(80f, back.x, 0.01f);
		assertEquals(40f, back.y, 0.01f);
	}
}
