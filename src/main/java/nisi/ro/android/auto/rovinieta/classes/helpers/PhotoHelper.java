/*
 * Writes JPEG copies of photo files with the rotation from their EXIF orientation tag applied to
 * the pixels, either at full size or scaled so the shorter side is 240 pixels. Both public methods
 * follow the same steps. They decode the source at its raw size, read the orientation, scale, and
 * rotate with a Matrix when the angle is not 0. They then write the result at JPEG quality 100 and
 * recycle the bitmaps. exifToDegrees turns the tag into that angle.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoHelper {



    /**
     * Copies imagePath to targetPath at full size, rotated according to EXIF. Nothing happens when
     * imagePath does not exist or cannot be decoded as an image. An IOException is only printed and
     * can leave the target unwritten or partly written.
     */
    public static void rotateImage(File imagePath, File targetPath){

        if (imagePath.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;  //scale false means it uses the raw dimensions no matter which density
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), options);
            if (bitmap == null) {
                return;
            }
            Log.d("nF-fuel-Debug", "Bitmap size: " + bitmap.getWidth() + " " + bitmap.getHeight());
            try {
                //read exif data
                ExifInterface exif = new ExifInterface(
                        imagePath.getAbsolutePath());

                //find orientation angle
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                //transform to degrees
                int angleRotate = exifToDegrees(orientation);

                Log.d("nF-fuel-Debug", "Bitmap rotation: "+orientation+" "+angleRotate);

                Log.d("nF-fuel-Debug", "Resized at: W: "+bitmap.getWidth()+" Height: "+bitmap.getHeight());
                // Scales to the bitmap's own width and height, so the size stays the same and only
                // the rotation below changes the image.
                Bitmap result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);

                if (angleRotate != 0) {
                    Matrix mtx = new Matrix();
                    mtx.preRotate(angleRotate);
                    // createBitmap sizes its output to the bounds of the rotated area, so a turn
                    // of 90 or 270 swaps the sides: a 4000x3000 bitmap comes out 3000x4000. The
                    // final true turns on filtering.
                    result = Bitmap.createBitmap(result, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                    Log.d("nF-fuel-Debug", "rotation is done");
                } else {
                    Log.d("nF-fuel-Debug", "rotation is not necessary");
                }


                if(!targetPath.exists()){
                    targetPath.createNewFile();
                }
                // FileOutputStream overwrites an existing target from the start, and
                // try-with-resources closes the stream even when writing throws.
                try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(targetPath))) {
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                }
                bitmap.recycle();
                result.recycle();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/*
	 * Call this method to copy a resized and rotated
	 * picture to the target file.
	 */
    public static void copyResizedImage(File imagePath, File targetPath){

        if (imagePath.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;  //scale false means it uses the raw dimensions no matter which density
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath(), options);
            if (bitmap == null) {
                return;
            }
            Log.d("nF-fuel-Debug", "Bitmap size: " + bitmap.getWidth() + " " + bitmap.getHeight());
            try {
                //read exif data
                ExifInterface exif = new ExifInterface(
                        imagePath.getAbsolutePath());

                //find orientation angle
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                //transform to degrees
                int angleRotate = exifToDegrees(orientation);

                Log.d("nF-fuel-Debug", "Bitmap rotation: " + orientation + " " + angleRotate);

                //resize so the shorter side has a fixed dimension
                int maxHeight, maxWidth, dimention;
                dimention = 240;
                maxHeight = dimention;
                maxWidth = dimention;
                // For a landscape image the height becomes 240 and the width is scaled by the same
                // ratio with integer division, so 4000x3000 becomes 320x240. Portrait and square
                // images take the other branch, so 3000x4000 becomes 240x320 and 2000x2000 becomes
                // 240x240.
                if (bitmap.getWidth() > bitmap.getHeight()){
                    maxWidth = bitmap.getWidth() * maxHeight / bitmap.getHeight();
                }else{
                    maxHeight = bitmap.getHeight() * maxWidth / bitmap.getWidth();
                }
                Log.d("nF-fuel-Debug", "Resized at: W: "+maxWidth+" Height: "+maxHeight);
                Bitmap result = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);


                if (angleRotate != 0) {
                    Matrix mtx = new Matrix();
                    mtx.preRotate(angleRotate);
                    // Rotation uses the scaled size, so a 320x240 result turned by 90 degrees is
                    // written as 240x320.
                    result = Bitmap.createBitmap(result, 0, 0, maxWidth, maxHeight, mtx, true);
                    Log.d("nF-fuel-Debug", "rotation is done");
                } else {
                    Log.d("nF-fuel-Debug", "rotation is not necessary");
                }


                if(!targetPath.exists()){
                    targetPath.createNewFile();
                }
                try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(targetPath))) {
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                }
                bitmap.recycle();
                result.recycle();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the three pure rotation values give a non-zero angle. Normal, undefined and the
     * mirrored orientations all give 0, so mirrored photos are written without any flip or turn.
     */
    private static int exifToDegrees(int exifOrientation){
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        else return 0;
    }


}
