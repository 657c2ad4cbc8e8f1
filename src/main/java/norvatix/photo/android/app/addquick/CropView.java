/*
 * Shows a photo scaled to fit the screen and lets the user drag or pinch a crop rectangle over it,
 * then turns that rectangle into pixel coordinates of the original image. The constructor works
 * out the available area from preferences, initPaints builds the paints and matrices, and setImage
 * loads the bitmap and hands it to layoutBitmap, which fits it and starts with a full-image crop.
 * loadOriginalSize then reads the original dimensions. Every piece of geometry lives in shared
 * float fields measured in view pixels, where the image spans padding to scaledWidth + padding.
 * onTouch and setCropAspect edit those fields, drawCropOverlay repaints the dimming mask, and
 * onDraw paints the result. saveCropRect stores the converted rectangle in the default shared
 * preferences, and release drops the bitmaps once the view is finished.
 */
package norvatix.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

// クロップを制御するView
public class CropView extends View implements View.OnTouchListener {

    /**
     * Used for resources, preferences, colours and the load-failure callback. release sets it to
     * null, so any method that reads resources through it must not run after release.
     */
    private Context context;
    /**
     * sourceBitmap is the fitted ARGB_8888 image that gets drawn. overlayBitmap has the same size
     * as the whole view and holds a black mask with a transparent hole where the crop is.
     */
    private Bitmap sourceBitmap, overlayBitmap;
    private Canvas overlayCanvas;
    private Paint bitmapPaint, cropClearPaint, borderPaint, handlePaint, dimPaint, maskPaint;
    /**
     * Both equal the scaled image size plus padding on each side. They are also the size reported
     * by onMeasure.
     */
    private float viewWidth, viewHeight;  // ビューサイズ
    /**
     * The largest on-screen size the scaled image may take once menus, margins and padding are
     * subtracted. layoutBitmap divides by these values.
     */
    private float maxWidth, maxHeight; // 画像の最大サイズ
    /**
     * bitmapWidth and bitmapHeight are the pixel size of sourceBitmap. scaledWidth and
     * scaledHeight are that size times scale, in view pixels.
     */
    private float bitmapWidth, bitmapHeight, scaledWidth, scaledHeight; // 画像サイズ
    /**
     * The original image size as it is displayed. Width and height are swapped for 90 and 270
     * degree orientations.
     */
    private float originalWidth, originalHeight; // 回転時の各サイズ
    /**
     * The crop edges are in view coordinates, so an edge sitting on the image border equals
     * padding or scaledWidth + padding. cropWidth and cropHeight are caches that must be
     * recomputed whenever an edge moves, because onDraw, moveCrop, clampCropToBounds and
     * isCropResized read them.
     */
    private float cropLeft, cropTop, cropRight, cropBottom, cropWidth, cropHeight; //クロップに関する値
    /**
     * Width divided by height of the crop. It is 0 in free mode, where nothing divides by it.
     */
    private float aspectRatio;
    /**
     * Rotation in degrees read from preferences. getCropRect maps coordinates back for 90, 180 and
     * 270.
     */
    private int orientation;
    /**
     * Gap in pixels between the image and the view edge. It leaves room for the corner handles of
     * radius padding − 2 = 18, and getCropRect subtracts it before scaling.
     */
    private float padding = 20;
    /**
     * Ratio of view pixels to bitmap pixels, set by layoutBitmap.
     */
    private float scale = 1f;
    private float translateX = 0f, translateY = 0f;
    /**
     * Angle in degrees that updateMatrix rotates around the centre of the scaled image. Its
     * default of 0 leaves the image unrotated.
     */
    private float rotation;
    /**
     * Pointer position from the previous event. In fixed-ratio drags it is refreshed on every
     * move, so each offset is a per-event delta.
     */
    private float touchDownX, touchDownY;
    /**
     * Distance from the finger to the crop's top-left corner, captured on ACTION_DOWN. moveCrop
     * adds it back so the rectangle does not jump under the finger.
     */
    private float dragOffsetX = 0f;
    private float dragOffsetY = 0f;
    /**
     * touchSlop is the hit tolerance in pixels around edges and corners. minCropSize is the
     * smallest side length a drag may leave.
     */
    private float touchSlop = 50, minCropSize = 60;
    /**
     * bitmapMatrix maps bitmap pixels to view pixels. overlayMatrix is never changed after it is
     * created, so the overlay is drawn untransformed at the view origin.
     */
    private Matrix bitmapMatrix, overlayMatrix;
    /**
     * Finger distance at the moment the second pointer went down. It is kept for the whole pinch,
     * so each move compares the current spread with the starting spread.
     */
    private float pinchStartDistance;
    /**
     * True when either finger started outside the crop rectangle. Only then does a pinch resize
     * the frame.
     */
    boolean pinchOutside;
    /**
     * Crop centre recorded when the pinch starts. A pinch that is not anchored to an image corner
     * scales around this point.
     */
    float pinchCenterX, pinchCenterY;

    // ドラッグサイズの変更、移動を区別
    private int dragMode;
    /**
     * Codes stored in dragMode. Only their distinctness matters. HANDLE_NONE means no drag is
     * active, and HANDLE_MOVE translates the rectangle without resizing it.
     */
    private final int HANDLE_LEFT = 10;
    private final int HANDLE_TOP = 11;
    private final int HANDLE_RIGHT = 12;
    private final int HANDLE_BOTTOM = 13;
    private final int HANDLE_TOP_LEFT = 14;
    private final int HANDLE_TOP_RIGHT = 15;
    private final int HANDLE_BOTTOM_RIGHT = 16;
    private final int HANDLE_BOTTOM_LEFT = 17;
    private final int HANDLE_NONE = -1;
    private final int HANDLE_MOVE = 20;
    private float[] origin;

    /**
     * True while a drag or pinch is in progress. onDraw uses it to switch the border and handle
     * colour.
     */
    private boolean touched = false;

