/*
 * Lets the user place sticker bitmaps on the editor canvas, drag them, resize and turn them with a
 * corner handle, and remove them with another corner handle. onResume fills the thumbnail strip,
 * one entry per sticker name, and makes this class the canvas's touch listener; a tapped thumbnail
 * adds a Sticker that registers itself as a draw listener on the canvas. onTouch picks the touched
 * sticker on touch down and feeds later move events to it until the finger lifts. At most one
 * sticker shows its outline and handles at a time, and the names of the placed stickers are
 * written to the shared metadata by saveMetadata.
 */
package com.on.activities.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.on.android.Conf;
import com.on.android.R;
import com.on.utils.Point;
import com.on.utils.Util;
import com.on.view.CanvasedImageView;

import java.util.ArrayList;

public class StickerMode extends BaseMode implements View.OnTouchListener {
    public static final int MAX_STICKERS = 15;

    /**
     * Each name must have two drawables, 'sticker_<name>_thumb' for the strip and
     * 'sticker_<name>_large' for the canvas.
     */
    private String[] stickerNames = {"angry_anime_eyes", "awesome", "ballons", "bandana_mask", "beard", "bored", "bow", "bunny_ears", "bunny_mouth", "busy", "cartoon_smile", "cartoon_toothy", "catnose", "cloudy", "clown_mouth", "clown_nose", "glasses_black", "glasses_tortoise", "glossy_anime_eyes", "gold_chain", "gold_grill_teeth",
            "goodbye", "halo", "happy_anime_eyes", "hat", "heart", "heart_shaped_glasses", "hearts", "hello", "hi", "horns", "i_love_you", "lightning", "magic_wizard_hat", "miss_you", "moustache", "on_logo_blue", "on_logo_white", "on_my_way", "pirate_eye_patch", "pizza", "sexy",
            "shape", "sorry", "sparkles", "speech_bubble", "speech_cloud", "star", "stars", "sweet", "teardrop", "toaster_head", "wow1", "wow2"};

    /**
     * Holds one placed sticker's position, rotation in degrees and scale, and draws itself when
     * the canvas draws its listeners. New stickers start active, centred on the canvas, at half
     * size.
     */
    private class Sticker implements CanvasedImageView.DrawListener {
        private String name;
        private Bitmap image;
        private float halfSize;

        private float lastTouchX;
        private float lastTouchY;

        private float rotation = 0;
        private Point pos = new Point(0, 0);
        private float scale = 0.5f;

        private boolean isRotation = false;
        private boolean isActive = true;

        public Sticker(Bitmap image, String name) {
            this.name = name;
            this.image = image;

            pos.x = editor.getCanvas().getWidth() / 2;
            pos.y = editor.getCanvas().getHeight() / 2;

            // Only the width is used, so the outline, hit box and handle positions all treat the
            // sticker as a square.
            halfSize = image.getWidth() / 2;
        }

        /**
         * The touch point is turned by the opposite rotation so the test can use an unrotated
         * square. The square grows by half the close icon's width so corner handles count as hits;
         * with halfSize 200, scale 0.5 and a 60 px icon, a point hits within 130 px of the centre
         * on each axis.
         */
        public boolean hitBy(float x, float y) {
            Point p = new Point(x, y).rotateAround(pos, -rotation);
            return Math.abs(pos.x - p.x) < halfSize * scale + closeImage.getWidth() / 2
                    && Math.abs(pos.y - p.y) < halfSize * scale + closeImage.getWidth() / 2;
        }

        public void setActive(boolean isActive) {
            this.isActive = isActive;
        }

        /**
         * The handles only respond on a sticker that is already active, so the first tap on an
         * inactive sticker just selects it. The close handle sits at the top-left corner and the
         * rotate handle at the bottom-right, both at the scaled size and turned with the sticker.
         * The last touch is stored in every case as the starting point for drag deltas.
         */
        public void onTouchStarted(float x, float y) {
            if (isActive) {
                float pointRadius = closeImage.getWidth() / 2f * 1.1f;

                // Get close and rotate points
                Point closePoint = new Point(pos.x - halfSize * scale, pos.y - halfSize * scale).rotateAround(pos, rotation);
                Point rotatePoint = new Point(pos.x + halfSize * scale, pos.y + halfSize * scale).rotateAround(pos, rotation);

                if (closePoint.distanceTo(x, y) < pointRadius) {
                    // This removes the sticker from the list while onTouch is still handling the
                    // same event; onTouch checks for that afterwards.
                    deleteSticker(Sticker.this);
                } else if (rotatePoint.distanceTo(x, y) < pointRadius) {
                    isRotation = true;
                }
            }
            lastTouchX = x;
            lastTouchY = y;
        }

