/*
 * Holds a bitmap with a drawing position, moved by an accumulated offset, and tests touch points
 * against its bounds enlarged by a fixed margin. setXY applies the offset that is current when it
 * is called, so offsets must be set before the position.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

public class Sprite {
    private Bitmap sprite;
    private float x, y, offsetX = 0, offsetY = 0;
    private static final float HITBOX_EXTRA = 20f;

    public Sprite(Resources resources, int id) {
        sprite = BitmapFactory.decodeResource(resources, id);
    }

    public void offsetBottomRight() {
        // Offsets add up, so calling this twice shifts the sprite by twice its size. For a 40x30
        // bitmap the offset becomes (-40, -30), and setXY(100, 100) stores (60, 70), putting the
        // bitmap's bottom-right corner at the given point.
        this.offsetX += -sprite.getWidth();
        this.offsetY += -sprite.getHeight();
    }

    public void offsetXY(float offsetX, float offsetY) {
        this.offsetX += offsetX;
        this.offsetY += offsetY;
    }

    public void setSprite(Bitmap sprite) {
        this.sprite = sprite;
    }

    public Point getXY() {
        return new Point((int) x, (int) y);
    }

    public void setXY(float x, float y) {
        // The offset is applied only here, so offset changes made later take effect on the next
        // setXY call.
        this.x = x + offsetX;
        this.y = y + offsetY;
    }

    public boolean inBox(float x, float y) {
        float minX = this.x - HITBOX_EXTRA;
        float minY = this.y - HITBOX_EXTRA;
        float maxX = this.x + this.sprite.getWidth() + HITBOX_EXTRA;
        float maxY = this.y + this.sprite.getHeight() + HITBOX_EXTRA;

        // The bounds are exclusive. With x at 60, a width of 40 and a margin of 20, touches with x
        // strictly between 40 and 120 count as hits.
        boolean xInBox = (x > minX && x < maxX);
        boolean yInBox = (y > minY && y < maxY);

        return xInBox && yInBox;
    }

    public float width() {
        return sprite.getWidth();
    }

    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(sprite, x, y, null);
    }
}
