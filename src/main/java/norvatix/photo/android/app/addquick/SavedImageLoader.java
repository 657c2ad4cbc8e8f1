package norvatix.photo.android.app.addquick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contains utility methods for working with the saved image.
 */
public class SavedImageLoader {

    /**
     * Filename where the image is saved.
     */
    private static String imageFileName = "selected.image";

    /**
     * Absolute path of the saved image.
     */
    private static String imagePath = null;

    /**
     * Holder of uri of last picked image.
     */
    private static Uri lastPickedUri = null;

    /**
     * Holder of rotation information of last picked image.
     */
    private static int lastOrientation = 0;

    /**
     * Snaps a number to a multiple of 36. The number is rounded up when the
     * remainder is less than 4% of the number, and rounded down otherwise.
     * @param value
     *            A number to compute.
     * @return The snapped number.
     */
    private static float snapTo36 (float value) {
        
        /**
         * The round number determination ratio.
         */
        final float ROUND_MAX = 0.04F;
        
        /**
         * The number result to return.
         */
        float toReturn = value;
        
        // Remainder after division by 36.
        int modThirtySix = Math.round(value) % 36;
        // Get int after rounding, used in later computation.
        toReturn = (float) Math.round(value);
        
        /**
         * A small non-zero remainder rounds up to the next multiple, any
         * other remainder rounds down.
         */
        if (modThirtySix != 0 && modThirtySix < ROUND_MAX * toReturn) {
            // Adds what is missing to the next multiple, e.g. 370 has remainder 10, below 4% of
            // 370 (14.8), so it becomes 396.
            toReturn += (36 - modThirtySix);
        } else {
            // Drops the remainder, e.g. 500 has remainder 32, not below 20, so it becomes 468.
            toReturn -= modThirtySix;
        }
        
        return toReturn;
    }

    /**
     * Compute the suitable sample size to downsize a given size to a desired
     * size.
     * @param originalWidth
     *            The original width.
     * @param originalHeight
     *            The original height.
     * @param desiredWidth
     *            The desired width.
     * @param desiredHeight
     *            The desired height.
     * @return The suitable sample size needed.
     */
    static int computeSampleSize (int originalWidth, int originalHeight,
            int desiredWidth, int desiredHeight) {
        
        /**
         * The suggest sample size to return eventually.
         */
        float sampleSize = 1.0F;
        
        /**
         * Check which direction needs to down sample more.
         * This makes sure the image will not be down sampled more than the
         * desired dimensions.
         */
        double widthRatio = (originalWidth / (double) desiredWidth);
        // Each ratio says how many times an original side exceeds its desired side.
        double heightRatio = (originalHeight / (double) desiredHeight);
        // The smaller ratio is taken so the less-shrunk side still reaches its desired size after
        // sampling.
        double minRatio = Math.min(widthRatio, heightRatio);
        
        // Ends at the largest power of two not above minRatio, e.g. minRatio = 7.58 gives 4 and any
        // minRatio below 2 gives 1.
        while (sampleSize * 2 <= minRatio) {
            // Pyramid up from 1 to 2, 4, 8 until reasonable.
            sampleSize = sampleSize * 2;
        }
        
        /**
         * The suggest sample size.
         */
        return (int) sampleSize;
    }