    // アスペクト比指定
    public final int ASPECT_FREE = 0;
    /**
     * These values are codes matched in setCropAspect, not the ratios themselves. For example,
     * ASPECT_16_9 is 169 and maps to an aspectRatio of 16/9.
     */
    public final int ASPECT_ORIGINAL = 1;
    public final int ASPECT_1_1 = 11;
    public final int ASPECT_3_4 = 34;
    public final int ASPECT_4_3 = 43;
    public final int ASPECT_4_5 = 45;
    public final int ASPECT_5_4 = 54;
    public final int ASPECT_3_2 = 32;
    public final int ASPECT_2_3 = 23;
    public final int ASPECT_9_16 = 916;
    public final int ASPECT_16_9 = 169;
    public final int ASPECT_1_2 = 12;
    public final int ASPECT_2_1 = 21;

    /**
     * Starts in free mode, so edges move independently until setCropAspect picks a ratio.
     */
    private int cropAspect = ASPECT_FREE;

    /**
     * Builds the view from a content URI. The size limits must be computed before setImage,
     * because layoutBitmap divides by maxWidth and maxHeight.
     */
    @SuppressLint("ClickableViewAccessibility")
    public CropView(Context context, Uri uri) {
        super(context);
        this.context = context;
        dragMode = HANDLE_NONE;
        setOnTouchListener(this);
        final Resources resources = context.getResources();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // 画像の最大サイズの計算
        maxWidth = prefs.getInt(resources.getString(R.string.set_view_width), 300);
        maxHeight = prefs.getInt(resources.getString(R.string.set_view_height), 300);

        // The height budget is the display height minus the top menu, the bottom menu and the ad
        // banner area. The banner height is converted from dp to pixels first.
        maxHeight = prefs.getInt(resources.getString(R.string.set_disp_height), 300)
                - this.context.getResources().getDimension(R.dimen.crop_top_menu_height)
                - this.context.getResources().getDimension(R.dimen.crop_menu_height)
                - AppUtils.dpToPx(this.context.getApplicationContext(),(int)AppUtils.getAdBannerAreaHeight(this.context.getApplicationContext()));
        // Each side loses the edit margin and the padding. With a 16 px margin and padding of 20,
        // 2 × 16 + 2 × 20 = 72 px is removed.
        maxWidth -= this.context.getResources().getDimension(R.dimen.crop_edit_margin) * 2 + padding * 2;
        maxHeight -= this.context.getResources().getDimension(R.dimen.crop_edit_margin) * 2 + padding * 2;

        // initPaints has to run first, because layoutBitmap calls drawCropOverlay, which needs
        // maskPaint and cropClearPaint, and updateMatrix, which needs bitmapMatrix.
        initPaints();
        setImage(uri);
        // Runs after the image is laid out. The fields it fills are only read later, by
        // getCropRect and setCropAspect.
        loadOriginalSize();

    }

    /**
     * Loads the original dimensions and orientation from preferences. Missing sizes default to
     * 100, which gives an aspectRatio of 1.
     */
    private void loadOriginalSize() {
        final Resources resources = context.getResources();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        orientation = prefs.getInt(context.getResources().getString(R.string.set_original_orientation), 0);
        // At 0 or 180 the stored sizes are used as they are. Any other value swaps them, so a
        // stored 4000 × 3000 image at 90 becomes 3000 × 4000 with a ratio of 0.75.
        if (orientation == 0 || orientation == 180) {
            originalWidth = prefs.getInt(resources.getString(R.string.set_original_width), 100);
            originalHeight = prefs.getInt(resources.getString(R.string.set_original_height), 100);
        } else {
            originalWidth = prefs.getInt(resources.getString(R.string.set_original_height), 100);
            originalHeight = prefs.getInt(resources.getString(R.string.set_original_width), 100);
        }
        aspectRatio = originalWidth / originalHeight;
    }

    /**
     * Recycles both bitmaps and clears the references. Afterwards onDraw draws nothing, because
     * sourceBitmap is null.
     */
    public void release(){
        this.context = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        overlayCanvas = null;
        borderPaint = null;
        cropClearPaint = null;
        borderPaint = null;
        handlePaint = null;
        dimPaint = null;
        maskPaint = null;
        overlayMatrix = null;
        bitmapMatrix = null;
        context = null;
    }
    /**
     * Skips null or already-recycled bitmaps. System.gc only requests a collection.
     */
    private void recycleBitmap(Bitmap bmp){
        if(bmp != null && !bmp.isRecycled()){
            bmp.recycle();
        }
        System.gc();
    }

