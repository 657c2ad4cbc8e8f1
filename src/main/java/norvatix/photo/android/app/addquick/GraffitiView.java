/*
 * Shows a photo as stacked layers, lets the user place a radial or linear mask by touch, and
 * renders the same stack at source resolution for saving. setImage loads and sizes the photo,
 * builds a blurred copy and a tone-curve copy through the native methods, then layoutImage fits
 * the result to the preferred box and prepares a transparent overlay. Color settings end in
 * applyEffect or in a direct edit of colorMatrix's alpha entry, and transform changes end in
 * updateMatrices. onTouch drives preview drawing on the overlay and, on release, eraseRadial or
 * eraseLinear, which subtract the gradient from a fresh copy of the blurred image. Mask geometry
 * is kept in view units and converted to bitmap pixels by PointMapper.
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
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import androidx.preference.PreferenceManager;

/**
 * Fields hold three kinds of state: the bitmaps of the layer stack, the current and default view
 * transform (scale, translate, rotation, flip signs), and the mask geometry, which onTouch moves
 * and PointMapper converts before drawing.
 */
public class GraffitiView extends View implements View.OnTouchListener
{
	/**
	 * Same size as blurredBitmap and drawn with imageMatrix; holds the gradient preview repainted
	 * by drawRadialLight and drawLinearLight and faded out by fadeAnimation.
	 */
	private Bitmap overlayBitmap;
	private Bitmap sourceBitmap;
	/**
	 * The layer drawn over the photo: empty after setImage, then replaced by each erase call, and
	 * by resetBlur, with the blurred image minus the latest gradient.
	 */
	private Bitmap blurredBitmap;
	/**
	 * Output of nativeToneCurve at full source size, drawn between the photo and the blur with
	 * toneCurvePaint, whose alpha gain comes from paintAlpha.
	 */
	private Bitmap toneCurveBitmap;
	private Context context;
	private Matrix imageMatrix;
	private Matrix previewMatrix;
	private Matrix tempMatrix;
	
	private Paint clearPaint;
	private Paint blurPaint;
	private Rect dstRect;
	private Rect srcRect;
	/**
	 * After setImage this holds the finished blurred image at half source size; it is the master
	 * that every erase starts from and that resetBlur copies.
	 */
	private Bitmap smallBlurBitmap;
	private Bitmap snapshotBitmap;
	private Bitmap drawingCacheBitmap;
	private Canvas overlayCanvas;
	private Paint toneCurvePaint;
	private ColorMatrix colorMatrix;
	private ColorMatrixColorFilter colorFilter;
	/**
	 * Set in layoutImage to the blurred layer's size, half the source; imageMatrix scales that
	 * layer by scale while previewMatrix scales the full-size photo by scale / 2, so both cover
	 * the same screen area.
	 */
	private float imageWidth;
	private float imageHeight;
	/**
	 * Rebuilt in layoutImage with the blurred layer's size, so its output is in overlay and
	 * blurred-bitmap pixels.
	 */
	private PointMapper coordMapper;
	
	private Paint fadePaint;
	private Paint basePaint;
	/**
	 * In single-finger mask editing it takes the finger position on each event; panStartX minus
	 * anchorX is then the drag distance since the press.
	 */
	float anchorX;
	float anchorY;
	private float viewWidth;
	private float viewHeight;
	
	private float translateX;
	private float translateY;
	private float previousRotation;

	private float rotation;

	/**
	 * View pixels per blurred-bitmap pixel; baseScale is the fitted value from layoutImage that
	 * the resets and the pinch snap-back restore.
	 */
	private float scale;
	/**
	 * Target box read from preferences, 300 when unset; layoutImage fits the image inside it.
	 */
	private float prefViewWidth;
	private float prefViewHeight;

	
	/**
	 * Mask geometry is stored in view units at the current scale; coordMapper turns it into bitmap
	 * pixels each time it is drawn or erased.
	 */
	private float blurCenterX;
	private float blurCenterY;
	/**
	 * The radius when the current pinch began; two-finger resizing adds the change in finger
	 * distance to it.
	 */
	private float savedBrushRadius;
	private float gradientStartX;
	private float gradientStartY;
	private float gradientEndX;
	private float gradientEndY;
	private AlphaAnimation fadeAnimation;
	private Transformation fadeTransformation;
	private float panStartY;
	private float panStartX;
	/**
	 * Offset from the gesture start point to translateX/Y, so a drag sets translate to the finger
	 * position plus this offset.
	 */
	private float panOffsetX;
	private float panOffsetY;
	/**
	 * Cleared by two-finger zoom and two-finger mask editing; single-finger panning and the mask
	 * commit on release run only while it is still true.
	 */
	private boolean isTap;
	private float pinchStartDistance;
	private float pinchStartScale;
	private float lastTouchX;
	private float lastTouchY;
	float[] pointBuffer;
	
	float brushRadius;
	boolean showOverlay;
	private float viewHeight2;
	private float defaultTranslateX;
	private float defaultTranslateY;
	private float baseScale;
	private float baseRotation;
	private boolean isBusy;
	private boolean showOriginal;
	private float lumaRed; 	//0.21267
	private float lumaGreen; //0.71516
	private float lumaBlue; 	//0.07217
	private float brightness;
	/**
	 * Alpha gain written into entry 18 of the tone-curve paint's color matrix, in the range 0 to
	 * 1.
	 */
	private float paintAlpha;
	private float contrast;
	private float saturation;
	private float warmthRed;
	private float warmthGreen;
	private float warmthBlue;
	/**
	 * Selects the channel-gain variant in buildColorMatrix; 0 also makes getSaveImg output the
	 * unfiltered photo.
	 */
	private int filterMode;
	private boolean inverted;
	private boolean flagSelectedImg;
	private boolean saveTimeEnabled;
	private boolean outOfMemory;
	private boolean touchMoveEnabled;
	private boolean blurMode;
	private boolean compareMode;
	private boolean menuGone;
	private boolean snapshotting;
	private boolean moving;
	private int blurType;
	private boolean flipX;
	private boolean flipY;
	/**
	 * Either 1 or -1 per axis; used as a negative scale in the matrices and as a sign on drag
	 * deltas in mask editing.
	 */
	private int signX;
	private int signY;
	
	static {
		// Runs once when the class is initialized, loading the native library behind nativeBlur
		// and nativeToneCurve.
		System.loadLibrary("NorvaTix");
	}
	
	/**
	 * Source comes first here, while nativeToneCurve takes the destination first; the calls in
	 * setImage follow these orders.
	 */
	public native void nativeBlur(Bitmap source, Bitmap dest, int radius, int print);
	public native void nativeToneCurve(Bitmap dest, Bitmap source, int filter, int log);
	
	/**
	 * Order matters: the preference sizes are read before setImage because layoutImage fits the
	 * image into prefViewWidth/Height, and initialize runs first so that the matrices layoutImage
	 * updates and the paints onDraw uses already exist. The touch listener is attached last.
	 */
	public GraffitiView(Context c, Uri imageUri)  
	{
		super(c);
		translateX = 0;
		translateY = 0;
		scale = 1;
		rotation = 0;
		defaultTranslateX = 0;
		defaultTranslateY = 0;
		baseScale = 1;
		baseRotation = 0;
		isTap = true;
		isBusy = false;
	    lumaRed = 0.212671f; 	//0.21267
	    lumaGreen = 0.715160f; //0.71516
	    lumaBlue = 0.072169f; 	//0.07217
	    brightness = 0;
	    filterMode = 1;
	    paintAlpha = 0.5f;
	    contrast = 1.2f;
	    saturation = 1.0f;
	    warmthRed = 0;
	    warmthGreen = 0;
	    warmthBlue = 0;
	    inverted = false;
	    flagSelectedImg = true;
	    saveTimeEnabled = false;
	    outOfMemory = false;
	    touchMoveEnabled = false;
	    blurMode = false;
	    compareMode = true;
	    menuGone = false;
	    snapshotting = false;
	    moving = false;
	    blurType = 1;
	    flipX = false;
		flipY = false;
		signX = 1;
		signY = 1;
		
		context = c;
		Resources res = context.getResources();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefViewWidth = prefs.getInt(res.getString(R.string.set_view_width), 300);
		prefViewHeight = prefs.getInt(res.getString(R.string.set_view_height), 300);
		
		viewWidth = prefs.getInt(res.getString(R.string.set_view_width), 300);
		viewHeight = prefs.getInt(res.getString(R.string.set_view_height), 300);
		viewHeight2 = prefs.getInt(res.getString(R.string.set_view_height), 300);
		
		initialize();
		setImage(imageUri);
		
		setOnTouchListener(this);
	}

