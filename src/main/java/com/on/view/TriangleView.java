/*
 * Custom view that fills its whole bounds with a single-color triangle pointing left or right.
 */
package com.on.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleView extends View {
    public TriangleView(Context context) {
        super(context);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public enum Direction {
        LEFT, RIGHT
    }

    /**
     * setColor and setDirection only store the value. It appears at the next onDraw, so a caller
     * must invalidate to see the change at once.
     */
    private int color = 0xff3f93d0;
    private Direction direction = Direction.LEFT;

    public void setColor(int c){
        color=c;
    }

    public void setDirection(Direction dir){
        direction = dir;
    }

    @Override
	public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint and Path are built on every draw.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        int width = getWidth();
        int height = getHeight();

        // LEFT puts the base on the right edge and the tip at the middle of the left edge: a 20×40
        // view gives corners (20,0), (20,40) and (0,20). RIGHT mirrors this.
        if(direction == Direction.LEFT) {
            path.moveTo(width, 0);// top right
            path.lineTo(width, height);//bottom right
            path.lineTo(0, height / 2f);//mid left
            path.lineTo(width, 0);// back to top right
        } else if(direction == Direction.RIGHT){
            path.moveTo(0, 0);// top left
            path.lineTo(width, height / 2f);//mid right
            path.lineTo(0, height);// bottom left
            path.lineTo(0, 0);// top left
        }

        path.close();

        canvas.drawPath(path, paint);
    }
}