        public void onTouchMoved(float x, float y) {
            if (isRotation) {
                float distance = (float) Math.sqrt(
                        Math.pow(Math.abs(x - pos.x), 2) +
                                Math.pow(Math.abs(y - pos.y), 2));

                float size = (float) Math.sqrt(
                        Math.pow(halfSize, 2) +
                                Math.pow(halfSize, 2));

                // The scale is the finger's distance from the centre divided by the
                // centre-to-corner distance at scale 1, with a floor of 0.1. With halfSize 100 the
                // corner distance is about 141.4, so a finger 212 px away gives scale 1.5.
                scale = (float) Math.max(0.1, distance / size);

                float dx = x - pos.x;
                float dy = y - pos.y;
                // In the unrotated sticker the rotate handle lies at 45 degrees from the centre,
                // with y pointing down, so 45 is subtracted; a finger straight down and to the
                // right (dx equal to dy) gives rotation 0.
                rotation = (float) Math.toDegrees(Math.atan2(dy, dx)) - 45;
            } else {
                // Without the rotate handle, the sticker moves by the finger's change since the
                // previous event.
                pos.x += x - lastTouchX;
                pos.y += y - lastTouchY;
            }
            lastTouchX = x;
            lastTouchY = y;

            editor.getCanvas().invalidate();
        }

        public void onTouchStopped() {
            isRotation = false;
        }

        @Override
        public void draw(Canvas canvas, boolean isFinal) {
            // The outer save turns everything about the centre; the inner save also scales about
            // the centre, so the bitmap and outline use unscaled coordinates. The handles are
            // drawn after the inner restore so the icons keep their own size while sitting at the
            // scaled corners.
            canvas.save();

            canvas.rotate(rotation, pos.x, pos.y);

            canvas.save();
            canvas.scale(scale, scale, pos.x, pos.y);
            if (isActive) canvas.drawRect(pos.x - halfSize, pos.y - halfSize, pos.x + halfSize, pos.y + halfSize, outlinePaint);
            canvas.drawBitmap(image, pos.x - halfSize, pos.y - halfSize, paint);
            canvas.restore();

            if (isActive) canvas.drawBitmap(closeImage, pos.x - halfSize * scale - closeImage.getWidth() / 2, pos.y - halfSize * scale - closeImage.getHeight() / 2, paint);
            if (isActive) canvas.drawBitmap(rotateImage, pos.x + halfSize * scale - rotateImage.getWidth() / 2, pos.y + halfSize * scale - rotateImage.getHeight() / 2, paint);

            canvas.restore();
        }
    }

    /**
     * List order is the order stickers were added, and it is the order used for metadata and for
     * hit testing in reverse.
     */
    private final ArrayList<Sticker> stickers = new ArrayList<Sticker>();

    /**
     * The handle icons are decoded once and used both for drawing and for the handle and hit
     * radii.
     */
    private final Bitmap closeImage;
    private final Bitmap rotateImage;

    private final Paint paint = new Paint();
    private final Paint outlinePaint = new Paint();

    /**
     * The sticker that receives move events; it is set on touch down and cleared when the gesture
     * ends.
     */
    private Sticker activeSticker = null;