    /**
     * Returns {left, top, right, bottom, width, height} in pixels of the original image in its
     * stored, unrotated orientation. An untouched crop yields the whole image.
     */
    public int[] getCropRect() {
        float[] rect = {cropLeft, cropTop, cropRight, cropBottom};
        // Refreshes the cached size from the edges so that isCropResized compares the current
        // rectangle.
        cropWidth = rect[2] - rect[0];
        cropHeight = rect[3] - rect[1];
        // Converts view pixels to original pixels. An original width of 4000 shown at a scaled
        // width of 800 gives a rate of 5.
        float resizeRate = originalWidth / scaledWidth;
        float width = originalWidth;
        float height = originalHeight;
        if (isCropResized()) {
            switch (orientation) {
                // Rotates the view rectangle back by 90 degrees. The left comes from the crop top,
                // the top comes from the distance between the crop's right edge and the view's
                // right edge, and width and height swap. With viewWidth 640 and cropRight 500,
                // rect[1] is 140, which becomes (140 − 20) × 5 = 600.
                case 90:
                    rect[0] = cropTop;
                    rect[1] = viewWidth - cropRight;
                    rect[2] = rect[0] + cropHeight;
                    rect[3] = rect[1] + cropWidth;
                    width = originalHeight;
                    height = originalWidth;
                    break;
                // At 180 degrees both axes are mirrored, each measured from the opposite view
                // edge.
                case 180: {
                    rect[0] = viewWidth - cropRight;
                    rect[1] = viewHeight - cropBottom;
                    rect[2] = rect[0] + cropWidth;
                    rect[3] = rect[1] + cropHeight;
                }
                break;
                // The mirror case of 90 degrees: the left comes from the distance to the bottom
                // view edge and the top comes from cropLeft. At 0 degrees no case matches and the
                // view edges are used as they are.
                case 270:
                    rect[0] = viewHeight - cropBottom;
                    rect[1] = cropLeft;
                    rect[2] = rect[0] + cropHeight;
                    rect[3] = rect[1] + cropWidth;
                    width = originalHeight;
                    height = originalWidth;
                    break;
            }
            // Removes the padding offset, scales, and clamps to the image. At 0 degrees with
            // cropLeft 120, padding 20 and rate 5, the left becomes 500, and a cropRight of 620
            // becomes 3000.
            rect[0] = (rect[0] - padding) * resizeRate > 0 ? (rect[0] - padding) * resizeRate : 0;
            rect[1] = (rect[1] - padding) * resizeRate > 0 ? (rect[1] - padding) * resizeRate : 0;
            rect[2] = (rect[2] - padding) * resizeRate < width ? (rect[2] - padding) * resizeRate : width;
            rect[3] = (rect[3] - padding) * resizeRate < height ? (rect[3] - padding) * resizeRate : height;
        } else {
            // An unchanged crop returns the full image directly, so rounding of the padding
            // arithmetic cannot shave off pixels.
            switch (orientation) {
                case 0:
                case 180:
                    width = originalWidth;
                    height = originalHeight;
                    rect[0] = 0;
                    rect[1] = 0;
                    rect[2] = width;
                    rect[3] = height;
                    break;
                case 90:
                case 270:
                    width = originalHeight;
                    height = originalWidth;
                    rect[0] = 0;
                    rect[1] = 0;
                    rect[2] = width;
                    rect[3] = height;
                    break;
            }
        }
        float croppedWidth = rect[2] - rect[0];
        float croppedHeight = rect[3] - rect[1];
        // If the rectangle runs past the right edge it is shifted left. If that pushes it below 0,
        // it becomes the full width starting at 0. The vertical axis is handled the same way
        // below.
        if (rect[0] + croppedWidth > width) {
            rect[0] -= (rect[0] + croppedWidth - width);
            if (rect[0] < 0) {
                croppedWidth = width;
                rect[0] = 0;
            }
        }
        if (rect[1] + croppedHeight > height) {
            rect[1] -= (rect[1] + croppedHeight - height);
            if (rect[1] < 0) {
                croppedHeight = height;
                rect[1] = 0;
            }
        }
        // Each value is rounded separately, so the width can differ by one from right − left. For
        // example, left 10.5 and right 20.4 give 11 and 20, yet the width 9.9 rounds to 10.
        int[] cropRect = {Math.round(rect[0]), Math.round(rect[1]), Math.round(rect[2]), Math.round(rect[3]), Math.round(croppedWidth), Math.round(croppedHeight)};
        return cropRect;
    }

