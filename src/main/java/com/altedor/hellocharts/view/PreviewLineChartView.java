/*
 * Turns the library line chart view into a preview view by swapping in a preview computator,
 * renderer and touch handler once the parent constructor has finished. It then sets dummy line
 * data so the view draws something before real data arrive. The renderer is stored both as the
 * typed previewChartRenderer and as chartRenderer, so preview color calls and normal drawing use
 * the same object.
 */
package com.altedor.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import lecho.lib.hellocharts.computator.PreviewChartComputator;
import lecho.lib.hellocharts.gesture.PreviewChartTouchHandler;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.renderer.PreviewLineChartRenderer;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Line chart view for previewing (and selecting) given area of original chart.
 * 
 */
public class PreviewLineChartView extends LineChartView {
	@SuppressWarnings("unused")
	private static final String TAG = "PreviewLineChartView";
	protected PreviewLineChartRenderer previewChartRenderer;

	public PreviewLineChartView(Context context) {
		this(context, null, 0);
	}

	public PreviewLineChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreviewLineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.chartComputator = new PreviewChartComputator();
		// The same instance is assigned to chartRenderer just below, so a color set here affects
		// what is drawn.
		previewChartRenderer = new PreviewLineChartRenderer(context, this, this);
		this.chartRenderer = previewChartRenderer;
		this.touchHandler = new PreviewChartTouchHandler(context, this);

		setLineChartData(LineChartData.generateDummyData());
	}

	/**
	 * Set color to be used to draw preview area.
	 * 
	 */
	public void setPreviewColor(int color) {
		previewChartRenderer.setPreviewColor(color);
		// Requests a redraw on the next animation frame so the changed color is shown.
		ViewCompat.postInvalidateOnAnimation(PreviewLineChartView.this);

	}

	public int getPreviewColor() {
		return previewChartRenderer.getPreviewColor();
	}
}
