package nisi.ro.android.auto.rovinieta.classes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the car details screen.
 */
public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Implemented by the screen that hosts the scroll view.
     */
    public interface Callbacks {
        void onScrollChanged(int scrollY, int threshold);
    }
}
