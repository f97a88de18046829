/*
 * Lets the user place a caption over the image being edited, using the editor's shared
 * PreviewEditText as the live text box and a TextBlock as the canvas draw listener that stamps it
 * onto the final image. onResume adds toolbar thumbnails for alignment, font size, colour and
 * delete, styles the edit text and, when no block is active, creates one centered on the canvas.
 * Canvas touches go to the active block, which drags the edit text vertically or, on a short tap,
 * turns typing back on. onPause locks the edit text, enables its drawing cache so draw can copy
 * its pixels, and drops the block if its text is blank.
 */
package com.on.activities.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.on.activities.BaseActivity;
import com.on.adapters.ColorGridAdapter;
import com.on.android.Conf;
import com.on.android.R;
import com.on.utils.Util;
import com.on.view.CanvasedImageView;
import com.on.view.PreviewEditText;

public class TextMode extends BaseMode implements OnTouchListener {

    /**
     * Target of every toolbar and touch action, and each of them checks it for null first. It is
     * null until onResume creates a block and again after deleteText removes it.
     */
    private TextBlock activeText = null;
    private Typeface regular, bold;
    private PreviewEditText editText = null;
    /**
     * Canvas top inside the preview frame, in pixels. The edit text's topMargin is in frame
     * coordinates, so subtracting this gives canvas coordinates and adding it converts back.
     */
    private int topOffset = 0;