    /**
     * Compares floats exactly. Any crop that differs from the full scaled image, including a ratio
     * preset narrower than the image, counts as resized.
     */
    private boolean isCropResized() {
        if (cropWidth != scaledWidth || cropHeight != scaledHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the six values of getCropRect under the cropped-rectangle keys. apply commits in the
     * background. Returns 1, or -1 if the preference calls threw; exceptions from getCropRect
     * itself are not caught.
     */
    public int saveCropRect() {
        int[] rect = getCropRect();
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(context.getResources().getString(R.string.set_cropped_left), rect[0]);
            editor.putInt(context.getResources().getString(R.string.set_cropped_top), rect[1]);
            editor.putInt(context.getResources().getString(R.string.set_cropped_right), rect[2]);
            editor.putInt(context.getResources().getString(R.string.set_cropped_bottom), rect[3]);
            editor.putInt(context.getResources().getString(R.string.set_cropped_width), rect[4]);
            editor.putInt(context.getResources().getString(R.string.set_cropped_height), rect[5]);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }

    // クロップの矩形以外を暗くするためのMask（四隅の余り）
    private void drawCropOverlay() {
        // Repaints the whole image area opaque black on every call, which also fills the hole left
        // by the previous crop position. The padding ring outside the image stays transparent.
        overlayCanvas.drawRect(padding, padding, scaledWidth + padding, scaledHeight + padding, maskPaint);
        // DST_OUT erases the overlay wherever the rectangle is drawn, whatever the paint colour.
        // onDraw then draws the overlay with alpha 127, so only the area outside the crop is
        // darkened, by about half.
        overlayCanvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, cropClearPaint);
    }

    /**
     * Creates the matrices and paints once. onDraw sets the border and handle colours and widths
     * itself before each use.
     */
    private void initPaints() {
        bitmapMatrix = new Matrix();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        overlayMatrix = new Matrix();
        cropClearPaint = new Paint(Paint.DITHER_FLAG);
        cropClearPaint.setStyle(Paint.Style.FILL);
        cropClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        maskPaint = new Paint(Paint.DITHER_FLAG);
        maskPaint.setColor(Color.BLACK);
        dimPaint = new Paint();
        dimPaint.setStyle(Paint.Style.FILL);
        // 127 of 255, which halves the opacity of the black mask when the overlay is drawn.
        dimPaint.setAlpha(127);
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setColor(Color.GREEN);
        borderPaint.setAntiAlias(true);
        handlePaint = new Paint(Paint.DITHER_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setAlpha(255);
        handlePaint.setAntiAlias(true);
    }

    /**
     * The net mapping is scale, then rotate around the scaled centre shifted by padding, then
     * translate. With rotation 0, a view x equals scale × bitmap x + translateX. So at scale 0.6
     * and translateX 20, bitmap column 1000 lands at 620, which is scaledWidth + padding.
     */
    private void updateMatrix() {
        if(bitmapMatrix != null) {
            bitmapMatrix.reset();
            bitmapMatrix.preRotate(rotation, bitmapWidth * scale / 2 + padding, bitmapHeight * scale / 2 + padding);
            bitmapMatrix.preScale(scale, scale);
            bitmapMatrix.postTranslate(translateX, translateY);
        }
        invalidate();
    }

    // Viewの初期化
    private void layoutBitmap() {
        // Also re-reads the size after setImage may have enlarged the bitmap, which replaces the
        // values setImage stored before scaling.
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();
        // Takes the smaller ratio so the whole image fits. A 1000 × 750 bitmap with limits of 600
        // × 900 gets min(0.6, 1.2) = 0.6, which gives 600 × 450.
        scale = Math.min(maxWidth / bitmapWidth, maxHeight / bitmapHeight);
        scaledWidth = bitmapWidth * scale;
        scaledHeight = bitmapHeight * scale;
        // The bracket is zero here, so the image starts at (padding, padding), the same frame the
        // crop fields use.
        translateX = (scaledWidth - bitmapWidth * scale) / 2 + padding;
        translateY = (scaledHeight - bitmapHeight * scale) / 2 + padding;
        // Viewに表示する用の縮小画像レイアウト
        if(!AppUtils.isPhotoVariant(this.context)) {
            // Outside the photo variant the offset uses scale squared. With scale 0.6 and a bitmap
            // width of 1000, translateX is (600 − 360) / 2 + 20 = 140.
            translateX = (scaledWidth - bitmapWidth * scale * scale) / 2 + padding;
            translateY = (scaledHeight - bitmapHeight * scale * scale) / 2 + padding;
        }
        // In the example above the view becomes 640 × 490.
        viewWidth = scaledWidth + padding * 2;
        viewHeight = scaledHeight + padding * 2;
        // The overlay covers the entire view and starts fully transparent, so only drawCropOverlay
        // puts pixels into it.
        overlayBitmap = Bitmap.createBitmap(Math.round(viewWidth), Math.round(viewHeight), Bitmap.Config.ARGB_8888);
        overlayCanvas = null;
        overlayCanvas = new Canvas(overlayBitmap);
        invalidate();
        // 初期のクロッピング範囲は画像全体サイズ
        cropLeft = padding;
        cropTop = padding;
        cropRight = scaledWidth + padding;
        cropBottom = scaledHeight + padding;
        cropWidth = cropRight - cropLeft;
        cropHeight = cropBottom - cropTop;
        // 写真四隅以外のオーバーレイレイアウト
        drawCropOverlay();
        // Runs after scale and translation are final. It also requests a redraw.
        updateMatrix();
    }

    // URIから加工元の画像を取得、クロッピング範囲の決定
    private void setImage(Uri uri) {
        // The memory class is the per-app heap limit in megabytes, and it bounds the size at which
        // the bitmap is decoded.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        float maxSide = 3000;
        // Shrinks the allowed longest side by 10% a step until maxSide² × 32 fits in 30% of the
        // memory class in bytes. The integer division by 100 happens before the multiply by 30.
        // With a memory class of 256 the budget is 80,530,620, and the loop runs seven times,
        // ending near 1435.
        while ((maxSide * maxSide * 4 * 8) > memoryClass * 1024 * 1024 / 100 * 30) {
            maxSide *= 0.9f;
        }
        if (origin != null) {
            origin = null;
        }
        origin = new float[]{0, 0};
        // A null result means loading failed.
        sourceBitmap = SavedImageLoader.loadScaledBitmap(context, uri, maxSide);
        if(sourceBitmap == null){
            ((ACrop)context).onImageLoadFailed();
            return;
        }
        if (sourceBitmap != null) {
            bitmapWidth = sourceBitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();
            // Small images are enlarged so their shorter side reaches maxSide, which is capped at
            // 740. upscale takes the larger of the two ratios. A 400×300 bitmap gets
            // upscale = 740/300 ≈ 2.47 and becomes 987×740.
            maxSide = maxSide > 740 ? 740 : maxSide;
            if (Math.max(bitmapWidth, bitmapHeight) < maxSide) {
                float upscale = maxSide / Math.max(bitmapWidth, bitmapHeight);
                if (upscale < maxSide / Math.min(bitmapWidth, bitmapHeight)) {
                    upscale = maxSide / Math.min(bitmapWidth, bitmapHeight);
                }
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(bitmapWidth * upscale), Math.round(bitmapHeight * upscale), true);
            }
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                sourceBitmap = (sourceBitmap.copy(Bitmap.Config.ARGB_8888, true));
            }
            // Runs only when a bitmap exists, and sets the sizes, the overlay and the initial
            // crop.
            layoutBitmap();
        }
    }

    // アスペクト毎の指定
    private void setInitAspect(float aspectRatio) {
        // Original ratio resets the crop to the full image, because the fitted image already has
        // that ratio.
        if (cropAspect == ASPECT_ORIGINAL) {
            cropLeft = padding;
            cropTop = padding;
            cropRight = scaledWidth + padding;
            cropBottom = scaledHeight + padding;
            cropWidth = cropRight - cropLeft;
            cropHeight = cropBottom - cropTop;
        } else {
            // Picks the largest rectangle of the given ratio that fits inside the scaled image.
            // For 600 × 450 at ratio 1, 450 × 1 < 600, so the crop is 450 × 450.
            if (scaledHeight * aspectRatio < scaledWidth) {
                cropHeight = scaledHeight;
                cropWidth = cropHeight * aspectRatio;
            } else {
                cropWidth = scaledWidth;
                cropHeight = cropWidth / aspectRatio;
            }
            // Centres the crop in the view. In that example the left is 320 − 225 = 95 and the top
            // is 245 − 225 = 20, which equals the padding.
            cropLeft = viewWidth / 2 - cropWidth / 2;
            cropRight = cropLeft + cropWidth;
            cropTop = viewHeight / 2 - cropHeight / 2;
            cropBottom = cropTop + cropHeight;
        }
        drawCropOverlay();
        invalidate();
    }