	/**
	 * Rebuilds blurredBitmap as the blurred master with a radial area removed, because DST_OUT
	 * keeps each destination pixel scaled by one minus the shader's alpha. The gradient radius is
	 * twice brushSize, in bitmap pixels. Each call starts again from smallBlurBitmap, so earlier
	 * cuts do not accumulate.
	 */
	private void eraseRadial(float x, float y, float brushSize)
	{
		Paint p = new Paint();
		p.setShader(new RadialGradient(x, y, brushSize *2, new int[]{0xffffffff, 0xeeffffff,  
																	 0xddffffff, 0xccffffff,
																	 0xbbffffff, 0x99ffffff, 
			                                             				0x40ffffff, 0x20ffffff, 
			                                             				0x00ffffff, 0x00ffffff  }, null, Shader.TileMode.CLAMP));
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		Bitmap blurCopy = smallBlurBitmap.copy(Bitmap.Config.ARGB_8888, true); 
		new Canvas(blurCopy).drawRect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), p);
		
		blurredBitmap = blurCopy.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	/**
	 * Same as eraseRadial but with a linear gradient from the start point to the end point; beyond
	 * that segment CLAMP extends the end colors across the rest of the bitmap.
	 */
	private void eraseLinear(float startX, float startY, float endX, float endY)
	{
		Paint p = new Paint();
		p.setShader(new LinearGradient(startX, startY, endX, endY,	new int[]{0x10ffffff,	0x40ffffff, 0x80ffffff,
																	    0xccffffff,	0xffeeeeee, 0xcceeeeee,	
																		0x80ffffff,	0x40ffffff, 0x00ffffff  }, null, Shader.TileMode.CLAMP));
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		Bitmap blurCopy = smallBlurBitmap.copy(Bitmap.Config.ARGB_8888, true); 
		new Canvas(blurCopy).drawRect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), p);
		
		blurredBitmap = blurCopy.copy(Bitmap.Config.ARGB_8888, true);
		recycleBitmap(blurCopy);
	}
	
	/**
	 * Skips null and already recycled bitmaps, so it can be called twice on the same field; each
	 * call also requests a garbage collection.
	 */
	private void recycleBitmap(Bitmap b)
	{
		if(b != null && !b.isRecycled()){
	        b.recycle();
		}
	    System.gc();
	}
	
	/**
	 * Builds a 4x5 color matrix. Each channel row mixes the luma weights scaled by (1 -
	 * saturation) with saturation on its own channel, the diagonal is multiplied by a per-mode
	 * contrast gain, and the last column adds brightnessOffset plus that channel's warmth in 0-255
	 * units. The alpha row stays identity.
	 */
	private ColorMatrix buildColorMatrix(int mode, float brightnessOffset, float sourceContrast, float redWarmth, 
				float greenWarmth, float blueWarmth, float sourceSaturation)
	{
		ColorMatrix matrix = new ColorMatrix();
		
        // With saturation 1 the cross terms are 0 and the matrix is diagonal; with saturation 0
        // and contrast 1 every channel becomes red * 0.2127 + green * 0.7152 + blue * 0.0722, a
        // gray value.
        float saturationInverse = (1.0f - sourceSaturation);
        float redS = saturationInverse * lumaRed;
        float greenS = saturationInverse * lumaGreen;
        float blueS = saturationInverse * lumaBlue;
        
        // An unknown mode leaves the matrix as constructed, the identity, so colors pass
        // unchanged.
        switch (mode)
        {
        case 0:	
        	// Modes 0 and 1 build the same matrix, with contrast scaling every diagonal entry
        	// equally.
        	matrix.set(new float[]{(redS + sourceSaturation) * sourceContrast, greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * sourceContrast, blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation) * sourceContrast, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
        	break;
        case 1:	
			matrix.set(new float[]{(redS + sourceSaturation) * sourceContrast, greenS, blueS, 0, brightnessOffset + redWarmth,
							redS, (greenS + sourceSaturation) * sourceContrast, blueS, 0, brightnessOffset + greenWarmth,
							redS, greenS, (blueS + sourceSaturation) * sourceContrast, 0, brightnessOffset + blueWarmth,
							0, 0, 0, 1.0f, 0});
        	break;
        case 2:
			// Modes 2 to 7 stretch the contrast gain per channel as 1 + (contrast - 1) * k; with
			// contrast 1.1 and k 1.3 the red gain here is 1.13, green uses plain contrast and blue
			// gets no contrast gain.
			matrix.set(new float[]{(redS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.3f)), greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * sourceContrast, blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, blueS + sourceSaturation, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
        case 3:
			// Here red uses k 1.6, green k 1.2 and blue a fixed 0.9, so contrast 1.1 gives gains
			// 1.16, 1.12 and 0.9; modes 4 and 5 vary the same pattern.
			matrix.set(new float[]{(redS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.6f)), greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.2f)), blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation) * 0.9f, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
			
        case 4:
			matrix.set(new float[]{(redS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.6f)), greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 0.8f)), blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation) * 0.8f, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
        case 5:
			matrix.set(new float[]{(redS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.2f)), greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 0.2f)), blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation), 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
			
        case 6:		
        	matrix.set(new float[]{(redS + sourceSaturation) * (1.0f + ((sourceContrast - 1.0f) * 1.8f)), greenS, blueS, 0, brightnessOffset + redWarmth,
									redS, greenS + sourceSaturation, blueS, 0, brightnessOffset + greenWarmth,
									redS, greenS, blueS + sourceSaturation, 0, brightnessOffset + blueWarmth,
									0, 0, 0, 1.0f, 0});
        	break;
        case 7:		
			float sourceC = 1.0f + ((sourceContrast - 1.0f) * 1.2f);
			matrix.set(new float[]{(redS + sourceSaturation) * sourceC, greenS, blueS, 0, brightnessOffset + redWarmth,
									 redS, greenS + sourceSaturation, blueS, 0, brightnessOffset + greenWarmth,
									 redS, greenS, (blueS + sourceSaturation) * sourceC, 0, brightnessOffset + blueWarmth,
									 0, 0, 0, 1.0f, 0});
			break;
        case 8:	
			// Modes 8 and 9 multiply plain contrast by fixed per-channel factors, here 1.2, 0.9
			// and 0.6.
			matrix.set(new float[]{(redS + sourceSaturation) * sourceContrast * 1.2f, greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * sourceContrast * 0.9f, blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation) * sourceContrast * 0.6f, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
        case 9:
			matrix.set(new float[]{(redS + sourceSaturation) * sourceContrast * 1.3f, greenS, blueS, 0, brightnessOffset + redWarmth,
					redS, (greenS + sourceSaturation) * sourceContrast * 1.0f, blueS, 0, brightnessOffset + greenWarmth,
					redS, greenS, (blueS + sourceSaturation) * sourceContrast * 0.7f, 0, brightnessOffset + blueWarmth,
					0, 0, 0, 1.0f, 0});
			break;
        }
        return matrix;
	}
	
	/**
	 * Paints the radial mask preview; SRC replaces every overlay pixel with the shader output, so
	 * the previous preview is wiped by the same draw that paints the new one.
	 */
	private void drawRadialLight(float x, float y, float brushSize)
	{
		Paint p = new Paint();
		p.reset();
		p.setShader(new RadialGradient(x, y, brushSize *2, new int[]{0x00eeeeee, 0x00eeeeee,  0x20eeeeee,
				 															 0x40eeeeee,		0x99eeeeee,  0xbbeeeeee, 
			                                             							 0xcceeeeee,  		0xddeeeeee, 0xeeeeeeee,
			                                             							 0xffeeeeee }, null, Shader.TileMode.CLAMP));

		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		overlayCanvas.drawRect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), p);
	}

	/**
	 * Linear counterpart of drawRadialLight, repainting the whole overlay with a gradient along
	 * the segment from start to end.
	 */
	private void drawLinearLight(float startX, float startY, float endX, float endY)
	{
		Paint p = new Paint();
		p.reset();
		p.setShader(new LinearGradient(startX, startY, endX, endY, new int[]{0xcceeeeee,		0x80eeeeee, 0x40eeeeee,
																			0x10eeeeee,			0x00eeeeee,  0x10eeeeee,
																			0x40eeeeee,			0x80eeeeee, 0xcceeeeff}, null, Shader.TileMode.CLAMP));
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		overlayCanvas.drawRect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight(), p);		
	}
	
	/**
	 * Used when getSaveImg runs out of memory: captures the view's drawing cache, so the result
	 * has view resolution, not source resolution. Returns null when the view yields no cache.
	 */
	private Bitmap getViewSnapshot()
	{
		snapshotting = true;
		invalidate();
		recycleBitmap(drawingCacheBitmap);
		setDrawingCacheEnabled(true);

		drawingCacheBitmap = getDrawingCache();

		if(drawingCacheBitmap == null){
			return null;
		}
		
		snapshotBitmap = Bitmap.createBitmap(drawingCacheBitmap);
		setDrawingCacheEnabled(false);
		snapshotting = false;
		
		return snapshotBitmap;
	}
	
	/**
	 * Float remainder test: 180 and -90 give true, 45 gives false.
	 */
	private boolean isRightAngle()
	{
		if(rotation % 90 == 0){			
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the matrices and paints, then runs the reset methods and setFilterMode, which leave
	 * brightness 20, contrast 1.1, zero warmth, alpha 0.5 and filter mode 1 whatever the
	 * constructor set first.
	 */
	private void initialize()
	{
		imageMatrix = new Matrix();
		previewMatrix = new Matrix();
		
		basePaint = new Paint();
		basePaint.setDither(true);
		basePaint.setFilterBitmap(true);	
		basePaint.setAntiAlias(true);	
		
		toneCurvePaint = new Paint();
		toneCurvePaint.setDither(true);
		toneCurvePaint.setFilterBitmap(true);	
		toneCurvePaint.setAntiAlias(true);	
		
		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		blurPaint = new Paint();
		
		// resetWarmth must come before resetAlpha: it is the first call to reach applyEffect,
		// which creates colorMatrix, and resetAlpha reads colorMatrix directly.
		resetWarmth();
		resetAlpha();
		resetBrightness();
		resetContrast();
		setFilterMode(filterMode);
		
		fadeTransformation = new Transformation();
		// Fades from opaque to transparent over 1000 ms; onDraw samples it for the overlay's
		// alpha.
		fadeAnimation = new AlphaAnimation(1f,0f);
		fadeAnimation.setDuration(1000);	
		fadeAnimation.setAnimationListener(new GraffitiAnimListener(this));
		
		fadePaint = new Paint();
	}
	
	/**
	 * Rebuilds imageMatrix (blurred layer and overlay) and previewMatrix (photo and tone curve)
	 * from the current transform: points are scaled with the flip sign, rotated about the center
	 * of the displayed image, then translated. dx and dy shift a mirrored image back into place;
	 * with signX -1 and rotation 0, a 600-pixel-wide layer at scale 0.5 is mirrored into x -300..0
	 * and dx 300 moves it to 0..300.
	 */
	private void updateMatrices() 
	{
		float dx = 0, dy = 0;

        if (signX == -1) {
            if (baseRotation == 0) {
                dx = imageWidth * scale;
            } else if (baseRotation == 90) {
                dy = imageWidth * scale;
            } else if (baseRotation == 180) {
                dx = -1 * imageWidth * scale;
            } else if (baseRotation == 270) {
                dy = -1 * imageWidth * scale;
            }
        }

        if (signY == -1) {
            if (baseRotation == 0) {
                dy = imageHeight * scale;
            } else if (baseRotation == 90) {
                dx = -1 * imageHeight * scale;
            } else if (baseRotation == 180) {
                dy = -1 * imageHeight * scale;
            } else if (baseRotation == 270) {
                dx = imageHeight * scale;
            }
        }

		if (imageMatrix != null) {
			imageMatrix.reset();
			imageMatrix.preRotate(rotation, imageWidth * scale / 2,
					imageHeight * scale / 2);
			imageMatrix.preScale(scale * signX, scale * signY);
			imageMatrix.postTranslate(translateX + dx, translateY + dy);
		}

		if (previewMatrix != null) {
			// The photo has twice the pixels per side of the blurred layer, so half the scale
			// gives the same on-screen size; the pivot expression reduces to imageWidth * scale /
			// 2, the same as imageMatrix's.
			float previewScale = scale / 2;
		    previewMatrix.reset();
		    previewMatrix.preRotate(rotation, imageWidth * 2 * previewScale / 2, imageHeight * 2 * previewScale / 2);
		    previewMatrix.preScale(previewScale * signX, previewScale * signY);
		    previewMatrix.postTranslate(translateX + dx, translateY + dy);
		}
	}
	
	/**
	 * Fits the image into the preferred box, stores the result as the default transform, allocates
	 * the overlay and seeds brush and gradient geometry. Example: a 600x400 blurred layer in a
	 * 300x300 box gives scale min(0.5, 0.75) = 0.5, a 300x200 view and translate 0, since the view
	 * is sized to the image.
	 */
	private void layoutImage()
	{
		imageWidth = (float)blurredBitmap.getWidth();
		imageHeight = (float)blurredBitmap.getHeight();
	    coordMapper = new PointMapper(imageWidth, imageHeight);
	    
		rotation = 0;
	    scale = Math.min(prefViewWidth / imageWidth, prefViewHeight / imageHeight);

	    viewWidth = imageWidth * scale;
	    viewHeight = imageHeight * scale;
		
	    translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
	    translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
	    
	    baseRotation = rotation;
	    baseScale = scale;
	    defaultTranslateX = translateX;
	    defaultTranslateY = translateY;

		if(AppUtils.isPhotoVariant(context) == false){

			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		}

		updateMatrices();

		// The previous overlay is released before a transparent one of the blurred layer's size is
		// made; on OutOfMemoryError the activity is told the load failed and layout stops here.
		recycleBitmap(overlayBitmap);
		
		try{
			overlayBitmap = Bitmap.createBitmap(blurredBitmap.getWidth(), blurredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError err){
			
			outOfMemory = true;
			((AEdit)context).onLoadFailed();
			return;
		}
	    overlayCanvas = null;
		overlayCanvas = new Canvas(overlayBitmap);
	    overlayCanvas.drawColor(Color.argb(0, 0, 0, 0));

	    // Center of the displayed image in view units, swapping width and height when baseRotation
	    // is not 0.
	    anchorX = (baseRotation == 0 ? imageWidth : imageHeight)* scale / 2;
	    anchorY = (baseRotation == 0 ? imageHeight : imageWidth)* scale / 2;

	    
	    // The starting radius is a fifth of the longer side in bitmap pixels, 120 for 600x400, and
	    // is also saved as the pinch baseline.
	    brushRadius = Math.max(blurredBitmap.getWidth(), blurredBitmap.getHeight()) / 5.0f >= 0 ? 
	    				Math.max(blurredBitmap.getWidth(), blurredBitmap.getHeight()) / 5.0f : 10; 

	    savedBrushRadius = brushRadius;
	    
	    // Defaults in view units: the radial center sits mid-image, (150, 100) for 600x400 at
	    // scale 0.5, and the linear mask runs vertically through the center from a quarter to
	    // three quarters of the height, (150, 50) to (150, 150).
	    blurCenterX = (blurredBitmap.getWidth() / 2.0f)* scale;
	    blurCenterY = (blurredBitmap.getHeight() / 2.0f)* scale;
	    
	    gradientStartX = (blurredBitmap.getWidth() / 2.0f) * scale;
	    gradientEndX = (blurredBitmap.getWidth() / 2.0f)* scale;
	    gradientStartY = (blurredBitmap.getHeight() / 2.0f * scale) - ((blurredBitmap.getHeight() / 4.0f)* scale);
	    gradientEndY = (blurredBitmap.getHeight() / 2.0f) * scale + ((blurredBitmap.getHeight() / 4.0f)* scale);
	    
	    invalidate();
	}
	
	/**
	 * Loads the photo and derives the layers: cap the edge by memory, load, enlarge small images,
	 * halve for the working size, blur at a quarter of the source size and scale the blur up to
	 * half, render the tone curve at full size, then call layoutImage. Each failure calls
	 * onLoadFailed on the activity and returns before layoutImage.
	 */
	private void setImage(Uri imageUri)
	{
		// Starting edge limit: 1600 pixels below API level 11 (HONEYCOMB), 3000 from it on.
		float maxImageSize = 1600;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			maxImageSize = 1600;
		}
		else {

			maxImageSize = 3000;
		}

		ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		// getMemoryClass gives megabytes. With 64 the budget is 30% of it, 20,132,640, and 3000
		// (3000 squared times 32 is 288,000,000) is cut by 10% thirteen times to about 763, the
		// first edge whose square times 32 fits.
		int limit = am.getMemoryClass();

		// Shrink the size limit until a bitmap of that size fits in 30% of the app memory class
		while (((maxImageSize * maxImageSize) * 4 * 8) > (limit * 1024 * 1024/100 * 30)) {
			maxImageSize = maxImageSize * 0.90f;
		}
	
		recycleBitmap(sourceBitmap);
		System.gc();
		
		previousRotation = rotation;
		
		if (pointBuffer != null){
			pointBuffer = null;
		}
		
		pointBuffer = new float[2];
		pointBuffer[0] = 0;
		pointBuffer[1] = 0;
		tempMatrix = null;
		tempMatrix = new Matrix();

		/* Load Source Photo */
		if( ((AEdit)context).fromCrop){
			// fromCrop on the context, cast to AEdit, picks the crop result over the given URI;
			// both loaders receive the computed edge limit.
			sourceBitmap = SavedImageLoader.loadCroppedBitmap(context, maxImageSize );
		}
		else {
			sourceBitmap = SavedImageLoader.loadScaledBitmap(context, imageUri, maxImageSize);
		}


		// A null load reports failure and stops before any layer exists, so onDraw's null check
		// skips drawing.
		if(sourceBitmap == null){

			((AEdit)context).onLoadFailed();
			return;
		}

		/* Check Size */
		float sourceWidth = sourceBitmap.getWidth();
		float sourceHeight = sourceBitmap.getHeight();
		
		// Minimum edge: the memory limit capped at 640 below HONEYCOMB or 740 otherwise. An image
		// whose longer side is below it is enlarged so its shorter side reaches it, because the
		// larger ratio is the one for the shorter side: 500x300 with 740 gives factor 2.467 and
		// 1233x740.
		float imageSizeCap = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 
										(maxImageSize > 640 ? 640 : maxImageSize): 
										(maxImageSize > 740 ? 740 : maxImageSize);
		
		if(Math.max(sourceWidth, sourceHeight) < imageSizeCap){
			
			float upscaleFactor = Math.max(imageSizeCap / Math.max(sourceWidth, sourceHeight), imageSizeCap / Math.min(sourceWidth, sourceHeight));
			sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceWidth * upscaleFactor), (int)(sourceHeight * upscaleFactor), true);
		}	
		
		// Other pixel formats are converted to ARGB_8888 before the native calls.
		if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) 
		{
			sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		// The working size is half the source: 1200x800 gives 600x400, while the blur is computed
		// at a quarter, 300x200.
		imageWidth = sourceBitmap.getWidth() / 2.0f;
		imageHeight = sourceBitmap.getHeight() / 2.0f;
		
		try {
			smallBlurBitmap = Bitmap.createBitmap((int) (imageWidth) / 2,(int) (imageHeight) / 2, Bitmap.Config.ARGB_8888);
			
			blurredBitmap = Bitmap.createBitmap((int) (imageWidth) / 2,(int) (imageHeight) / 2, Bitmap.Config.ARGB_8888);
	
			//Scale down		
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (imageWidth) / 2, (int) (imageHeight) / 2, true);	
	
			// First pass at radius 1, from the downscaled photo into smallBlurBitmap.
			nativeBlur(resizedBitmap, smallBlurBitmap, 1, 0);
			
			//Blur radius setting
			int blurRadius = (int)(Math.max(imageWidth, imageHeight) / 2) / 66; 					
			// Radius is half the longer working side divided by 66, at least 1: for a 300-pixel
			// quarter-size side, 300 / 66 = 4.
			if (blurRadius <= 0) {
				blurRadius = 1;
			}

			nativeBlur(smallBlurBitmap, blurredBitmap, blurRadius, 0);
			// Each round trip runs two passes, so after the loop the result is back in
			// blurredBitmap, ten native calls in total.
			for (int i = 0; i < 4; i++) {
				nativeBlur(blurredBitmap, smallBlurBitmap,blurRadius, 1);
				nativeBlur(smallBlurBitmap, blurredBitmap,blurRadius, 1);
			}

			//Scaling
			smallBlurBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(imageWidth), (int)(imageHeight), true);
			
			// The quarter-size result has been scaled up to half size into smallBlurBitmap;
			// blurredBitmap becomes an empty bitmap of that size, so no blur shows until an erase
			// call fills it.
			blurredBitmap.recycle();
			blurredBitmap = Bitmap.createBitmap((int)(imageWidth), (int)(imageHeight), Bitmap.Config.ARGB_8888);
			
			srcRect = new Rect(0, 0, smallBlurBitmap.getWidth(), smallBlurBitmap.getHeight());
			dstRect = new Rect(0, 0, (int) viewWidth - 1, (int)viewHeight - 1);
		} catch (OutOfMemoryError err) {
			((AEdit)context).onLoadFailed();
			return;
		}
		try {
			// Tone Curve
			toneCurveBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			// Destination first, source second, as the native declaration orders them.
			nativeToneCurve(toneCurveBitmap, sourceBitmap, 1, 0);
		} catch (OutOfMemoryError err1) {
			((AEdit)context).onLoadFailed();
			return;
		}
		// Reached only when every bitmap above was created.
		layoutImage();
	}

	/**
	 * Returns the current blurType unchanged.
	 */
	public int setBlurMode(boolean mode)
	{	
		blurMode = mode;		
	    return blurType;
	}
	
	/**
	 * Builds a filter for the given mode from the current brightness, contrast, warmth and
	 * saturation without storing it or changing filterMode.
	 */
	public ColorFilter createColorFilter(int newFilterMode)
	{
		ColorMatrix m = buildColorMatrix(newFilterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		return new ColorMatrixColorFilter(m);
	}

	
	   /**
	    * Clears the overlay and makes the blur cover the whole image by copying the unmasked
	    * master, then restores the default transform.
	    */
	   public void resetBlur() 
	    {
	        overlayBitmap.eraseColor(Color.TRANSPARENT);
			recycleBitmap(blurredBitmap);
			blurredBitmap = smallBlurBitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			resetTransform();
			invalidate();
	    }
	   
	/**
	 * The parameters shadow the fields of the same name, so callers pass the field values
	 * explicitly. One matrix goes to basePaint and blurPaint; a second, differing only in entry
	 * 18, goes to toneCurvePaint.
	 */
	public void applyEffect(int filter, float brightness, float contrast, float redWarmth, float greenWarmth, float blueWarmth, float saturation) 
	{
		if(colorMatrix != null)
		{
			colorMatrix.reset();
		}

		colorMatrix = buildColorMatrix(filter, brightness, contrast, redWarmth, greenWarmth, blueWarmth, saturation);

		colorFilter = new ColorMatrixColorFilter(colorMatrix);
	    basePaint.setColorFilter(colorFilter);
	    blurPaint.setColorFilter(colorFilter);
	    
	    // Entry 18 is row 3 (alpha), column 3 (alpha gain) of the 4x5 array. It is written after
	    // the first filter is built, and only the second filter receives it; paintAlpha 0.5 halves
	    // the tone-curve layer's opacity.
	    float[] newMatrix = colorMatrix.getArray();
	    newMatrix[18] = paintAlpha;	    
	    colorMatrix.set(newMatrix);
 
	    colorFilter = new ColorMatrixColorFilter(colorMatrix);
	    toneCurvePaint.setColorFilter(colorFilter);
	}

	public int setFilterMode(int newFilterMode)
	{
		filterMode = newFilterMode;
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	    // Returns contrast as a 0-255 slider value, the inverse of setEffect: contrast 1.1 gives
	    // about 25.5, truncated to 25.
	    return (int) ((contrast - 1.0f) * 255);
	}	
	
	/**
	 * Recycles every bitmap and drops the context; afterwards onDraw draws nothing because
	 * sourceBitmap and blurredBitmap are null.
	 */
	public void release() 
    {
		recycleBitmap(overlayBitmap);
		overlayBitmap = null;

		recycleBitmap(blurredBitmap);
		blurredBitmap = null;

		recycleBitmap(sourceBitmap);
		sourceBitmap = null;

		recycleBitmap(smallBlurBitmap);
		smallBlurBitmap = null;

		recycleBitmap(toneCurveBitmap);
		toneCurveBitmap = null;

		recycleBitmap(drawingCacheBitmap);
		drawingCacheBitmap = null;

		recycleBitmap(snapshotBitmap);
		snapshotBitmap = null;

		recycleBitmap(drawingCacheBitmap);
		drawingCacheBitmap = null;

		overlayCanvas = null;
		context = null;

		fadeTransformation = null;
		fadeAnimation = null;
    }
	
    /**
     * Restores the transform saved by layoutImage, rotation included; the flip signs are kept.
     */
    public void resetTransform()
    {
    	rotation = baseRotation;
    	scale = baseScale;
    	translateX = defaultTranslateX;
    	translateY = defaultTranslateY;
    	
    	updateMatrices();
    	invalidate();
    }
    
    /**
     * Resets warmth, alpha and brightness; contrast, saturation and filter mode are left as they
     * are.
     */
    public void resetAdjustments()
    {
    	resetWarmth();
    	resetAlpha();
    	resetBrightness();
    }    
  
	/**
	 * Edits entry 18 of colorMatrix, so only the tone-curve paint's filter changes; the base and
	 * blur paints keep the filter applyEffect gave them.
	 */
	public void resetAlpha() 
	{
		paintAlpha = 0.5f;
	    float[] newMatrix = colorMatrix.getArray();
	    newMatrix[18] = paintAlpha;	    
	    colorMatrix.set(newMatrix);
	    colorFilter = new ColorMatrixColorFilter(colorMatrix);
	    toneCurvePaint.setColorFilter(colorFilter);
	    invalidate();
	}
	
	/**
	 * Brightness 20 matches setBrightPaint at progress 127.5, the middle of the 0-255 range.
	 */
	public void resetBrightness()
	{
		brightness = 20.0f;
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	}
	

	public int resetContrast() 
	{
        contrast = 1.1f;
        applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
        invalidate();
        return (int) ((contrast - 1.0f) * 255);
	}

    public boolean getBlurMode() 
    {
        return blurMode;
    }
    
    public boolean getFlagSelectedImg() 
    {
    	return flagSelectedImg;
    }
    
    /**
     * Renders the layer stack at source resolution by dividing every view-space quantity by
     * viewToSourceScale: the output is the fitted view size in source pixels, translations are
     * converted the same way, and at default zoom the blurred layer is drawn at 2x and the photo
     * at 1x. Flip offsets use unscaled sizes doubled, which equals the source size. On
     * OutOfMemoryError a view-resolution snapshot is returned instead.
     */
    public Bitmap getSaveImg() 
	{		
		Bitmap saveBitmap;
		try {
			// viewToSourceScale maps view units to source pixels: a 300x200 view at baseScale 0.5
			// gives viewToSourceScale 0.25 and a 1200x800 output, the source size.
			float viewToSourceScale = baseScale / 2;

			saveBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewToSourceScale), Math.round(viewHeight / viewToSourceScale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(saveBitmap);
			Matrix blurMatrix = new Matrix();
			
			
			// At scale equal to baseScale this is 2, drawing the half-size blurred layer at source
			// size; zooming in raises it proportionally.
			float blurScale = this.scale / viewToSourceScale;

			float dx = 0, dy = 0;
			
		    if (signX == -1) 
		    {
		        if (baseRotation == 0) 
		        {
		        	dx = imageWidth;
		        } 
		        else if (baseRotation == 90) 
		        {
		            dy = imageWidth;
		        } 
		        else if (baseRotation == 180) 
		        {
		            dx = -1 * imageWidth;
		        } 
		        else if (baseRotation == 270) 
		        {
		            dy = -1 * imageWidth;
		        }
		    }

			if (signY == -1) 
			{
			    if (baseRotation == 0) 
			    {
			        dy = imageHeight;
			    } 
			    else if (baseRotation == 90) 
			    {
			        dx = -1 * imageHeight;
			    } 
			    else if (baseRotation == 180) 
			    {
			        dy = -1 * imageHeight;
			    } 
			    else if (baseRotation == 270) 
			    {
			        dx = imageHeight;
			    }
			}
			
			dx = dx * 2;
			dy = dy * 2;

		    blurMatrix.preRotate(rotation, imageWidth * blurScale / 2,
		            imageHeight * blurScale / 2);
		    blurMatrix.preScale(blurScale * signX, blurScale * signY);
		    blurMatrix.postTranslate(translateX / viewToSourceScale + dx, translateY / viewToSourceScale + dy);
	
			Matrix sourceMatrix = new Matrix();
			// Equals scale / baseScale, 1 at default zoom, so the full-size photo and tone curve
			// map 1:1 onto the output.
			float halfScale = this.scale / 2 / viewToSourceScale;
			sourceMatrix.preRotate(rotation, imageWidth * blurScale / 2, imageHeight * blurScale / 2);
			sourceMatrix.preScale(halfScale * signX, halfScale * signY);
			sourceMatrix.postTranslate((translateX / viewToSourceScale) / 1 + dx, (translateY / viewToSourceScale) / 1 + dy);
		
			if (blurredBitmap.getConfig() != Bitmap.Config.ARGB_8888) 
			{
				blurredBitmap = blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}

			// Mode 0 outputs only the photo, without color filter, tone curve or blur.
			if(filterMode == 0){
				Paint p0 = new Paint();
				p0.setFilterBitmap(true);
				p0.setAntiAlias(true);
				canvas.drawBitmap(sourceBitmap, sourceMatrix, p0);
			}
			else {
				// Other modes allocate a fresh output and composite photo, tone curve and blurred
				// layer with the same paints and order as onDraw.
				saveBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewToSourceScale), Math.round(viewHeight / viewToSourceScale), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(saveBitmap);				
				canvas.drawBitmap(sourceBitmap, sourceMatrix, 	basePaint);
				canvas.drawBitmap(toneCurveBitmap,  sourceMatrix, toneCurvePaint);	
				canvas.drawBitmap(blurredBitmap,  blurMatrix, 	basePaint);
			}		
		} 
		catch (OutOfMemoryError e) {
			e.getMessage();
			// The snapshot can be null if the view yields no drawing cache.
			saveBitmap = getViewSnapshot();
		}
			
		return saveBitmap;
	}

    public float getViewH(){
    	
    	return viewHeight;
    }
    
    public float getViewW(){
    	
    	return viewWidth;
    }
	
	/**
	 * Zero warmth removes the per-channel offsets, leaving only brightness in the matrix's last
	 * column.
	 */
	public void resetWarmth() 
	{
		warmthRed = 0;
		warmthGreen = 0;
		warmthBlue = 0;
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
	}

    /**
     * Each call toggles the mirror and rebuilds the matrices; two calls restore the original.
     */
    public void flipHorizontal() 
    {
        flipX = !flipX;
        if (flipX) {
            signX = -1;
        } else {
            signX = 1;
        }
        updateMatrices();
        invalidate();
    }

    public void flipVertical() 
    {
        flipY = !flipY;
        if (flipY) {
            signY = -1;
        } else {
            signY = 1;
        }
        updateMatrices();
        invalidate();
    }
    
	/**
	 * Commits the mask at its stored position: redraws the preview on the overlay, cuts the same
	 * shape from the blurred layer and starts the fade that onDraw samples. Does nothing unless
	 * blur mode is on with a radial (1) or linear (any other nonzero) type.
	 */
	public void startFadeAnimation() 
	{
		if (blurMode && blurType != 0)
		{
			showOverlay = true;

			if (blurType == 1) 
			{
				// mapPoint converts the stored view-unit point to blurred-bitmap pixels for both
				// the draw and the erase.
				coordMapper.mapPoint(rotation, blurCenterX, blurCenterY, scale);
				drawRadialLight(coordMapper.mappedX, coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
				eraseRadial(coordMapper.mappedX, coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
			} 
			else 
			{
				coordMapper.mapPoint(rotation, gradientStartX, gradientStartY, scale);
				float startX = coordMapper.mappedX;
				float startY = coordMapper.mappedY;
				coordMapper.mapPoint(rotation, gradientEndX, gradientEndY, scale);
				drawLinearLight(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
				eraseLinear(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
			}
			// Sampled right after start() with the same clock onDraw uses, so onDraw's samples
			// measure time from this moment.
			fadeAnimation.start();
			fadeAnimation.getTransformation(System.currentTimeMillis(),	fadeTransformation);
			invalidate();
		}
	}

	/**
	 * Unlike resetTransform, keeps a rotation that is a multiple of 90 degrees.
	 */
	public void resetViewState()
	{
		if(!isRightAngle()){
			rotation = baseRotation;
		}
		scale = baseScale;
		translateX = defaultTranslateX;
		translateY = defaultTranslateY;
	    
		updateMatrices();
		invalidate();
	}
	
	/**
	 * Replaces the blurred layer with an empty one of the master's size, so no blur shows until
	 * the next erase; the overlay is left as it is.
	 */
	public void resetBlurredLayer()
	{
		blurredBitmap.recycle();
		blurredBitmap = null;
		
		blurredBitmap = Bitmap.createBitmap(smallBlurBitmap.getWidth(), smallBlurBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		invalidate();
	}
	
	/**
	 * Converts a point in view units of the scaled, rotated image into bitmap pixels, leaving the
	 * result in mappedX and mappedY; each call overwrites them, so callers read them right away.
	 */
	class PointMapper
	{
	    float halfScaledWidth;
	    float halfScaledHeight;
	    float mappedX;
	    float mappedY;
	    float imageWidth;
	    float imageHeight;
	    
	    PointMapper(float imageWidth, float imageHeight) {
	        this.imageWidth = imageWidth;
	        this.imageHeight = imageHeight;
	    }
	    
		/* Maps a view point back to bitmap coordinates, undoing rotation and scale */
		void mapPoint(double rotation, float x, float y, float scale) 
		{
			// Rotation is undone about the center of the displayed image, so the offset is taken
			// from that center.
			halfScaledWidth = imageWidth * scale / 2;
			halfScaledHeight = imageHeight * scale / 2;
			
			double offsetX = x - halfScaledWidth;
			double offsetY = y - halfScaledHeight;

			// Turns rotation into its inverse and folds it into -180..180: 90 becomes 270 and then
			// -90.
			if (rotation != 0) {
				rotation = 360.0 - rotation;
			}

			if (rotation < -180.0) {
				rotation += 360.0;
			} else if (rotation > 180.0) {
				rotation -= 360.0;
			}

			// Example with a 400x300 image, scale 0.5 and rotation 90: the center is (100, 75);
			// point (150, 75) has offset (50, 0), which rotated by -90 gives (100, 25), and
			// dividing by scale and rounding yields (200, 50). With rotation 0 the result is (x /
			// scale, y / scale) rounded.
			double rotatedX = (offsetX * Math.cos(Math.toRadians(rotation)))
					- (offsetY * Math.sin(Math.toRadians(rotation))) + halfScaledWidth;
			mappedX = (float) (Math.round((rotatedX / scale)));

			double rotatedY = (offsetX * Math.sin(Math.toRadians(rotation)))
					+ (offsetY * Math.cos(Math.toRadians(rotation))) + halfScaledHeight;
			mappedY = (float) (Math.round((rotatedY / scale)));
		}
	}

	/**
	 * The view measures at the fitted image size from layoutImage, 300x200 in the earlier example,
	 * overriding the size the parent's constraints gave.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int)(viewWidth), (int)(viewHeight));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{	
		super.onSizeChanged(w, h, oldw, oldh);
	}

    /**
     * Draws the photo with the color filter, the tone curve with its alpha-reduced filter, then
     * the masked blur, all under the current transform; when the overlay is shown it goes on top
     * with the fade alpha. While showOriginal is set only the plain photo is drawn. Exceptions
     * thrown while drawing are caught and ignored.
     */
    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		try 
		{
			if (blurredBitmap != null && sourceBitmap != null)
			{
				if (showOriginal)
				{
					canvas.drawBitmap(sourceBitmap, previewMatrix, new Paint());
				} 
				else 
				{
					canvas.drawBitmap(sourceBitmap, previewMatrix, basePaint);
					canvas.drawBitmap(toneCurveBitmap, previewMatrix, toneCurvePaint); 
					canvas.drawBitmap(blurredBitmap, imageMatrix, blurPaint);

					if (overlayBitmap != null && showOverlay) 
					{
						// While the fade runs its current alpha is used and another frame is
						// requested, so the overlay fades over the animation's 1000 ms; before
						// start or after end it is drawn opaque.
						if (fadeAnimation.hasStarted() && !fadeAnimation.hasEnded()) 
						{
							fadeAnimation.getTransformation(System.currentTimeMillis(),	fadeTransformation);
							fadePaint.setAlpha((int) (fadeTransformation.getAlpha() * 255));
							invalidate();
						} 
						else 
						{
							fadePaint.setAlpha(255);
						}
						canvas.drawBitmap(overlayBitmap, imageMatrix, fadePaint);
					}
								
				}
			}
		}
		catch(Exception err){
			
		}

		if(!this.snapshotting){
			if(this.touchMoveEnabled){
				
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * Dispatches on pointer count. Two pointers: pinch zoom and pan when touchMoveEnabled,
	 * otherwise two-finger mask editing. One pointer, checked in this order: menu hiding when
	 * menuGone, press-to-compare when compareMode, panning when touchMoveEnabled, otherwise
	 * single-finger mask dragging. Other pointer counts return false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{	
		if(this.saveTimeEnabled)
		{
			boolean oom = outOfMemory;
		}

		int actionMask = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		int activeIndex = event.getActionIndex();
		int act = 0;
		switch(pointerCount)
		{			
		case 2:
			float distance;
			if(this.touchMoveEnabled)
			{
				isTap = false;
				
				distance = (float) Math.sqrt(
						  (event.getX(0) - event.getX(1)) 
						* (event.getX(0) - event.getX(1))
						+(event.getY(0) - event.getY(1)) 
						* (event.getY(0) - event.getY(1)));
				lastTouchX = (event.getX(0) + event.getX(1)) / 2;
				lastTouchY = (event.getY(0) + event.getY(1)) / 2;

				switch(actionMask)
				{
				// The raw values are MotionEvent's ACTION_MOVE (2), ACTION_POINTER_DOWN (5) and
				// ACTION_POINTER_UP (6).
				case 2:

					if(distance > 0 && pinchStartDistance > 0){
					
						// Zooms about the finger midpoint: translate becomes the midpoint plus the
						// start offset scaled by the same factor, so the image point under the
						// fingers stays under them. Example: offset -150, distance going from 100
						// to 150 (factor 1.5), and midpoint now 160 give translateX 160 - 225 =
						// -65.
						float change = distance / pinchStartDistance;

						scale = pinchStartScale * change;
						translateX = panStartX - 
							((this.panStartX - lastTouchX)) + (panOffsetX * change);
						translateY = (panStartY -
								((this.panStartY - lastTouchY))) + (panOffsetY * change);

					}	
					
					updateMatrices();
					invalidate();
				
					// Returning here keeps the pinch baseline recorded when the second finger went
					// down.
					return false;
					
				// This is the only case that breaks out to the baseline recording after the
				// if/else: it saves the midpoint, then the code there stores the start scale,
				// distance and offset.
				case 5:
					
					panStartX = (event.getX(0) + event.getX(1)) / 2;
					panStartY = (event.getY(0) + event.getY(1)) / 2;
					break;
				case 6:
				
					this.showOriginal = false;
					// Zooming out below the fitted scale snaps back to the default transform;
					// otherwise panStart is recomputed relative to translate from the pointer that
					// stays down, pointer 1 when pointer 0 lifts.
					if (scale < baseScale) {
						scale = baseScale;
						translateX = defaultTranslateX;
						translateY = defaultTranslateY;		
						updateMatrices();
					}
					else {
					
						act = activeIndex == 0 ? 1 : 0;
						panStartX = event.getX(act) - translateX;			
						panStartY = event.getY(act) - translateY;
					}
					previousRotation = 0;
					invalidate();
					return false;
					
				default:
					return false;
				}
			
			}
			else
			{
				// Two-finger mask editing needs blur mode on; type 0 consumes the touch without
				// drawing.
				if(!this.blurMode){
					return false;
				}
				if(this.blurType == 0){
					return true;
				}
				
				showOverlay = true;
				isTap = false;
				distance = (float) Math.sqrt(
						  (event.getX(0) - event.getX(1)) 
						* (event.getX(0) - event.getX(1))
						+(event.getY(0) - event.getY(1)) 
						* (event.getY(0) - event.getY(1)));
				
			    float panCenterX = (event.getX(0) + event.getX(1)) / 2;
			    float panCenterY = (event.getY(0) + event.getY(1)) / 2;

			    // With a flip, the midpoint is mirrored across the displayed width or height
			    // before its travel is measured.
			    if(flipX)
				{
					panCenterX = ((imageWidth * scale) - panCenterX);
				}
				if(flipY)
				{
					panCenterY = ((imageHeight * scale) - panCenterY);
				}

				if(actionMask == MotionEvent.ACTION_MOVE)
				{		        					
				    moving = true;
				    showOverlay = true;
				    if (blurType == 1) 
				    {
				    	if(distance > 0 && pinchStartDistance > 0){
				    		this.brushRadius = (this.pinchStartDistance - (distance)) - savedBrushRadius;
				    	}
				    	
				    	// Either branch sets the radius to savedBrushRadius plus the change in
				    	// finger distance: saved 120, start 200 and now 260 give 180.
				    	if(distance >= pinchStartDistance){
		    		
				    		this.brushRadius = savedBrushRadius + (distance - pinchStartDistance);
				    	}
				    	
				    	else if(distance <= pinchStartDistance){
				    		
				    		this.brushRadius = savedBrushRadius - (pinchStartDistance - distance);
						}
				    
				    	// Preview only: the center follows the midpoint's travel since the second
				    	// finger went down, and blurCenterX/Y change only on release.
				    	coordMapper.mapPoint(rotation, (blurCenterX - ((this.panStartX - panCenterX))), 
										(blurCenterY - ((this.panStartY - panCenterY))), scale);			
						drawRadialLight(coordMapper.mappedX, coordMapper.mappedY, this.brushRadius > 0 ? this.brushRadius : 1);
					} 
				    else 
					{
				    	// Linear type: each finger, mirrored if flipped and shifted by the
				    	// midpoint's travel, becomes one end of the gradient, stored in view units
				    	// before mapping.
				    	float x = event.getX(0);
				    	float y = event.getY(0);
				    	
				    	if(flipX){
				    		x = ((baseScale * imageWidth)) - x;
				    	}
				    	if(flipY){
				    		y = ((baseScale * imageHeight)) - y;
				    	}
				    	
						gradientStartX = (x - ((this.panStartX - panCenterX)));
						gradientStartY = (y - ((this.panStartY - panCenterY)));
						
						coordMapper.mapPoint(rotation, gradientStartX, gradientStartY, scale);
		
						float startX = coordMapper.mappedX;
						float startY = coordMapper.mappedY;
						
						x = event.getX(1);
						y = event.getY(1);
						
						if(flipX){
				    		x = ((baseScale * imageWidth)) - x;
				    	}
				    	if(flipY){
				    		y = ((baseScale * imageHeight)) - y;
				    	}
					
						gradientEndX = (x - ((this.panStartX - panCenterX)));
						gradientEndY = (y - ((this.panStartY - panCenterY)));

						coordMapper.mapPoint(rotation, gradientEndX,
								gradientEndY, scale);						
						
						drawLinearLight(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
					}
				    // This break leaves the outer switch, so the path ends at the final invalidate
				    // and skips the baseline recording below.
				    break;
				}
				else if(actionMask == MotionEvent.ACTION_POINTER_DOWN)
				{
					// Records where the second finger lands, as a midpoint mirrored when flipped,
					// as the origin of the midpoint's travel.
					showOverlay = true;
					moving = true;
					panStartX = (event.getX(0) + event.getX(1)) / 2;
					panStartY = (event.getY(0) + event.getY(1)) / 2;
					
					if(flipX)
					{
						(panStartX) = ((imageWidth * baseScale)) - (panStartX);
					}
					if(flipY)
					{
						(panStartY) = ((imageHeight * baseScale)) - (panStartY);
					}
				}
				else if(actionMask == MotionEvent.ACTION_POINTER_UP)
				{
					moving = false;
				    if (blurType == 1) 
				    {				        
		            	// Release commits: the new radius becomes the baseline, the shape is cut
		            	// from the blurred layer at the moved center, and the moved center is then
		            	// stored.
		            	savedBrushRadius = brushRadius;	                   
		            	
						coordMapper.mapPoint(rotation, (blurCenterX - ((this.panStartX - panCenterX)) ), 
								(blurCenterY - ((this.panStartY - panCenterY) )), scale);						
						
						eraseRadial(coordMapper.mappedX, coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
						
						blurCenterX = (blurCenterX - ((this.panStartX - panCenterX)));
						blurCenterY = (blurCenterY - ((this.panStartY - panCenterY)));												
					} 
				    else 
					{
						// The linear ends were already stored in view units during the move, so
						// they are mapped and erased as they are.
						coordMapper.mapPoint(rotation, gradientStartX, gradientStartY, scale);
					
						float startX = coordMapper.mappedX;
						float startY = coordMapper.mappedY;
						coordMapper.mapPoint(rotation, gradientEndX, gradientEndY, scale);
						eraseLinear(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
					}
							
					this.invalidate();
					break;
				}
				else
				{
					return false;
				}
			}

			// Baseline for the next pinch, reached only from the pan/zoom branch's pointer-down
			// case.
			pinchStartScale = scale;
			pinchStartDistance = distance;
			panOffsetX = (translateX - panStartX);
			panOffsetY = (translateY - panStartY);		
			return false;
			
		case 1:
			// With the menu hidden, pressing hides the adjust menu and releasing shows it again,
			// and the touch goes no further.
			if (menuGone) {

				act = event.getAction();
				if (act == MotionEvent.ACTION_DOWN) {

					((AEdit) context).setAdjustMenuHidden(true);
				} 
				else if (act == MotionEvent.ACTION_UP) {

					((AEdit) context).setAdjustMenuHidden(false);
				}
				return true;
			}
			else if (this.compareMode)
			{
				// Press-to-compare: the original shows only while the finger is down, and every
				// event is consumed.
				act = event.getAction();
				if (act == MotionEvent.ACTION_DOWN) 
				{
					this.showOriginal = true;
				} 
				else if (act == MotionEvent.ACTION_UP) 
				{
					this.showOriginal = false;
				}
				invalidate();
				return true;
			}
			else if(this.touchMoveEnabled)
			{					
				// Panning: the press records the offset from finger to translate, and each move
				// sets translate to finger plus offset, so the image follows the finger. Translate
				// 0 and a press at 100 give offset -100; with the finger at 130 the image sits at
				// 30.
				lastTouchX = event.getX();
				lastTouchY = event.getY();
	
				act = event.getAction();
				if (act == MotionEvent.ACTION_DOWN) {
					isTap = true;
					panStartX = event.getX();
					panStartY = event.getY();
					panOffsetX = (translateX - panStartX);
					panOffsetY = (translateY - panStartY);
					return true;
				} 
				else if (act == MotionEvent.ACTION_UP) {
					if (isTap) {
						panStartX = event.getX() - translateX;
						panStartY = event.getY() - translateY;
					}				
										
					return false;
				}
				else if (act == MotionEvent.ACTION_MOVE && isTap) {
					/* Drag */
					translateX = panStartX - ((this.panStartX - lastTouchX))
							+ panOffsetX;
					translateY = panStartY - ((this.panStartY - lastTouchY))
							+ panOffsetY;					
				}
				else {

					// Moves after a two-finger gesture, which cleared isTap, land here and do
					// nothing until the next press.
					return false;
				}
				// Falls through to the switch's break, so invalidate runs once at the end.
				updateMatrices();
			}
			else
			{
				// Single-finger mask dragging: the drag vector, panStartX minus the latest anchorX
				// times the flip sign, is subtracted from the stored position. Center 150, a press
				// at 100 and the finger at 130 give a preview center of 180, or 120 when mirrored.
				if(!this.blurMode){
					return false;
				}
				if(this.blurType == 0){
					return true;
				}

				this.anchorX = event.getX();
				this.anchorY = event.getY();
				this.showOverlay = true;
				
				act = event.getAction();
				if (act == MotionEvent.ACTION_DOWN)
				{		
					showOverlay = true;
					invalidate();
					isTap = true;
					showOverlay = true;
					// On the press panStart equals the anchor, so the preview is drawn at the
					// stored position.
					this.panStartX = event.getX();
					this.panStartY = event.getY();
					
				    if (blurType == 1) 
				    {	
						coordMapper.mapPoint(rotation, (blurCenterX - ((this.panStartX - anchorX)*signX)), 
										(blurCenterY - ((this.panStartY - anchorY)*signY)), scale);
											
						drawRadialLight(coordMapper.mappedX, coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
					} 
				    else 
					{
						coordMapper.mapPoint(rotation, (gradientStartX - ((this.panStartX - anchorX)*signX)), 
						(gradientStartY - ((this.panStartY - anchorY)*signY)), scale);
									
						float startX = coordMapper.mappedX;
						float startY = coordMapper.mappedY;
					
						coordMapper.mapPoint(rotation, (gradientEndX - ((this.panStartX - anchorX)*signX)),
								(gradientEndY - ((this.panStartY - anchorY)*signY)), scale);

						drawLinearLight(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
					}
					return true;
				} 
				else if (act == MotionEvent.ACTION_UP) 
				{
					// On release the preview is hidden, the moved position is erased from the
					// blurred layer and stored, and startFadeAnimation shows the overlay again.
					showOverlay = false;
					invalidate();

					if (isTap) 
					{

					    if (blurType == 1) 
					    {
							coordMapper.mapPoint(rotation, (blurCenterX - ((this.panStartX - anchorX)*signX)), 
															(blurCenterY - ((this.panStartY - anchorY)*signY)), scale);
							
							eraseRadial(coordMapper.mappedX, coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
	
					        invalidate();
							blurCenterX = (blurCenterX - ((this.panStartX - anchorX)*signX));
							blurCenterY = (blurCenterY - ((this.panStartY - anchorY)*signY));
						} 
					    else 
						{
					    	
					    	gradientStartX = (gradientStartX - ((this.panStartX - anchorX))*signX);
							gradientStartY = (gradientStartY - ((this.panStartY - anchorY))*signY);

							coordMapper.mapPoint(rotation, gradientStartX, gradientStartY, scale);
							
							float startX = coordMapper.mappedX;
							float startY = coordMapper.mappedY;

							gradientEndX = (gradientEndX - ((this.panStartX - anchorX))*signX);
							gradientEndY = (gradientEndY - ((this.panStartY - anchorY))*signY);
							
							coordMapper.mapPoint(rotation, gradientEndX, gradientEndY, scale);			
							eraseLinear(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
							
						}
					}
				
					// startFadeAnimation repaints the overlay and repeats the erase at the
					// committed position before starting the fade.
					startFadeAnimation();
					return false;
				}
				else if(act == MotionEvent.ACTION_MOVE)
				{
					moving = true;
					if (blurType == 1) 
					{				    
						// Each move repaints only the preview; nothing is stored until release.
						coordMapper.mapPoint(rotation, (this.blurCenterX - ((this.panStartX - this.anchorX)*this.signX)), 
								(blurCenterY - ((this.panStartY - anchorY)*signY)), this.scale);
						drawRadialLight(this.coordMapper.mappedX, this.coordMapper.mappedY, brushRadius > 0 ? brushRadius : 10);
					}
					else
					{
						this.coordMapper.mapPoint(rotation, (this.gradientStartX - ((this.panStartX - anchorX)*signX)),
								(this.gradientStartY - ((this.panStartY - anchorY)*signY)), this.scale);
						
						float startX = this.coordMapper.mappedX;
						float startY = this.coordMapper.mappedY;
						
						this.coordMapper.mapPoint(rotation, (this.gradientEndX - ((this.panStartX - anchorX)*signX)), 
								(this.gradientEndY - ((this.panStartY - anchorY)*signY)), this.scale);
						
						drawLinearLight(startX, startY, coordMapper.mappedX, coordMapper.mappedY);
					}
				}
				else 
				{
					return false;
				}
			} 	    		
		    break;
		    
	    default:
			return false;
		}
		
		// Paths that break out of the switch end here with a redraw request and return false, so
		// the event is not reported as consumed.
		invalidate();
		
		return false;
	}
	
	public void setBlurType(int type) 
	{
	    this.blurType = type;
	}
	
	@SuppressLint("NewApi")
	public void setBrightPaint(float progress) 
	{		
		// Maps a 0-255 slider to a brightness offset of 0-40: 127.5 gives the default 20.
		brightness = ((progress / 255.0f) * (40));
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	}

	public void setCompareMode(boolean mode) 
	{
	    this.compareMode = mode;
	}	
	
	/**
	 * Maps a 0-255 slider to contrast 1.0-2.0; progress 25 gives about 1.098, the inverse of
	 * setFilterMode's return value.
	 */
	public void setEffect(float progress) 
	{
		contrast =  1.0f + ((progress) / 255.0f );
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	}

	/**
	 * Mode 1 mirrors horizontally and mode 2 vertically as seen on screen; when baseRotation is
	 * not a multiple of 180 the bitmap axes are swapped, so the other flip is applied. Other modes
	 * do nothing.
	 */
	public void setFlip(int mode) 
	{
		switch(mode)
		{
		case 1:
			if(baseRotation % 180 == 0) 
			{
				flipHorizontal();
			}
			else
			{
				flipVertical();
	    	}
			break;
		case 2:

			if(baseRotation % 180 == 0)
			{
				flipVertical();
			}
			else
			{
				flipHorizontal();
	    	}
			break;
		}
	}

	public void setInvert(boolean newInvert) 
	{
		inverted = newInvert;
		invalidate();
	}

	public void setMenuGone(boolean menuGone)
	{
		this.menuGone = menuGone;
	}

	/**
	 * Zooms about the image's center, moving translate back by half the size growth: a width of
	 * 600 at scale 0.5 with factor 1.2 grows from 300 to 360 view pixels, so translateX drops by
	 * 30.
	 */
	public void setMoveZoom(float factor) 
	{		
		float oldScale = scale;
		scale = scale * factor;		
		
		translateX -= ((imageWidth * scale) - (imageWidth * oldScale)) / 2f;
		translateY -= ((imageHeight * scale) - (imageHeight * oldScale)) / 2f;
		
		updateMatrices();
		invalidate();
	}

	/**
	 * Maps a 0-255 slider to the tone-curve alpha gain 0-1; only toneCurvePaint's filter is
	 * rebuilt.
	 */
	public void setPaintAlpha(int progress) 
	{
		paintAlpha = progress / 255f;
	    float[] newMatrix = colorMatrix.getArray();
	    newMatrix[18] = paintAlpha;	    
	    colorMatrix.set(newMatrix);
	    colorFilter = new ColorMatrixColorFilter(colorMatrix);
	    toneCurvePaint.setColorFilter(colorFilter);
	    invalidate();
	}

	public void setSaturation(float progress) 
	{
		// Maps a 0-255 slider to saturation 0-2: 0 gives gray, 127.5 leaves color unchanged and
		// 255 doubles it.
		saturation = ((progress * 2) / 255);
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	}

	public void setSaveTime(boolean enabled) 
	{
	    this.saveTimeEnabled = enabled;
	}
	
	public void setTouchMove(boolean touchMoveEnabled) 
	{
	    this.touchMoveEnabled = touchMoveEnabled;
	}
	
	/**
	 * Slider centered on 127: above it red and a little green are added and blue removed; below it
	 * red is removed and green and blue are added. Progress 254 gives offsets +40, +10, -40 and
	 * progress 0 gives -40, +10, +40.
	 */
	public void setWarmth(float progress)
	{	
		float offset;
		
		offset = (progress - 127.0f);

		if(offset == 0)
		{
        	warmthRed = 0;
			warmthGreen = 0;
			warmthBlue = 0;
		}
		else if(offset > 0)
		{
			warmthRed = 40 * (offset / 127);
			warmthGreen = 10 * (offset / 127);
			warmthBlue = -40 * (offset / 127);
		
		}
		else{
			warmthRed = -1 * Math.abs(40 * (offset / 127));
			warmthGreen = Math.abs(10 * (offset / 127));
			warmthBlue = Math.abs(40 * (offset / 127));
		}
		applyEffect(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation);
		invalidate();
	}
}
