/*
 * Produces recoloured bitmaps. tintResource renders a drawable resource into an ARGB_8888 bitmap
 * at its intrinsic size and passes it to tintImage. tintImage redraws that bitmap through a SRC_IN
 * colour filter, so every visible pixel takes the given colour while transparency is kept.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableHelper {

    /**
     * colorId is a colour resource id, resolved later in tintImage. Drawables without an intrinsic
     * size report -1, which makes createBitmap throw. That failure, like any other Exception or
     * Error here, leaves result as null or as the untinted bitmap.
     */
    public static Bitmap tintResource(Context context, int resId, int colorId) {
        Bitmap result = null;

        try {
            Drawable drawable = context.getResources().getDrawable(resId);

            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            result = tintImage(context, result, colorId);
        } catch (Error e) {
            // fall back to the untinted bitmap (or null)
        } catch (Exception e) {
            // fall back to the untinted bitmap (or null)
        }

        return result;
    }

    /**
     * SRC_IN keeps the source alpha and replaces its colour, so a black icon on a transparent
     * background becomes the same icon in the given colour. The input bitmap is not modified; a
     * new bitmap of the same size is returned.
     */
    public static Bitmap tintImage(Context context, Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat
                .getColor(context, color), PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);

        return bitmapResult;
    }
}