    public TextMode(Context context, EditableImageProvider editor) {
        super(context, editor);
        // Both faces are loaded once. TextBlock uses regular only for the smallest size and bold
        // for the two larger ones.
        regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.text);
    }

    @Override
    public void onResume(Bitmap img) {
        super.onResume(img);

        View fontSize = View.inflate(context, R.layout.image_filter_thumbnail, null);
        ((ImageView) fontSize.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_text_size);
        fontSize.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText != null) activeText.changeFontSize();
            }
        });

        View alignment = View.inflate(context, R.layout.image_filter_thumbnail, null);
        ((ImageView) alignment.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_align_left);
        alignment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText != null) activeText.changeAlignment();
            }
        });

        View color = View.inflate(context, R.layout.image_filter_thumbnail, null);
        ((ImageView) color.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_color_wheel);
        color.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText != null) showColorWheel();
            }
        });

        View delete = View.inflate(context, R.layout.image_filter_thumbnail, null);
        ((ImageView) delete.findViewById(R.id.thumb)).setImageResource(R.drawable.editor_delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeText != null) deleteText(activeText);
                // The mode ends on delete even when no block was active.
                editor.endMode();
            }
        });

        // Read before any layout params below, because the centering margin and later drag bounds
        // depend on it.
        topOffset = editor.getCanvas().getTop();
        editor.addThumbnail(alignment);
        editor.addThumbnail(fontSize);
        editor.addThumbnail(color);
        editor.addThumbnail(delete);
        // Canvas touches reach onTouch until onPause clears this listener.
        editor.getCanvas().setOnTouchListener(this);

        editText = (PreviewEditText) editor.getEditText();
        editText.setVisibility(View.VISIBLE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        // setSingleLine(true) itself sets one line and horizontal scrolling, so these later calls
        // must come after it to let text wrap to at most four lines.
        editText.setMaxLines(4);
        editText.setHorizontallyScrolling(false);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                // The keyboard's Done action locks the edit text so canvas touches drag the block
                // again; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.enableTouches(false);
                    result = true;
                }
                return result;
            }
        });

        // A block is created only on the first resume or after a delete; later resumes keep the
        // existing block and just lock the edit text.
        if (activeText == null) {
            LayoutParams params = new LayoutParams(editor.getCanvas().getWidth(), LayoutParams.WRAP_CONTENT);
            // Centers the box vertically on the canvas; for canvas top 100, height 800 and box
            // height 60 this gives 100 + 400 - 30 = 470.
            params.topMargin = topOffset + (editor.getCanvas().getHeight() / 2) - (editText.getHeight() / 2);
            // The box is as wide as the canvas, so half the spare frame width centers it; frame
            // 1080 and canvas 1000 give 40.
            params.leftMargin = (editor.getPreviewFrame().getWidth() - editor.getCanvas().getWidth()) / 2;
            editText.setLayoutParams(params);

            TextBlock text = new TextBlock();
            setActiveText(text);
            // Registered with addFinalListener so the canvas calls its draw; only calls with
            // isFinal set render the text.
            editor.getCanvas().addFinalListener(text);

            editText.enableTouches(true);
            editText.setText("");
        } else {
            editText.enableTouches(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        editText.enableTouches(false);
        editText.requestLayout();
        editText.invalidate();
        // TextBlock.draw copies getDrawingCache onto the output, so the cache has to be on before
        // the final render.
        editText.setDrawingCacheEnabled(true);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Whitespace-only text counts as empty, so nothing is drawn for it and the block is
        // removed.
        if (activeText != null && editText.getText().toString().trim().length() == 0) deleteText(activeText);

        editor.getCanvas().setOnTouchListener(null);
    }

    @Override
    public void saveMetadata() {
        // The key is written first so it exists with an empty value even when there is no edit
        // text to read.
        Conf.imageMetadata.put("metadata[text]", "");
        if (editText != null && editText.getText() != null) {
            Conf.imageMetadata.put("metadata[text]", editText.getText().toString());
        }
    }

    private void showColorWheel() {

        // Opaque ARGB colours; the grid position picked is used directly as an index here, so the
        // adapter must keep this order.
        final int colors[] = new int[] { 0xFFFFFFFF, 0xFF000000, 0xFF999999, 0xFFFF0000, 0xFFFF9000, 0xFFFFEA00, 0xFF68B416, 0xFF0078FF, 0xFF353D83, 0xFFAE00EF,
                0xFFEF00E7, };

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dash_dialog_colors);

        GridView grid = (GridView) dialog.findViewById(R.id.color_grid);
        grid.setAdapter(new ColorGridAdapter(context, colors));
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activeText != null) activeText.setColor(colors[position]);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteText(TextBlock text) {
        // Clears the active block only if it is the one being deleted. The edit text is emptied
        // and hidden because it is shared, not owned by the block, and its text is the metadata's.
        if (activeText == text) activeText = null;

        editText.setText("");
        editText.setVisibility(View.INVISIBLE);
        // Removing the listener stops the block from being drawn; invalidate then redraws the
        // canvas without it.
        editor.getCanvas().removeListener(text);
        editor.getCanvas().invalidate();
    }

    private void setActiveText(TextBlock t) {
        activeText = t;
        // Redraws the canvas so it reflects the newly active block.
        editor.getCanvas().invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // Masking strips the pointer index bits so multi-touch events still match the plain action
        // constants.
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            final int index = MotionEventCompat.getActionIndex(ev);
            final float x = MotionEventCompat.getX(ev, index);
            final float y = MotionEventCompat.getY(ev, index);
            if (activeText != null) activeText.onTouchStarted(x, y);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (activeText != null) {
                int index = MotionEventCompat.getActionIndex(ev);
                float x = MotionEventCompat.getX(ev, index);
                float y = MotionEventCompat.getY(ev, index);
                activeText.onTouchMoved(x, y);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (activeText != null) activeText.onTouchStopped();
            break;
        }

        // Always returning true keeps the canvas receiving the rest of the gesture, the MOVE and
        // UP events after DOWN.
        return true;
    }

    /**
     * Holds size, alignment and drag state, while all styling goes straight onto the shared edit
     * text, so the block has no text of its own.
     */
    private class TextBlock implements CanvasedImageView.DrawListener {

        /**
         * Sizes passed to setTextSize, which takes scaled pixels. Index 0 also gets a
         * half-transparent black background and the larger sizes none.
         */
        private final int[] fontSizes = { 18, 28, 38 };
        private int fontSizeIndex = 0;
        private int alignment = Gravity.CENTER;

        private boolean showEditor = false;
        private float startTouchY = 0;
        private float lastTouchY;

        public TextBlock() {
            editText.setTextSize(fontSizes[0]);
            editText.setTypeface(regular);
            editText.setBackgroundColor(0x88000000);
            editText.setTextColor(0xFFFFFFFF);
            editText.setGravity(Gravity.CENTER);
        }

        public void setColor(int color) {
            editText.setTextColor(color);
        }

        public void changeFontSize() {
            // Cycles the index 0, 1, 2, 0, giving 18, 28, 38 and back to 18.
            fontSizeIndex = (fontSizeIndex + 1) % fontSizes.length;
            editText.setTextSize(fontSizes[fontSizeIndex]);
            editText.setTypeface(fontSizeIndex == 0 ? regular : bold);
            editText.setBackgroundColor(fontSizeIndex == 0 ? 0x88000000 : Color.TRANSPARENT);

            // Passes the canvas top and bottom in frame coordinates as the bounds for the box.
            editText.fixTopMargin(topOffset, topOffset + editor.getCanvas().getHeight());

            // Once the size has changed, re-attach the edit text to the preview frame
            editText.sizeChangedListener = new Runnable() {
                @Override
                public void run() {
                    // The listener clears itself first so it runs only for the first size change.
                    editText.sizeChangedListener = null;
                    editor.getPreviewFrame().removeView(editText);
                    // Re-adding is posted, so addView runs in a later message-loop turn rather
                    // than inside the callback that removed the view.
                    editor.getPreviewFrame().post(new Runnable() {
                        @Override
                        public void run() {
                            editor.getPreviewFrame().addView(editText);
                        }
                    });
                }
            };
        }

        public void changeAlignment() {
            // Cycles CENTER, RIGHT, LEFT and back to CENTER.
            if (alignment == Gravity.CENTER) alignment = Gravity.RIGHT;
            else if (alignment == Gravity.RIGHT) alignment = Gravity.LEFT;
            else alignment = Gravity.CENTER;

            editText.setGravity(alignment);
        }

        public void onTouchStarted(float x, float y) {
            // If we're in edit mode, leave it
            if (editText.getTouchesEnabled()) editText.enableTouches(false);
            else showEditor = true;

            // Both values are reset for each gesture: start for the tap test, last for drag
            // deltas.
            startTouchY = y;
            lastTouchY = y;
            // Touching also makes this block the active one.
            setActiveText(TextBlock.this);
        }

        public void onTouchMoved(float x, float y) {
            // A drag beyond BaseActivity.pixels(context, 5) from the start point cancels the tap,
            // so lifting the finger will not open the editor.
            if (Math.abs(startTouchY - y) > BaseActivity.pixels(context, 5)) showEditor = false;

            LayoutParams params = (LayoutParams) editText.getLayoutParams();

            // Moves by the change since the last event; last 300 and y 320 shift the box down 20.
            params.topMargin += (int) (y - lastTouchY);
            // Bounded between the canvas top and canvas bottom minus the box height; top 100,
            // height 800 and box 60 allow 100 to 840.
            params.topMargin = Util.range(params.topMargin, topOffset, topOffset + editor.getCanvas().getHeight() - editText.getHeight());

            editText.setLayoutParams(params);

            editor.getCanvas().invalidate();
            lastTouchY = y;
        }

        public void onTouchStopped() {
            // Typing is enabled only when the gesture began outside edit mode and never moved past
            // the threshold.
            if (showEditor) editText.enableTouches(true);
            showEditor = false;
        }

        @Override
        public void draw(Canvas canvas, boolean isFinal) {
            if (isFinal) {
                LayoutParams params = (LayoutParams) editText.getLayoutParams();

                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setDither(true);

                canvas.save();

                // Draws at x 0 and converts the frame margin to canvas y; margin 470 with offset
                // 100 draws at 370.
                canvas.drawBitmap(editText.getDrawingCache(), 0, params.topMargin - topOffset, p);

                canvas.restore();
            }
        }
    }
}