    /**
     * Paints the image, the dimming overlay, the crop border, a rule-of-thirds grid and four
     * corner handles, in that order, so each layer covers the previous one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, bitmapMatrix, bitmapPaint);
            canvas.drawBitmap(overlayBitmap, overlayMatrix, dimPaint);
            // Colours are reset on every pass because the handle outlines below leave borderPaint
            // in a different state.
            if (touched) {
                borderPaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
                borderPaint.setStrokeWidth(2);
                handlePaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
            } else {
                borderPaint.setColor(Color.WHITE);
                borderPaint.setStrokeWidth(2);
                handlePaint.setColor(Color.WHITE);
            }
            borderPaint.setAlpha(255);
            canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, borderPaint);
            // The grid lines sit at one and two thirds of the crop, drawn at alpha 175 so they
            // read fainter than the border.
            borderPaint.setAlpha(175);
            canvas.drawLine(cropLeft + cropWidth / 3, cropTop, cropLeft + cropWidth / 3, cropBottom, borderPaint);
            canvas.drawLine(cropLeft + cropWidth / 3 * 2, cropTop, cropLeft + cropWidth / 3 * 2, cropBottom, borderPaint);
            canvas.drawLine(cropLeft, cropTop + cropHeight / 3, cropRight, cropTop + cropHeight / 3, borderPaint);
            canvas.drawLine(cropLeft, cropTop + cropHeight / 3 * 2, cropRight, cropTop + cropHeight / 3 * 2, borderPaint);
            // The filled handles have radius padding − 2. Handles at the image corners therefore
            // still fit inside the padding ring of the view.
            canvas.drawCircle(cropLeft, cropTop, padding - 2, handlePaint);
            canvas.drawCircle(cropRight, cropTop, padding - 2, handlePaint);
            canvas.drawCircle(cropLeft, cropBottom, padding - 2, handlePaint);
            canvas.drawCircle(cropRight, cropBottom, padding - 2, handlePaint);
            // Handle rings always use the touched colour at width 4, whether or not a drag is
            // active.
            borderPaint.setStrokeWidth(4);
            borderPaint.setColor(ContextCompat.getColor(context, R.color.crop_touched_color_dark));
            borderPaint.setAlpha(255);
            canvas.drawCircle(cropLeft, cropTop, padding - 2, borderPaint);
            canvas.drawCircle(cropRight, cropTop, padding - 2, borderPaint);
            canvas.drawCircle(cropLeft, cropBottom, padding - 2, borderPaint);
            canvas.drawCircle(cropRight, cropBottom, padding - 2, borderPaint);
        }
    }

    /**
     * Ignores the parent's constraints and reports the image size plus padding, truncated to int.
     * It reports 0 × 0 if the image failed to load.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Two pointers pinch-resize the crop, one pointer drags an edge, a corner or the whole frame,
     * and three or more pointers are ignored. Every event is consumed and triggers a redraw.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        int flg = event.getAction();

        if (count != 1) {
            if (count == 2) {
                float x0 = event.getX(0);
                float y0 = event.getY(0);

                float x1 = event.getX(1);
                float y1 = event.getY(1);
                // 2点間の距離
                float pinchdistance = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));

                switch (action) {

                    // The start distance and anchor are captured once per pinch, so later moves
                    // measure relative to this moment.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // 2点間の距離（ピンチ開始時）
                        pinchStartDistance = pinchdistance;

                        // Strict comparisons apply, so a finger exactly on an edge counts as
                        // outside.
                        if (cropLeft < x0 && x0 < cropRight
                                && cropLeft < x1 && x1 < cropRight
                                && cropTop < y0 && y0 < cropBottom
                                && cropTop < y1 && y1 < cropBottom
                        ) {
                            pinchOutside = false;
                        } else {
                            pinchOutside = true;

                        }
                        pinchCenterX = cropRight - cropWidth / 2f;
                        pinchCenterY = cropBottom - cropHeight / 2f;
                        break;

                    // Ends the pinch. Moves by the finger that remains then change no edge until a
                    // new ACTION_DOWN picks a mode.
                    case MotionEvent.ACTION_POINTER_UP:
                        touched = false;
                        dragMode = HANDLE_NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (pinchOutside) {
                            // 中央を軸にしてフレームをピンチするバージョン
                            float coeff = pinchdistance / pinchStartDistance;
                            float w = cropWidth * coeff;
                            float h = cropHeight * coeff;
                            // Each move event grows or shrinks by a small step rather than jumping
                            // to coeff. With cropWidth 300, coeff 1.2 gives 300 + 360/50 = 307.2,
                            // and coeff 0.8 gives 300 − 240/30 = 292. Both sides get the same
                            // factor, so the ratio is kept.
                            if (coeff > 1) {
                                w = cropWidth + (cropWidth * coeff) / 50;
                                h = cropHeight + (coeff * cropHeight) / 50;
                            } else if (coeff < 1) {
                                w = cropWidth - (cropWidth * coeff) / 30;
                                h = cropHeight - (coeff * cropHeight) / 30;
                            }
                            // Larger steps are dropped whole, so the crop never reaches the full
                            // image or falls below minCropSize through a pinch.
                            if (w < scaledWidth && h < scaledHeight && w > minCropSize && h > minCropSize) { // 最小最大制限値を考慮する
                                touched = true;
                                // The corner checks use exact equality, so they hold only when the
                                // crop sits flush against that image corner. The opposite edges
                                // then move, and the size limit keeps them inside the image.
                                if (cropLeft == padding && cropTop == padding) { // 左上基準の場合(右下に拡大・縮小させる)
                                    cropRight = cropLeft + w;
                                    cropBottom = cropTop + h;
                                } else if (cropRight == scaledWidth + padding && cropTop == padding) { // 右上基準の場合（左下に拡大・縮小させる）
                                    cropLeft = cropRight - w;
                                    cropBottom = cropTop + h;
                                } else if (cropRight == scaledWidth + padding && cropBottom == scaledHeight + padding) { // 右下基準の場合（左上に拡大・縮小させる）
                                    cropLeft = cropRight - w;
                                    cropTop = cropBottom - h;
                                } else if (cropLeft == padding && cropBottom == scaledHeight + padding) { // 左下基準の場合 （右上に拡大・縮小させる）
                                    cropRight = cropLeft + w;
                                    cropTop = cropBottom - h;
                                } else { // 移動中に縮小拡大操作を行う場合、中央基準とする。（枠が画像外に行かないように考慮した拡大縮小）
                                    float l = pinchCenterX - w / 2, r = pinchCenterX + w / 2;
                                    float t = pinchCenterY - h / 2, b = pinchCenterY + h / 2;
                                    if (l >= padding && r <= scaledWidth + padding && t >= padding && b <= scaledHeight + padding) {
                                        cropLeft = l;
                                        cropRight = r;
                                        cropTop = t;
                                        cropBottom = b;
                                    }
                                }
                                cropWidth = cropRight - cropLeft;
                                cropHeight = cropBottom - cropTop;
                                drawCropOverlay();
                            }
                        }
                        break;
                }
            }
        } else {
            float x = event.getX();
            float y = event.getY();

            // With one pointer the raw action carries no pointer index, so it matches the masked
            // constants.
            switch (flg) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // Touches up to 2 × touchSlop = 100 px outside the crop still start a drag.
                    // Anything farther away leaves dragMode unchanged.
                    if ((cropLeft - touchSlop * 2 < x && x < cropRight + touchSlop * 2) &&
                            (cropTop - touchSlop * 2 < y && y < cropBottom + touchSlop * 2)) {
                        touched = true;
                        // A crop smaller than 100 × 100 is moved when touched inside its inner
                        // area, which is inset by padding.
                        if ((cropWidth < touchSlop * 2 && cropHeight < touchSlop * 2)
                                && (cropLeft + padding < x && x < cropRight - padding)
                                && (cropTop + padding < y && y < cropBottom - padding)) {
                            dragMode = HANDLE_MOVE;
                        } else {
                            // The edge tests build on dragMode being HANDLE_NONE at this point,
                            // which ACTION_UP and ACTION_POINTER_UP restore.
                            if (cropLeft - touchSlop <= x && x <= cropLeft + (cropLeft == 0 ? touchSlop * 2 : touchSlop)) {
                                dragMode = HANDLE_LEFT;
                            }
                            // The right edge wins only when the touch is nearer the right than the
                            // left. On a thin crop this picks the closer side instead of whichever
                            // test ran last.
                            if (cropRight - (cropRight == scaledWidth ? touchSlop * 2 : touchSlop) <= x && x <= cropRight + touchSlop) {
                                if (cropRight - x < x - cropLeft) {
                                    dragMode = HANDLE_RIGHT;
                                }
                            }
                            if (cropTop - touchSlop <= y && y <= cropTop + (cropTop == 0 ? touchSlop * 2 : touchSlop)) {
                                // Combines with a left or right hit to form a top corner,
                                // otherwise selects the top edge.
                                dragMode = dragMode == HANDLE_LEFT ? HANDLE_TOP_LEFT : dragMode == HANDLE_RIGHT ? HANDLE_TOP_RIGHT : HANDLE_TOP;
                            }
                            // The bottom test upgrades whatever was found so far to the matching
                            // bottom corner or edge, but only when the touch is nearer the bottom
                            // than the top.
                            if (cropBottom - (cropBottom == scaledHeight ? touchSlop * 4 : touchSlop) <= y && y <= cropBottom + touchSlop) {
                                if (cropBottom - y < y - cropTop) {
                                    dragMode = dragMode == HANDLE_TOP ? HANDLE_BOTTOM : dragMode == HANDLE_TOP_LEFT ? HANDLE_BOTTOM_LEFT
                                            : dragMode == HANDLE_TOP_RIGHT ? HANDLE_BOTTOM_RIGHT : dragMode == HANDLE_LEFT ? HANDLE_BOTTOM_LEFT
                                            : dragMode == HANDLE_RIGHT ? HANDLE_BOTTOM_RIGHT : HANDLE_BOTTOM;
                                }
                            }
                            // A touch inside the hit area that matched no edge moves the whole
                            // frame.
                            if (dragMode == HANDLE_NONE) {
                                dragMode = HANDLE_MOVE;
                            }
                        }
                        // The centre cell of the thirds grid always moves the frame, even when an
                        // edge zone overlaps it on a small crop.
                        if (cropLeft + cropWidth / 3 <= x && x <= cropLeft + cropWidth / 3 * 2 && cropTop + cropHeight / 3 < y && y <= cropTop + cropHeight / 3 * 2) {
                            dragMode = HANDLE_MOVE;
                        }
                        // 幅が狭いときは中央付近の角を上下の辺として扱う
                        if (cropWidth < touchSlop * 2 && (cropLeft + cropWidth / 3) <= x && x <= (cropLeft + cropWidth / 3 * 2)) {
                            if (dragMode == HANDLE_TOP_LEFT || dragMode == HANDLE_TOP_RIGHT) {
                                dragMode = HANDLE_TOP;
                            } else if (dragMode == HANDLE_BOTTOM_RIGHT || dragMode == HANDLE_BOTTOM_LEFT) {
                                dragMode = HANDLE_BOTTOM;
                            } else {
                                dragMode = HANDLE_MOVE;
                            }
                        }
                        // 高さが狭いときは中央付近の角を左右の辺として扱う
                        if (cropHeight < touchSlop * 2 && cropTop + cropHeight / 3 < y && y <= cropTop + cropHeight / 3 * 2) {
                            if (dragMode == HANDLE_TOP_LEFT || dragMode == HANDLE_BOTTOM_LEFT) {
                                dragMode = HANDLE_LEFT;
                            } else if (dragMode == HANDLE_TOP_RIGHT || dragMode == HANDLE_BOTTOM_RIGHT) {
                                dragMode = HANDLE_RIGHT;
                            } else {
                                dragMode = HANDLE_MOVE;
                            }
                        }
                        // 移動中、矩形の位置を取得して端に達したとき大体止まるように調整のための変数
                        dragOffsetX = cropLeft - x;
                        dragOffsetY = cropTop - y;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // In fixed-ratio mode a single edge cannot keep the ratio, so edge handles
                    // translate the frame instead. Corners resize using only the horizontal finger
                    // delta.
                    if (cropAspect != ASPECT_FREE) {
                        float xOffset = x - touchDownX;
                        float yOffset = y - touchDownY;
                        switch (dragMode) {
                            case HANDLE_LEFT:
                            case HANDLE_TOP:
                            case HANDLE_RIGHT:
                            case HANDLE_BOTTOM:
                                moveCrop(x, y);
                                break;
                            // Dragging left by 30 at ratio 1.5 moves the left edge 30 px and the
                            // top edge 20 px outward. The opposite corner stays put.
                            case HANDLE_TOP_LEFT: {
                                float newLeft = cropRight - cropWidth + xOffset;
                                float newTop = cropBottom - cropHeight + xOffset / aspectRatio;
                                // The step is taken only if the corner stays right of and below 0
                                // and at least minCropSize from the fixed corner.
                                if (0 < newLeft && newLeft < cropRight - minCropSize && 0 < newTop && newTop < cropBottom - minCropSize) {
                                    // When the image edge is reached, that edge is pinned and the
                                    // other dimension is recomputed from the ratio. This keeps the
                                    // ratio exact at the boundary.
                                    if (newLeft < padding) {
                                        cropLeft = padding;
                                        cropWidth = cropRight - cropLeft;
                                        cropHeight = cropWidth / aspectRatio;
                                        newTop = cropBottom - cropHeight;
                                    } else {
                                        cropLeft = newLeft;
                                    }
                                    if (newTop < padding) {
                                        cropTop = padding;
                                        cropHeight = cropBottom - cropTop;
                                        cropWidth = cropHeight * aspectRatio;
                                        cropLeft = cropRight - cropWidth;
                                    } else {
                                        cropTop = newTop;
                                    }
                                }
                            }
                            break;
                            case HANDLE_TOP_RIGHT: {
                                // Moving right widens the crop, so the top moves up by the same
                                // amount divided by the ratio.
                                float newRight = cropLeft + cropWidth + xOffset;
                                float newTop = cropBottom - cropHeight - xOffset / aspectRatio;
                                if (cropLeft + minCropSize < newRight && newRight < viewWidth && 0 < newTop && newTop < cropBottom - minCropSize) {
                                    if (newRight > scaledWidth + padding) {
                                        cropRight = scaledWidth + padding;
                                        cropWidth = cropRight - cropLeft;
                                        cropHeight = cropWidth / aspectRatio;
                                        newTop = cropBottom - cropHeight;
                                    } else {
                                        cropRight = newRight;
                                    }
                                    if (newTop < padding) {
                                        cropTop = padding;
                                        cropHeight = cropBottom - cropTop;
                                        cropWidth = cropHeight * aspectRatio;
                                        cropRight = cropLeft + cropWidth;
                                    } else {
                                        cropTop = newTop;
                                    }
                                }
                            }
                            break;
                            case HANDLE_BOTTOM_RIGHT: {
                                float newRight = cropLeft + cropWidth + xOffset;
                                // Both the right and the bottom grow outward with a rightward
                                // drag.
                                float newBottom = cropTop + cropHeight + xOffset / aspectRatio;
                                if (cropLeft + minCropSize < newRight && newRight < viewWidth && cropTop + minCropSize < newBottom && newBottom < viewHeight) {
                                    if (newRight > scaledWidth + padding) {
                                        cropRight = scaledWidth + padding;
                                        cropWidth = cropRight - cropLeft;
                                        cropHeight = cropWidth / aspectRatio;
                                        newBottom = cropTop + cropHeight;
                                    } else {
                                        cropRight = newRight;
                                    }
                                    if (newBottom > scaledHeight + padding) {
                                        cropBottom = scaledHeight + padding;
                                        cropHeight = cropBottom - cropTop;
                                        cropWidth = cropHeight * aspectRatio;
                                        cropRight = cropLeft + cropWidth;
                                    } else {
                                        cropBottom = newBottom;
                                    }
                                }
                            }
                            break;
                            case HANDLE_BOTTOM_LEFT: {
                                float newLeft = cropRight - cropWidth + xOffset;
                                // A leftward drag has a negative xOffset, so the bottom moves down
                                // while the left moves out.
                                float newBottom = cropTop + cropHeight - xOffset / aspectRatio;
                                if (0 < newLeft && newLeft < cropRight - minCropSize && cropTop + minCropSize < newBottom && newBottom < viewHeight) {
                                    if (newLeft < padding) {
                                        cropLeft = padding;
                                        cropWidth = cropRight - cropLeft;
                                        cropHeight = cropWidth / aspectRatio;
                                        newBottom = cropTop + cropHeight;
                                    } else {
                                        cropLeft = newLeft;
                                    }
                                    if (newBottom > scaledHeight + padding) {
                                        cropBottom = scaledHeight + padding;
                                        cropHeight = cropBottom - cropTop;
                                        cropWidth = cropHeight * aspectRatio;
                                        cropLeft = cropRight - cropWidth;
                                    } else {
                                        cropBottom = newBottom;
                                    }
                                }
                            }
                            break;
                            case HANDLE_MOVE:
                                moveCrop(x, y);
                                break;
                        }
                        // Resets the reference point so the next event's offset counts only new
                        // movement.
                        touchDownX = x;
                        touchDownY = y;
                    } else {
                        // In free mode each edge follows the finger directly, as long as it keeps
                        // minCropSize to the opposite edge.
                        switch (dragMode) {
                            case HANDLE_LEFT: {
                                if (0 <= x && x < cropRight - minCropSize) {
                                    cropLeft = x;
                                }
                            }
                            break;
                            case HANDLE_TOP: {
                                if (0 <= y && y < cropBottom - minCropSize) {
                                    cropTop = y;
                                }
                            }
                            break;
                            case HANDLE_RIGHT: {
                                if (cropLeft + minCropSize < x && x <= viewWidth) {
                                    cropRight = x;
                                }
                            }
                            break;
                            case HANDLE_BOTTOM: {
                                if (cropTop + minCropSize < y && y <= viewHeight) {
                                    cropBottom = y;
                                }
                            }
                            break;
                            case HANDLE_TOP_LEFT: {
                                if (0 <= x && x < cropRight - minCropSize) {
                                    cropLeft = x;
                                }
                                if (0 <= y && y < cropBottom - minCropSize) {
                                    cropTop = y;
                                }
                            }
                            break;
                            case HANDLE_TOP_RIGHT: {
                                if (cropLeft + minCropSize < x && x <= viewWidth) {
                                    cropRight = x;
                                }
                                if (0 <= y && y < cropBottom - minCropSize) {
                                    cropTop = y;
                                }
                            }
                            break;
                            case HANDLE_BOTTOM_RIGHT: {
                                if (cropLeft + minCropSize < x && x <= viewWidth) {
                                    cropRight = x;
                                }
                                if (cropTop + minCropSize < y && y <= viewHeight) {
                                    cropBottom = y;
                                }
                            }
                            break;
                            case HANDLE_BOTTOM_LEFT: {
                                if (0 <= x && x < cropRight - minCropSize) {
                                    cropLeft = x;
                                }
                                if (cropTop + minCropSize < y && y <= viewHeight) {
                                    cropBottom = y;
                                }
                            }
                            break;
                            case HANDLE_MOVE:
                                moveCrop(x, y);
                                break;
                        }
                        // The checks above allow the whole view, padding included. This step pulls
                        // resized edges back onto the image.
                        if (dragMode != HANDLE_MOVE) {
                            if (cropLeft < padding) {
                                cropLeft = padding;
                            }
                            if (cropRight > scaledWidth + padding) {
                                cropRight = scaledWidth + padding;
                            }
                            if (cropTop < padding) {
                                cropTop = padding;
                            }
                            if (cropBottom > scaledHeight + padding) {
                                cropBottom = scaledHeight + padding;
                            }
                        }
                    }
                    // Refreshes the cached size for every mode so the overlay, grid and handles
                    // follow the new edges.
                    cropWidth = cropRight - cropLeft;
                    cropHeight = cropBottom - cropTop;
                    drawCropOverlay();

                    break;

                case MotionEvent.ACTION_UP:
                    touched = false;
                    if(dragMode != HANDLE_MOVE){
                        cropWidth = cropRight - cropLeft;
                        cropHeight = cropBottom - cropTop;
                    }
                    // Snaps a moved frame fully back inside the image, keeping its size.
                    if (dragMode == HANDLE_MOVE) {
                        clampCropToBounds();
                    }
                    dragMode = HANDLE_NONE;
                    invalidate();
                    break;
            }
        }
        // A single redraw covers every branch, including events that changed nothing.
        invalidate();

        return true;
    }

    /**
     * Reports a click as handled after the standard click processing.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void moveCrop(float x, float y) {
        // The finger position plus the offset captured on ACTION_DOWN gives the new top-left
        // corner. The size stays fixed.
        float newLeft = dragOffsetX + x;
        float newRight = newLeft + cropWidth;
        float newTop = dragOffsetY + y;
        float newBottom = newTop + cropHeight;
        // Each axis is accepted on its own, so the frame can keep sliding along one edge while the
        // other axis is blocked. With padding 20, a newLeft of 5 passes this test and is then
        // pinned to 20 by the clamp.
        if (0 < newLeft && newRight < viewWidth) {
            cropLeft = newLeft;
            cropRight = newRight;
        }
        if (0 < newTop && newBottom < viewHeight) {
            cropTop = newTop;
            cropBottom = newBottom;
        }
        clampCropToBounds();
    }

    // クロップの矩形を画像の範囲内にとどめる
    private void clampCropToBounds() {
        // Shifts rather than shrinks. Each violated edge is set to the image border and its
        // opposite edge is placed one crop width or height away.
        if (cropLeft < padding) {
            cropLeft = padding;
            cropRight = cropLeft + cropWidth;
        }
        if (cropTop < padding) {
            cropTop = padding;
            cropBottom = cropTop + cropHeight;
        }
        if (cropRight > scaledWidth + padding) {
            cropRight = scaledWidth + padding;
            cropLeft = cropRight - cropWidth;
        }
        if (cropBottom > scaledHeight + padding) {
            cropBottom = scaledHeight + padding;
            cropTop = cropBottom - cropHeight;
        }
    }

    // クロップのアスペクト比を設定
    public void setCropAspect(int aspect) {
        // The code is stored before it is checked, so later drags use the fixed-ratio path for
        // every code other than ASPECT_FREE.
        cropAspect = aspect;
        switch (cropAspect) {
            case ASPECT_FREE:
                // Free mode keeps the current rectangle and returns before any resizing.
                aspectRatio = 0f;
                return;
            case ASPECT_ORIGINAL:
                // Uses the displayed original size, so a portrait image at 90 degrees gives a
                // ratio below 1.
                aspectRatio = originalWidth / originalHeight;
                break;
            case ASPECT_1_1:
                aspectRatio = 1f;
                break;
            case ASPECT_3_4:
                aspectRatio = 0.75f;
                break;
            case ASPECT_4_3:
                aspectRatio = 4f / 3f;
                break;
            case ASPECT_4_5:
                aspectRatio = 0.8f;
                break;
            case ASPECT_5_4:
                aspectRatio = 1.25f;
                break;
            case ASPECT_3_2:
                aspectRatio = 1.5f;
                break;
            case ASPECT_2_3:
                aspectRatio = 2f / 3f;
                break;
            case ASPECT_9_16:
                aspectRatio = 9f / 16f;
                break;
            case ASPECT_16_9:
                aspectRatio = 16f / 9f;
                break;
            case ASPECT_1_2:
                aspectRatio = 0.5f;
                break;
            case ASPECT_2_1:
                aspectRatio = 2f;
                break;
            // An unrecognised code leaves aspectRatio and the rectangle unchanged.
            default:
                return;
        }
        setInitAspect(aspectRatio);
    }

}
