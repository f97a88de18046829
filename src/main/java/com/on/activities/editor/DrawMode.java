/*
 * Freehand drawing mode for the image editor. Each touch gesture creates a Line, which is a Path
 * with its own Paint. The Line is registered as a draw listener on the editor canvas and appended
 * to lines, and undo removes the newest one. onResume adds color, size and undo buttons and routes
 * canvas touches to onTouch, and onPause removes that routing. The chosen color and size are
 * copied into each new Line, so a change affects only later strokes.
 */
package com.on.activities.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.on.activities.BaseActivity;
import com.on.adapters.ColorGridAdapter;
import com.on.android.Conf;
import com.on.android.R;
import com.on.view.CanvasedImageView;

import java.util.LinkedList;

public class DrawMode extends BaseMode implements View.OnTouchListener {
	/**
	 * One stroke. The canvas calls draw to paint the path with this Line's own paint; isFinal is
	 * not used.
	 */
	private class Line implements CanvasedImageView.DrawListener {
		private final Paint paint = new Paint();
		private final Path path = new Path();
		
		private float lastX;
		private float lastY;

		public Line(int color, int size) {
	        paint.setDither(true);
	        paint.setAntiAlias(true);
	        paint.setColor(color);
	        paint.setStrokeWidth(size);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	        paint.setStrokeCap(Paint.Cap.ROUND);
		}
		
		public void onTouchStarted(float eventX, float eventY) {
			path.moveTo(eventX, eventY);

			lastX = eventX;
			lastY = eventY;
		}

		public void onTouchMoved(float eventX, float eventY) {
			// Each segment ends at the midpoint of the last and new points, with the last point as
			// control, which smooths the curve. For example, last (10,10) and new (20,30) give a
			// curve to (15,20) with control (10,10).
			float cx = (lastX + eventX) / 2;
			float cy = (lastY + eventY) / 2;
		
			path.quadTo(lastX, lastY, cx, cy);
			
			// Redraws so the lengthened path shows while the finger moves.
			editor.getCanvas().invalidate();  

			lastX = eventX;
			lastY = eventY;
		}

		public void onTouchStopped() {
			// The curves stop at midpoints, so this straight segment takes the stroke to the final
			// touch point.
			path.lineTo(lastX, lastY);
			
			editor.getCanvas().invalidate();
		}

		@Override
		public void draw(Canvas canvas, boolean isFinal) {			
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Strokes in the order drawn; undo removes from the end.
	 */
	private final LinkedList<Line> lines = new LinkedList<Line>();
	
	private int color = Color.WHITE;
	private int size;
	
	private Line currentLine = null;
	
	private View colorButton;
	private View sizeButton;
	private View undoButton;

	public DrawMode(Context context, EditableImageProvider editor) {
		super(context, editor);
		
		// The default matches the smallest option in showSizePicker.
		size = BaseActivity.pixels(context, 7);
	}

	public String getTitle() {
		return context.getString(R.string.draw);
	}
	
	public void onResume(Bitmap bm) {
		super.onResume(bm);
		
		colorButton = View.inflate(context, R.layout.image_filter_thumbnail, null);
		((ImageView) colorButton.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_color_wheel);
		colorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorWheel();
			}
		});
		
		sizeButton = View.inflate(context, R.layout.image_filter_thumbnail, null);
		((ImageView) sizeButton.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_draw_size);
		sizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSizePicker();
			}
		});
		
		undoButton = View.inflate(context, R.layout.image_filter_thumbnail, null);
		((ImageView) undoButton.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_undo);
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				undo();
			}
		});

		editor.addThumbnail(colorButton);
		editor.addThumbnail(sizeButton);
		editor.addThumbnail(undoButton);
	
		setButtons(); 
		
		// While the mode runs, canvas touches draw strokes.
		editor.getCanvas().setOnTouchListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops new strokes; existing lines stay registered on the canvas.
		editor.getCanvas().setOnTouchListener(null);
	}
	
	public void saveMetadata() {
		// "Y" if any stroke is left after undos, else "N".
		Conf.imageMetadata.put("metadata[drawing]", lines.isEmpty() ? "N" : "Y");
	}
	
	private void setButtons() {
		// Shows the disabled undo icon when there is nothing to undo. undoButton exists only after
		// onResume has inflated it.
		if (lines.isEmpty()) {
			((ImageView) undoButton.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_undo_disabled);
		} else {
			((ImageView) undoButton.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_undo);
		}
	}

	private void showColorWheel() {
		// Palette shown in the grid; a grid position indexes this array.
		final int colors[] = {
				Color.WHITE,
				Color.BLACK,
				0xff999999,
				Color.RED,
				0xffff9000,
				0xffffea00,
				0xff68b416,
				0xff0078ff,
				0xff353d83,
				0xffae00ef,
				0xffef00e7,
		};
		
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dash_dialog_colors);
		
		GridView grid = (GridView) dialog.findViewById(R.id.color_grid);
		grid.setAdapter(new ColorGridAdapter(context, colors));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
				// Only strokes started after this use the new color.
				color = colors[position];
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void showSizePicker() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_brush_size);
		dialog.setTitle("Choose brush size");
		
		dialog.findViewById(R.id.size_1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The four options pass 7, 14, 21 and 28 to BaseActivity.pixels.
				size = BaseActivity.pixels(context, 7);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.size_2).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				size = BaseActivity.pixels(context, 14);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.size_3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				size = BaseActivity.pixels(context, 21);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.size_4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				size = BaseActivity.pixels(context, 28);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void undo() {
		// With no strokes, it only redraws and refreshes the undo icon.
		if (lines.size() > 0) {
			Line l = lines.removeLast();
			editor.getCanvas().removeListener(l);
		} 
		
		editor.getCanvas().invalidate();
		setButtons(); 
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
        // The masked action leaves out the pointer-index bits, so the cases compare plain actions.
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // A down event concerns the first pointer, so this index is 0.
            final int pointerIndex = MotionEventCompat.getActionIndex(ev);
            final float eventX = MotionEventCompat.getX(ev, pointerIndex);
            final float eventY = MotionEventCompat.getY(ev, pointerIndex);
        	
            currentLine = new Line(color, size);
            currentLine.onTouchStarted(eventX, eventY);
            // A one-pixel move makes a tap without movement still leave a dot. For example, a tap
            // at (50,50) curves to (50.5,50.5), and the up event then adds a line to (51,51).
            currentLine.onTouchMoved(eventX + 1, eventY + 1);
            // The canvas starts drawing the stroke now, and undo becomes enabled.
            editor.getCanvas().addListener(currentLine);
            lines.add(currentLine);
            setButtons();
        	break;
        }
        case MotionEvent.ACTION_MOVE: {
        	// A move with no stroke in progress, such as after a cancel, is ignored.
        	if (currentLine != null) {
                // ACTION_MOVE carries no pointer index, so this reads pointer 0, and the stroke
                // follows the first finger.
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float eventX = MotionEventCompat.getX(ev, pointerIndex);
                final float eventY = MotionEventCompat.getY(ev, pointerIndex);
        		currentLine.onTouchMoved(eventX, eventY);
        	}
        	break;
        }
        case MotionEvent.ACTION_UP: {
        	if (currentLine != null) {
        		currentLine.onTouchStopped();
        	}
        	currentLine = null;
        	break;
        }
        case MotionEvent.ACTION_CANCEL: {
        	// A cancel drops the reference without the closing segment; the stroke stays in lines
        	// and on the canvas.
        	currentLine = null;
        	break;
        }
        }
		// Consuming every event keeps the MOVE and UP events of the gesture coming to this
		// listener.
		return true;
	}
}
