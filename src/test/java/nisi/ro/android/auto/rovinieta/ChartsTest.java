/*
 * Renders the library's two preview chart views into a 400 by 300 bitmap and counts strongly
 * coloured pixels. This checks that each view draws its default data and its chosen preview
 * colour.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import com.altedor.hellocharts.view.PreviewColumnChartView;
import com.altedor.hellocharts.view.PreviewLineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The preview chart views drawing on the chart library. */
public class ChartsTest extends AppTestCase {

    /** How many pixels of the drawn view are mostly the given colour's red, green or blue. */
    private static int pixelsOf(View view, int channel) {
        // Exact measure specs and a matching layout fix the view at 400 by 300 before it draws
        // onto a white bitmap of the same size.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                int p = bitmap.getPixel(x, y);
                int[] rgb = {Color.red(p), Color.green(p), Color.blue(p)};
                // The channel picks red 0, green 1 or blue 2, and the other two are found by
                // wrapping modulo 3. For blue, channel 2 needs blue above 150 with red and green
                // below 100, so pure blue counts and the white background does not.
                if (rgb[channel] > 150 && rgb[(channel + 1) % 3] < 100 && rgb[(channel + 2) % 3] < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void previewViewsDrawTheirChartAndPreviewColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewColumnChartView columns = new PreviewColumnChartView(activity);
        PreviewLineChartView lines = new PreviewLineChartView(activity);
        // Both views come with default data already set.
        assertTrue(columns.getColumnChartData().getColumns().size() > 0);
        assertTrue(lines.getLineChartData().getLines().size() > 0);

        // The column preview is checked in blue (channel 2) and the line preview in red (channel
        // 0). Each needs more than 100 matching pixels out of 120000.
        columns.setPreviewColor(Color.BLUE);
        lines.setPreviewColor(Color.RED);
        assertEquals(Color.BLUE, columns.getPreviewColor());
        assertEquals(Color.RED, lines.getPreviewColor());
        // The preview frame is drawn in the chosen colour around the whole viewport.
        assertTrue(pixelsOf(columns, 2) > 100);
        assertTrue(pixelsOf(lines, 0) > 100);
    }
}