    /**
     * Reads the EXIF orientation of an image as a rotation in degrees.
     * @param imagePath
     *            Path of the image.
     * @return The rotation of the image, 0 if unknown.
     */
    public static int readExifRotation(String imagePath) {

        int rotate = 0;

        try {

            ExifInterface exif = new ExifInterface(imagePath);

            /**
             * EXIF orientation code, -1 if not set.
             */
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            // -1 means the tag is missing. Orientation codes other than the three rotations, such
            // as mirrored ones, leave rotate at 0.
            if (orientation != -1) {
                // If set, compute.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            }
        } catch (IOException e) {
            // A file that cannot be read is treated as unrotated.
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Loads the saved crop rectangle of the saved image.
     * @param context The context of source.
     * @param viewWidth Width of the image view.
     * @return The image bitmap.
     */
    public static Bitmap loadCroppedBitmap (Context context, float viewWidth) {

        // Snapped first, so every decode target below is built from the snapped width.
        viewWidth = snapTo36(viewWidth);
        
        Bitmap image = null;

        try {

            Resources res = context.getResources();

            // Default shared preferences.
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

            /**
             * The scale to the image.
             */
            int scale = 1;

            /**
             * Get the original width of the picture, from the shared preference
             * set during the original loading process.
             */
            float originalWidth = shared.getInt(res.getString(R.string.set_original_width), 100);
            float originalHeight = shared.getInt(res.getString(R.string.set_original_height), 100);
            int orientation = shared.getInt(res.getString(R.string.set_original_orientation), 100);
            // Stored sizes are of the file as saved, before rotation. After the swap they describe
            // the upright image that the sample size is computed against.
            if (orientation == 90 || orientation == 270) {
                //Rotated 90 or 270 degrees, width and height should be inversed.
                originalWidth = shared.getInt(res.getString(R.string.set_original_height), 100);
                originalHeight = shared.getInt(res.getString(R.string.set_original_width), 100);
            }
            
            // Missing crop values default to 0, giving an empty rectangle.
            int cropLeft = shared.getInt(res.getString(R.string.set_cropped_left), 0);
            int cropTop = shared.getInt(res.getString(R.string.set_cropped_top), 0);
            int cropWidth = shared.getInt(res.getString(R.string.set_cropped_width), 0);
            int cropHeight = shared.getInt(res.getString(R.string.set_cropped_height), 0);
            // Rectangle to crop.
            Rect r = new Rect(cropLeft, cropTop, cropLeft + cropWidth,
                    cropTop + cropHeight);

            float originalCroppedWidth = r.width();
            float originalCroppedHeight = r.height();

            // Widened so the result covers a viewWidth square, e.g. viewWidth 396 and crop 800x400
            // give 792 wide and 396 high.
            int decodeWidth = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), Math.round(originalCroppedWidth),
                    Math.round(originalCroppedHeight));
            int decodeHeight = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), Math.round(originalCroppedHeight),
                    Math.round(originalCroppedWidth));
            
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Sub-sampling only starts once the crop holds more pixels than a viewWidth square.
            // The sample size itself is computed from the whole image, not the crop.
            if (originalCroppedWidth * originalCroppedHeight > viewWidth * viewWidth) {
                // A big image is being cropped. If we
                // load it as-is, OOM might be thrown. So we sub-sample.
                scale = computeSampleSize(Math.round(originalWidth), Math
                        .round(originalHeight), decodeWidth, decodeHeight);
            }
            // For a large target and a moderately sized image, sample by 2
            // instead of 4 or more.
            if (viewWidth > 320 && Math.max(originalWidth, originalHeight) < 3400 && scale >= 4) {
                scale = 2;
            }
            decodeOptions.inSampleSize = scale;

            /**
             * The region of the large bitmap to decode from.
             */
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(context.getFileStreamPath(imageFileName).getAbsolutePath(), false);
            try {
                // The decoded region is smaller than r by the factor inSampleSize in each direction.
                image = decoder.decodeRegion(r, decodeOptions);

                // Rotation comes after decoding because r refers to the unrotated file.
                if (orientation != 0) {

                    //Rotate.
                    image = rotateBitmap(image, orientation);
                }

                //Finally scale.
                if (orientation == 0 || orientation == 180) {
                    // scaleBitmapDown leaves small bitmaps untouched, so the result can exceed
                    // decodeWidth by decodeHeight.
                    image = scaleBitmapDown(image, Math.round(decodeWidth),
                            Math.round(decodeHeight));
                } else {
                    //When rotated at 90 or 270 degrees, width and height should be reversed.
                    image = scaleBitmapDown(image, Math.round(decodeHeight),
                            Math.round(decodeWidth));
                }
            } finally {
                //Free up decoder to release native resource.
                decoder.recycle();
            }
        } catch (IOException e) {
            // If the saved file cannot be opened, image stays null and null is returned.
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Loads the centered square of the saved crop rectangle.
     * @param context The context of source.
     * @param viewWidth Width of the image view.
     * @return The image bitmap.
     */
    public static Bitmap loadCropRegionBitmap (Context context, float viewWidth) {

        // Unlike loadCroppedBitmap, viewWidth is used here without snapping and the sample size is
        // never capped at 2.
        Bitmap image = null;

        try {

            Resources res = context.getResources();

            // Default shared preferences.
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

            /**
             * The scale to the image.
             */
            int scale = 1;

            /**
             * Get the original width of the picture, from the shared preference
             * set during the original loading process.
             */
            float originalWidth = shared.getInt(res.getString(R.string.set_original_width), 100);
            float originalHeight = shared.getInt(res.getString(R.string.set_original_height), 100);
            int orientation = shared.getInt(res.getString(R.string.set_original_orientation), 100);
            if (orientation == 90 || orientation == 270) {
                //Rotated 90 or 270 degrees, width and height should be inversed.
                originalWidth = shared.getInt(res.getString(R.string.set_original_height), 100);
                originalHeight = shared.getInt(res.getString(R.string.set_original_width), 100);
            }

            int cropLeft = shared.getInt(res.getString(R.string.set_cropped_left), 0);
            int cropTop = shared.getInt(res.getString(R.string.set_cropped_top), 0);
            int cropWidth = shared.getInt(res.getString(R.string.set_cropped_width), 0);
            int cropHeight = shared.getInt(res.getString(R.string.set_cropped_height), 0);

            /**
             * Rectangle to crop.
             */
            Rect r;
            
            // Center a square inside the crop rectangle.
            if (cropWidth == cropHeight) {
                // Already square, so the crop is used as it is.
                r = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
            } else if (cropWidth < cropHeight) {
                int diff = (cropHeight - cropWidth) / 2;
                // Trims the longer side equally, e.g. a 300x500 crop at (10, 20) becomes (10, 120,
                // 310, 420). With an odd difference, integer division puts the square one pixel
                // nearer the top.
                r = new Rect(cropLeft, cropTop + diff, cropLeft + cropWidth, cropTop + diff + cropWidth);
            } else {
                int diff = (cropWidth - cropHeight) / 2;
                // Same trimming across the width, e.g. a 500x300 crop at (0, 0) becomes (100, 0,
                // 400, 300).
                r = new Rect(cropLeft + diff, cropTop, cropLeft + diff + cropHeight, cropTop + cropHeight);
            }

            float originalCroppedWidth = r.width();
            float originalCroppedHeight = r.height();

            /**
             * Effective width of target.
             */
            int decodeWidth = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), Math.round(originalCroppedWidth),
                    Math.round(originalCroppedHeight));
            /**
             * Effective height of target.
             */
            int decodeHeight = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), Math.round(originalCroppedHeight),
                    Math.round(originalCroppedWidth));

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The square is compared against a viewWidth square. The sample size is still taken
            // from the whole image.
            if (originalCroppedWidth * originalCroppedHeight > viewWidth * viewWidth) {
                // A big image is being cropped. If we
                // load it as-is, OOM might be thrown. So we sub-sample.
                scale = computeSampleSize(Math.round(originalWidth), Math
                        .round(originalHeight), decodeWidth, decodeHeight);
            }
            decodeOptions.inSampleSize = scale;

            /**
             * The region of the large bitmap to decode from.
             */
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(context.getFileStreamPath(imageFileName).getAbsolutePath(), false);
            try {
                image = decoder.decodeRegion(r, decodeOptions);

                if (orientation != 0) {

                    //Rotate.
                    image = rotateBitmap(image, orientation);
                }

                //Finally scale.
                if (orientation == 0 || orientation == 180) {
                    image = scaleBitmapDown(image, Math.round(decodeWidth),
                            Math.round(decodeHeight));
                } else {
                    //When rotated at 90 or 270 degrees, width and height should be reversed.
                    image = scaleBitmapDown(image, Math.round(decodeHeight), Math.round(decodeWidth));
                }
            } finally {
                //Free up decoder to release native resource.
                decoder.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
    
    /**
     * Load an image square in ratio, from the center of original image.
     * @param context The context of source.
     * @param viewWidth Width of the image view.
     * @return The image bitmap.
     */
    public static Bitmap loadCenteredSquare (Context context, float viewWidth) {

        Bitmap image = null;

        try {

            Resources res = context.getResources();

            // Default shared preferences.
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

            /**
             * The scale to the image.
             */
            int scale = 1;

            /**
             * Get the original width of the picture, from the shared preference
             * set during the original loading process.
             */
            int originalWidth = shared.getInt(res.getString(R.string.set_original_width), 100);
            int originalHeight = shared.getInt(res.getString(R.string.set_original_height), 100);
            int orientation = shared.getInt(res.getString(R.string.set_original_orientation), 100);

            /**
             * Rectangle to crop.
             */
            Rect r;
            
            if (originalWidth == originalHeight) {
                
                r = new Rect(0, 0, originalWidth, originalHeight);
                
            } else if (originalWidth < originalHeight) {
                
                int diff = (originalHeight - originalWidth) / 2;
                // A 3000x4000 file gives diff 500 and r = (0, 500, 3000, 3500).
                r = new Rect(0, 0 + diff, originalWidth, diff + originalWidth);
                
            } else {
                
                int diff = (originalWidth - originalHeight) / 2;
                // A 4000x3000 file gives r = (500, 0, 3500, 3000).
                r = new Rect(0 + diff, 0, diff + originalHeight, originalHeight);
            }

            float originalCroppedWidth = r.width();
            float originalCroppedHeight = r.height();
            
            /**
             * Effective width of target.
             */
            int decodeWidth = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), (int) originalCroppedWidth,
                    (int) originalCroppedHeight);
            /**
             * Effective height of target.
             */
            int decodeHeight = computeTargetDimension (Math.round(viewWidth),
                    Math.round(viewWidth), (int) originalCroppedHeight,
                    (int) originalCroppedWidth);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            if (originalCroppedWidth * originalCroppedHeight > viewWidth * viewWidth) {
                // A big image is being cropped. If we
                // load it as-is, OOM might be thrown. So we sub-sample.
                scale = computeSampleSize(Math.round(originalWidth),
                        Math.round(originalHeight), decodeWidth, decodeHeight);
            }
            decodeOptions.inSampleSize = scale;

            /**
             * The region of the large bitmap to decode from.
             */
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(
                    context.getFileStreamPath(imageFileName).getAbsolutePath(),
                    false);
            
            try {
                image = decoder.decodeRegion(r, decodeOptions);

                if (orientation != 0) {

                    //Rotate.
                    image = rotateBitmap(image, orientation);
                }
            } finally {
                //Free up decoder to release native resource.
                decoder.recycle();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Copy the picked image to local storage and load it rotated and scaled
     * down to the view width.
     * @param context The context from which to load image.
     * @param picked The URI of the picked image.
     * @param viewWidth Width of the image view. The image would not grow beyond
     *            this width.
     * @return The scaled bitmap.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri picked,
            float viewWidth) {

        // The snapped width becomes both the target width and the target height of the load.
        viewWidth = snapTo36(viewWidth);
        
        /**
         * The loaded bitmap.
         */
        Bitmap toReturn = null;
        
        try {
            // loadBitmapFromUri sets lastOrientation. Java evaluates the first argument before it
            // reads lastOrientation, so the rotation uses the value for this image.
            toReturn = rotateBitmap(loadBitmapFromUri(context, picked,
                    Math.round(viewWidth), Math.round(viewWidth)), lastOrientation);

            // Save the rotation.
            saveOrientation(context, lastOrientation);
            
        } catch (OutOfMemoryError e) {
            
            // Each OutOfMemoryError halves the width and retries. The halved value is snapped
            // again in the recursive call.
            e.printStackTrace();
            
            // Memory is running very low, we need to downsize further.
            if (toReturn != null && !toReturn.isRecycled()) {
                                
                // Clean up anyway.
                toReturn.recycle();
            }
            
            // Simply by halving viewWidth and try again.
            return loadScaledBitmap(context, picked, viewWidth / 2);
            
        } catch (Exception e) {
            
            // Any other failure, including an IOException from the copy or decode, returns null
            // without saving an orientation.
            return null;
        }
        
        return toReturn;
    }

    /**
     * Copy the picked image to a local file and load it from there.
     * @param context The context to load image from.
     * @param picked The URI to last time picked image.
     * @param destWidth
     *            Width of the image after loading and scaling (scale down only).
     * @param destHeight
     *            Height of the image after loading and scaling (scale down
     *            only).
     * @return The loaded bitmap, or null if it could not be decoded.
     * @throws IOException
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri picked,
            int destWidth, int destHeight) throws IOException {

        // openInputStream may return null. The copy is then skipped and the local file from an
        // earlier pick is decoded.
        InputStream istream = context.getContentResolver().openInputStream(picked);
        /**
         * Persist the current uri to a local file. Content URIs may have
         * authorization requirements, file paths do not.
         */
        if (istream != null) {
            FileOutputStream ostream = null;
            try {
                /**
                 * Filename to the image.
                 */
                ostream = context.openFileOutput(imageFileName, Context.MODE_PRIVATE);
                
                // Copies in 4 KB chunks. read returns -1 only at end of stream.
                byte[] buffer = new byte[1024 * 4];
                int bytesRead;

                while ((bytesRead = istream.read(buffer)) != -1) {
                    ostream.write(buffer, 0, bytesRead);
                }

                ostream.flush();
                ostream.close();

                imagePath = context.getFileStreamPath(imageFileName).getAbsolutePath();
                // EXIF is read from the local copy, because ExifInterface here takes a file path.
                lastOrientation = readExifRotation(imagePath);
                
                // lastPickedUri and imagePath change only after a complete copy.
                lastPickedUri = picked;

            } catch (Exception e) {

                // On a failed copy the last picked URI is kept, and the orientation falls back to
                // none.
                e.printStackTrace();
                
                // Keep the flow (image will be loaded later somehow).
                lastOrientation = 0;
                
                if (ostream != null) {
                    ostream.close();
                }
            }

            istream.close();
            istream = null;
        }

        /**
         * The stream to read the local copy of the image with.
         */
        InputStream in = null;

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled. No pixel memory is allocated on this pass.
        options.inJustDecodeBounds = true;

        // We no longer refer to the original picked URI since the input stream
        // that can be obtained from it can be restricted.
        Uri backUri = Uri.fromFile(context.getFileStreamPath(imageFileName));
        try {
            in = context.getContentResolver().openInputStream(
                backUri);
        } catch (Exception e) {
        }

        BitmapFactory.decodeStream(in, null, options);
        if (in != null) {
            in.close();
        }
        
        /**
         * Original width of the image.
         */
        int imageWidth = options.outWidth;
        /**
         * Original height of the image.
         */
        int imageHeight = options.outHeight;

        // These are raw file sizes before EXIF rotation. The load methods swap them when the saved
        // orientation is 90 or 270.
        saveOriginalSize(context, imageWidth, imageHeight);

        /**
         * Desired width of scaling.
         */
        int targetWidth = computeTargetDimension(destWidth, destHeight,
                imageWidth, imageHeight);
        /**
         * Desired height of scaling.
         */
        int targetHeight = computeTargetDimension(destHeight, destWidth,
                imageHeight, imageWidth);

        // The same options object is reused for the real decode, so bounds-only mode must be
        // switched off.
        options.inJustDecodeBounds = false;
        /**
         * Sub-sampling ratio.
         */
        int scale = computeSampleSize(imageWidth, imageHeight, targetWidth,
                targetHeight);
        
        // options.outWidth and options.outHeight still hold the bounds from the first pass. E.g.
        // 3000x2000 with target 396 would sample by 4, but is capped to 2 and decodes to 1500x1000.
        if (destWidth > 320 && Math.max(options.outWidth, options.outHeight) < 3400 && scale >= 4) {
            // For a large target and a moderately sized image, sample by 2
            // instead of 4 or more.
            scale = 2;
        }
        options.inSampleSize = scale;

        // The first stream was consumed and closed, so a fresh one is opened.
        try {
            in = context.getContentResolver().openInputStream(backUri);
        } catch (Exception e) {
        }

        /**
         * The decoded bitmap before scaling.
         */
        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
        if (in != null) {
            in.close();
        }

        /**
         * Downsize image to the destination size.
         */
        return scaleBitmapDown(decoded, targetWidth, targetHeight);
    }

    /**
     * Rotate a bitmap for specified degrees.
     * @param source The source bitmap to be rotated.
     * @param angle
     *            Angle to rotate.
     * @return The rotated bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        // Should only do this if we have a loaded image.
        Bitmap toReturn = source;
        // An angle of 0 or a null source returns the source itself.
        if (angle != 0 && source != null) {
            Matrix matrix = new Matrix();
            // Rotating about the center. createBitmap shifts the result back into view, so 90 and
            // 270 swap width and height.
            matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source
                    .getHeight() / 2);
            try {
                /**
                 * The rotated bitmap.
                 */
                Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source
                        .getWidth(), source.getHeight(), matrix, true);
                // createBitmap can return the source itself. The source is recycled only when a
                // new bitmap replaced it, so callers must not reuse a replaced source.
                if (source != rotatedBitmap) {
                    // Release the source bitmap, it is replaced.
                    source.recycle();
                    source = null;
                    toReturn = rotatedBitmap;
                }
            } catch (OutOfMemoryError e) {
                // Do nothing and return the source.
                return toReturn;
            }
            
        }
        return toReturn;
    }

    /**
     * Scale down bitmap if it is too big.
     *          
     * @param bmp
     *            Bitmap to be resized.
     * @param width
     *            Desired width of the destination bitmap.
     * @param height
     *            Desired height of the destination bitmap.
     * @return The resized bitmap.
     */
    public static Bitmap scaleBitmapDown(Bitmap bmp, int width, int height) {
        Bitmap temp = bmp;
        // Scaling happens only when the bitmap exceeds the target on some side and holds more than
        // 1,587,600 pixels (1260 x 1260).
        if (bmp != null
                && (bmp.getWidth() > width || bmp.getHeight() > height)
                && bmp.getHeight() * bmp.getWidth() > 1260 * 1260) {
            
            // Above 1,440,000 target pixels (1200 x 1200) the exact target size is used, even if
            // that distorts the aspect ratio.
            if (width * height > 1200 * 1200) {
                // Large target: scale straight to it, regardless of the ratio.
                temp = Bitmap.createScaledBitmap(bmp, width, height, true);
                bmp.recycle();
                return temp;
            }
            
            // Above 6,000,000 source pixels the target is rescaled toward 1200 on a side. E.g.
            // 1000x800 gives widthRatio 1.2 and heightRatio 1.5, so the result is 1500x1200.
            if (bmp.getWidth() * bmp.getHeight() > 6000000) {
                /**
                 * Ratio that brings the width to 1200.
                 */
                float widthRatio;
                widthRatio = (1200f / width);
                /**
                 * Ratio that brings the height to 1200.
                 */
                float heightRatio;
                heightRatio = (1200f / height);
                /**
                 * Ratio to scale the target dimensions with.
                 */
                float ratio = Math.max(widthRatio, heightRatio);
                // When one side is over twice the other, the smaller ratio is taken, e.g. 3000x400
                // gives 0.4 and 1200x160.
                if (1f * Math.max(width, height) / Math.min(width, height) > 2) {
                    // Very long images take the smaller ratio.
                    ratio = Math.min(widthRatio, heightRatio);
                }
                /**
                 * The re-scaled width.
                 */
                int newWidth = Math.round(width * ratio);
                /**
                 * The re-scaled height.
                 */
                int newHeight = Math.round(height * ratio);

                temp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
                // Discard the old reference.
                bmp.recycle();
                bmp = null;
                return temp;
            }
        }
        // Bitmaps between 1,587,600 and 6,000,000 pixels with a small target come back unscaled,
        // so the result can be larger than width by height.
        return temp;
    }

    /**
     * Persist orientation of image.
     * @param context
     *            Activity context that manages the persisting task.
     * @param orientation
     *            Orientation of image.
     */
    public static void saveOrientation(Context context, int orientation) {

        Resources res = context.getResources();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor saveTask = shared.edit();
        saveTask.putInt(res.getString(R.string.set_original_orientation), orientation);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        saveTask.apply();
    }

    /**
     * Persist original size of an image.
     * @param context
     *            Activity context that manages the persisting task.
     * @param width
     *            Width of original image.
     * @param height
     *            Height of original image.
     */
    private static void saveOriginalSize(Context context, int width, int height) {

        Resources res = context.getResources();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor saveTask = shared.edit();
        // Width and height go in one edit, so readers never see one updated without the other.
        saveTask.putInt(res.getString(R.string.set_original_width), width);
        saveTask.putInt(res.getString(R.string.set_original_height), height);
        saveTask.apply();
    }

    /**
     * Identity check.
     * @param picked
     *            The URI to compare to last picked image.
     * @return TRUE, if the latest picked image is the same URI object as the
     *         given one.
     */
    public static boolean isLastPickedUri(Uri picked) {

        if (lastPickedUri == null || picked == null) {
            return false;
        } else {
            // Compares object identity, not equals, so an equal URI built separately returns
            // false.
            return picked == lastPickedUri;
        }
    }

    /**
     * Compute a target dimension for down sampling.
     * @param targetWidth
     *            Target width.
     * @param targetHeight
     *            Target height.
     * @param originalWidth
     *            Original width of image.
     * @param originalHeight
     *            Original height of image.
     * @return The target width, widened so that the scaled height reaches
     *         the target height.
     */
    private static int computeTargetDimension(int targetWidth,
            int targetHeight, int originalWidth, int originalHeight) {

        // With no target at all the original width is kept.
        if (targetWidth == 0 && targetHeight == 0) {
            return originalWidth;
        }
        if (targetWidth == 0) {
            // Only a height is given, so the width keeps the aspect ratio, e.g. height 400 on an
            // 800x600 image gives 533.
            return (int) (((double) targetHeight / originalHeight) * originalWidth);
        }
        if (targetHeight == 0) {
            // Only a width is given, so it is returned as is.
            return targetWidth;
        }
        // If scaling to the target width leaves the height short, the width is raised until the
        // height fits, e.g. 396 on 800x400 gives 792.
        if (targetWidth * ((double) originalHeight / originalWidth) < targetHeight) {
            return (int) Math.round(Math
                    .round((double) targetHeight
                            / ((double) originalHeight / originalWidth)));
        }

        return targetWidth;
    }
}
