/*
 * Displays a bitmap scaled to fit and centred in the view, dims everything outside a crop window,
 * and lets touches move or resize that window; getCroppedImage copies the window's region into a
 * new bitmap. The window is kept in mWindow in bitmap pixels, and onDraw and onTouchEvent each
 * recompute the fitted rectangle with imageRect and convert between view and bitmap pixels by its
 * scale. Setting a bitmap, rotating, or changing the ratio or the fixed-ratio flag all go through
 * layWindow, which resets the window and so discards the user's adjustments. A gesture keeps state
 * across events: ACTION_DOWN picks a handle, later moves use it together with mLastX and mLastY,
 * and any other action clears it.
 */
package com.baijiahulian.common.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted and centred, with a crop window over it that the user resizes by its
 * corners and moves by dragging inside. The window is kept in the picture's own pixels, so the
 * cropped image does not depend on the view's size.
 */
public class CropImageView extends View {

    /**
     * Converted with density and the view scale into bitmap pixels, so on screen the smallest side
     * stays about 40 dp whatever the picture's size.
     */
    private static final float MIN_SIZE_DP = 40;
    /**
     * Half the side of the square around a corner that grabs it, converted to bitmap pixels the
     * same way as the minimum size.
     */
    private static final float TOUCH_RADIUS_DP = 24;

    /**
     * Corners are numbered by two bits: RIGHT for the right side, BOTTOM for the bottom side.
     */
    private static final int RIGHT = 1;
    /**
     * With RIGHT this gives corners 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right (3 =
     * RIGHT | BOTTOM); cornerX, cornerY and resize decode handles by these bits.
     */
    private static final int BOTTOM = 2;
    /**
     * MOVE and NO_HANDLE lie outside 0..3, so findHandle's corner loop can never produce them.
     */
    private static final int MOVE = 4;
    private static final int NO_HANDLE = -1;

    private final Paint mDimPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mCornerPaint = new Paint();
    /**
     * Pixels per dp, used for the stroke, the corner marks, the touch radius and the minimum size.
     */
    private final float mDensity;

    private Bitmap mBitmap;
    /**
     * In bitmap pixel coordinates, not view coordinates; stays empty until a bitmap is laid out.
     */
    private final RectF mWindow = new RectF();
    /**
     * Only the quotient X / Y (width over height) is used, and only while mFixedAspectRatio is
     * set.
     */
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixedAspectRatio = false;
    /**
     * When false, onDraw shows only the picture and onTouchEvent ignores touches.
     */
    private boolean mNeedCrop = true;