    public StickerMode(Context context, EditableImageProvider editor) {
        super(context, editor);

        paint.setDither(true);
        paint.setAntiAlias(true);

        outlinePaint.setDither(true);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(5);

        closeImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.editor_close, null);
        rotateImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.editor_scale_tool, null);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.stickers);
    }

    @Override
    public void onResume(Bitmap currentImage) {
        super.onResume(currentImage);

        String pkName = context.getPackageName();
        Resources r = context.getResources();

        for (final String name : stickerNames) {
            View thumbnail = View.inflate(context, R.layout.image_filter_thumbnail, null);

            ImageView thumb = (ImageView) thumbnail.findViewById(R.id.thumb);
            // The large drawable id is resolved once here, but its bitmap is decoded again on
            // every tap.
            int thumbId = r.getIdentifier("sticker_" + name + "_thumb", "drawable", pkName);
            final int largeId = r.getIdentifier("sticker_" + name + "_large", "drawable", pkName);
            thumb.setImageResource(thumbId);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSticker(largeId, name);
                }
            });

            editor.addThumbnail(thumbnail);
        }

        editor.getCanvas().setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deactivating hides outlines and handles once the mode is left, and removing the listener
        // stops this mode from taking canvas touches.
        deactivateStickers();
        editor.getCanvas().setOnTouchListener(null);
    }

    @Override
    public void saveMetadata() {
        ArrayList<String> addedStickers = new ArrayList<String>();

        // A sticker added more than once appears once per copy.
        for (Sticker s : stickers) {
            addedStickers.add(s.name);
        }

        Conf.imageMetadata.put("metadata[stickers]", Util.join(addedStickers));
    }

    private void addSticker(int drawableId, String name) {
        // Once 15 stickers are on the canvas, further taps only show a message.
        if (stickers.size() >= MAX_STICKERS) {
            Toast.makeText(context, "Maximum stickers added!", Toast.LENGTH_SHORT).show();
        } else {
            // Other stickers lose their handles so only the new one, which starts active, shows
            // them. activeSticker is not set here, so the new sticker only takes drags after a
            // touch down on it.
            deactivateStickers();

            Bitmap image = BitmapFactory.decodeResource(context.getResources(), drawableId);
            Sticker sticker = new Sticker(image, name);

            stickers.add(sticker);
            editor.getCanvas().addListener(sticker);
            editor.getCanvas().invalidate();
        }
    }

    private void deleteSticker(Sticker s) {
        // Clearing the reference keeps later move events from reaching a removed sticker.
        if (activeSticker == s) {
            activeSticker = null;
        }
        stickers.remove(s);
        editor.getCanvas().removeListener(s);
        editor.getCanvas().invalidate();
    }

    private void deactivateStickers() {
        for (Sticker s : stickers) {
            s.setActive(false);
        }
        editor.getCanvas().invalidate();
    }

    private void setActiveSticker(Sticker s) {
        deactivateStickers();

        activeSticker = s;
        s.setActive(true);

        editor.getCanvas().invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                // The touch point used for hit testing is the pointer whose action index the event
                // reports.
                int idx = MotionEventCompat.getActionIndex(event);
                float x = MotionEventCompat.getX(event, idx);
                float y = MotionEventCompat.getY(event, idx);

                boolean newActive = false;
                // Searching from the end means the most recently added sticker wins where stickers
                // overlap, and the loop stops at the first hit.
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    Sticker sticker = stickers.get(i);
                    if (sticker.hitBy(x, y)) {
                        newActive = true;
                        sticker.onTouchStarted(x, y);
                        // A tap on the close handle has removed the sticker.
                        if (stickers.contains(sticker)) {
                            setActiveSticker(sticker);
                        }
                        break;
                    }
                }
                // A touch on empty canvas hides every sticker's handles and leaves no drag target.
                if (!newActive) {
                    deactivateStickers();
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                if (activeSticker != null) {
                    int idxx = MotionEventCompat.getActionIndex(event);
                    float xx = MotionEventCompat.getX(event, idxx);
                    float yy = MotionEventCompat.getY(event, idxx);

                    activeSticker.onTouchMoved(xx, yy);
                }
                break;
            case (MotionEvent.ACTION_UP):
                if (activeSticker != null) {
                    activeSticker.onTouchStopped();
                }
                activeSticker = null;
                break;
            case (MotionEvent.ACTION_CANCEL):
                if (activeSticker != null) {
                    activeSticker.onTouchStopped();
                }
                activeSticker = null;
                break;
            // Lifting any one finger ends the gesture the same way as lifting the last one, so the
            // remaining finger no longer drags.
            case (MotionEvent.ACTION_POINTER_UP):
                if (activeSticker != null) {
                    activeSticker.onTouchStopped();
                }
                activeSticker = null;
                break;
            default:
                break;
        }

        // Every event is consumed so the canvas keeps sending the move and up events of the
        // gesture here.
        return true;
    }
}