    /**
     * Chosen on ACTION_DOWN and kept for every move until an up, cancel or other action clears it.
     */
    private int mHandle = NO_HANDLE;
    /**
     * Previous touch in bitmap pixels; a MOVE drag shifts the window by the difference from it.
     */
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // An alpha of 0xAA makes the dimming about two-thirds opaque black.
        mDimPaint.setColor(0xAA000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * mDensity);
        mCornerPaint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // rotateImage(0) still runs, so the window is laid for the new bitmap.
        setImageBitmap(bitmap, null);
    }

    /**
     * Turns the picture upright per the EXIF orientation; a null exif leaves it as it is.
     */
    public void setImageBitmap(Bitmap bitmap, ExifInterface exif) {
        mBitmap = bitmap;
        int degrees = 0;
        if (exif != null) {
            // Flipped and transposed orientations fall to default and are shown unturned.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        // Called even for 0 degrees because rotateImage is what lays the window afresh.
        rotateImage(degrees);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        // layWindow recentres the window, so any resizing or moving by the user is lost.
        layWindow();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        layWindow();
    }

    /**
     * Without cropping no window is shown and the whole picture is the result.
     */
    public void setNeedCrop(boolean needCrop) {
        mNeedCrop = needCrop;
        // Only redraws; mWindow is kept, so cropping switched back on shows the window where it
        // was.
        invalidate();
    }

    /**
     * Turns the picture clockwise; the window is laid anew.
     */
    public void rotateImage(int degrees) {
        // Multiples of 360, including 0, skip the copy; the rotated copy has swapped sides for 90
        // or 270, e.g. 320 x 240 becomes 240 x 320.
        if (mBitmap != null && degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }
        // Runs after the copy so the window fits the possibly swapped width and height.
        layWindow();
    }

    /**
     * A new bitmap of the window's region, never the one that the view draws.
     */
    public Bitmap getCroppedImage() {
        // Needs a bitmap to be set; the whole-picture region is what is returned when cropping is
        // off.
        Rect region = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        if (mNeedCrop) {
            // RectF.round rounds each edge to the nearest integer, e.g. (40.4, 0, 280.6, 240)
            // becomes (40, 0, 281, 240), 241 pixels wide.
            mWindow.round(region);
        }
        Bitmap cropped = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
        // Shifting by -left and -top puts the region's corner at the origin; the rest falls
        // outside the new bitmap and is dropped.
        new Canvas(cropped).drawBitmap(mBitmap, -region.left, -region.top, null);
        return cropped;
    }

    /**
     * The whole picture, or with a fixed ratio the largest centred window of that ratio.
     */
    private void layWindow() {
        // Invalidates first so the view redraws even when there is no bitmap to lay a window on.
        invalidate();
        if (mBitmap == null) {
            return;
        }
        float width = mBitmap.getWidth();
        float height = mBitmap.getHeight();
        if (mFixedAspectRatio) {
            // For a 320 x 240 picture and a 1:1 ratio, 1.33 > 1 so width becomes 240 and left
            // becomes 40, giving (40, 0, 280, 240); for 4:3 the else branch keeps the whole
            // picture.
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (mBitmap.getWidth() - width) / 2;
        float top = (mBitmap.getHeight() - height) / 2;
        mWindow.set(left, top, left + width, top + height);
    }

    /**
     * Where the picture is drawn in the view.
     */
    private RectF imageRect() {
        // The smaller ratio fits the whole picture; e.g. a 640 x 960 view and a 320 x 240 picture
        // give scale 2 and a 640 x 480 image with top (960 - 480) / 2 = 240.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float left = (getWidth() - mBitmap.getWidth() * scale) / 2;
        float top = (getHeight() - mBitmap.getHeight() * scale) / 2;
        return new RectF(left, top, left + mBitmap.getWidth() * scale, top + mBitmap.getHeight() * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        RectF image = imageRect();
        // A null source rectangle draws the whole bitmap scaled into the image rectangle.
        canvas.drawBitmap(mBitmap, null, image, null);
        if (!mNeedCrop) {
            return;
        }
        // One scale serves both axes because imageRect scales uniformly.
        float scale = image.width() / mBitmap.getWidth();
        RectF w = new RectF(image.left + mWindow.left * scale, image.top + mWindow.top * scale,
                image.left + mWindow.right * scale, image.top + mWindow.bottom * scale);
        // Top and bottom bands span the full width, while the side bands cover only between w.top
        // and w.bottom, so no area is dimmed twice.
        canvas.drawRect(image.left, image.top, image.right, w.top, mDimPaint);
        canvas.drawRect(image.left, w.bottom, image.right, image.bottom, mDimPaint);
        canvas.drawRect(image.left, w.top, w.left, w.bottom, mDimPaint);
        canvas.drawRect(w.right, w.top, image.right, w.bottom, mDimPaint);
        canvas.drawRect(w, mBorderPaint);
        // Each mark is an 8 dp square centred on its corner.
        float mark = 4 * mDensity;
        for (int corner = 0; corner < 4; corner++) {
            float x = cornerX(w, corner);
            float y = cornerY(w, corner);
            canvas.drawRect(x - mark, y - mark, x + mark, y + mark, mCornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !mNeedCrop) {
            // Returning false leaves the gesture unclaimed, so no later events of it arrive here.
            return false;
        }
        RectF image = imageRect();
        // Recomputed per event since the view's size may change between events.
        float scale = image.width() / mBitmap.getWidth();
        // the touch in the picture's pixels
        float x = (event.getX() - image.left) / scale;
        // Touches off the picture give values below 0 or past its size; moving and resizing clamp
        // them.
        float y = (event.getY() - image.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // For a 24 dp radius at density 1 and scale 2 this is 12 bitmap pixels.
                mHandle = findHandle(x, y, TOUCH_RADIUS_DP * mDensity / scale);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHandle == MOVE) {
                    // Each shift is clamped so the window stays in the picture; e.g. window (40,
                    // 0, 280, 240) in a 320-wide picture dragged 100 right moves only 40.
                    mWindow.offset(clamp(x - mLastX, -mWindow.left, mBitmap.getWidth() - mWindow.right),
                            clamp(y - mLastY, -mWindow.top, mBitmap.getHeight() - mWindow.bottom));
                } else if (mHandle != NO_HANDLE) {
                    // Any of the four corner handles.
                    resize(x, y, MIN_SIZE_DP * mDensity / scale);
                }
                invalidate();
                break;
            default:
                // ACTION_UP, ACTION_CANCEL and every other action end the drag.
                mHandle = NO_HANDLE;
                break;
        }
        // Updated on every event, including DOWN, so the first move's difference is measured from
        // the touch-down point and later ones from the raw touch, not the clamped window.
        mLastX = x;
        mLastY = y;
        // Claims every event while cropping, even with no handle, so the gesture keeps coming
        // here.
        return true;
    }

    /**
     * Checks a square of side 2 * radius around each corner in order 0..3 and returns the first
     * match, so when corners lie within the radius of each other the lower index wins.
     */
    private int findHandle(float x, float y, float radius) {
        for (int corner = 0; corner < 4; corner++) {
            if (Math.abs(x - cornerX(mWindow, corner)) <= radius && Math.abs(y - cornerY(mWindow, corner)) <= radius) {
                return corner;
            }
        }
        // A touch inside the window but away from the corners drags it; one outside grabs nothing.
        return mWindow.contains(x, y) ? MOVE : NO_HANDLE;
    }

    /**
     * Moves the held corner to (x, y) while the opposite corner stays, within the picture and
     * keeping the ratio when it is fixed.
     */
    private void resize(float x, float y, float minSize) {
        boolean right = (mHandle & RIGHT) != 0;
        boolean bottom = (mHandle & BOTTOM) != 0;
        // The corner opposite the held one, which stays put.
        float fixedX = right ? mWindow.left : mWindow.right;
        float fixedY = bottom ? mWindow.top : mWindow.bottom;
        // Room from the fixed corner to the picture's edge in the direction of the drag.
        float maxWidth = right ? mBitmap.getWidth() - fixedX : fixedX;
        float maxHeight = bottom ? mBitmap.getHeight() - fixedY : fixedY;
        // A drag past the fixed corner gives a negative length, clamped up to minSize; e.g. free
        // window (0, 0, 320, 240) with corner 3 dragged to (1000, 120) gives width 320, height
        // 120.
        float width = clamp(right ? x - fixedX : fixedX - x, minSize, maxWidth);
        float height = clamp(bottom ? y - fixedY : fixedY - y, minSize, maxHeight);
        // Height follows width; if that is too tall, height is capped and width taken from it,
        // which only shrinks width, so it stays within maxWidth.
        if (mFixedAspectRatio) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            height = width / ratio;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * ratio;
            }
        }
        // Dragging corner 3 of square window (40, 0, 280, 240) to (160, 200) gives width 120,
        // height 120 and window (40, 0, 160, 120).
        float left = right ? fixedX : fixedX - width;
        float top = bottom ? fixedY : fixedY - height;
        mWindow.set(left, top, left + width, top + height);
    }

    private static float cornerX(RectF rect, int corner) {
        return (corner & RIGHT) != 0 ? rect.right : rect.left;
    }

    private static float cornerY(RectF rect, int corner) {
        return (corner & BOTTOM) != 0 ? rect.bottom : rect.top;
    }

    private static float clamp(float value, float min, float max) {
        // Math.min is applied last, so when min exceeds max the result is max.
        return Math.min(Math.max(value, min), max);
    }
}
