/*
 * Turns the library column chart view into a preview view. After the parent constructor runs, it
 * replaces the computator, renderer and touch handler with preview versions, then loads dummy
 * column data so the view has something to draw before real data are set. The preview renderer is
 * kept in its own typed field as well as in chartRenderer, so the color accessors can reach its
 * preview-only methods.
 */
package com.altedor.hellocharts.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;

import lecho.lib.hellocharts.computator.PreviewChartComputator;
import lecho.lib.hellocharts.gesture.PreviewChartTouchHandler;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.renderer.PreviewColumnChartRenderer;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Column chart view for previewing (and selecting) given area of original chart.
 * 
 */
public class PreviewColumnChartView extends ColumnChartView {
	@SuppressWarnings("unused")
	private static final String TAG = "ColumnChartView";
	protected PreviewColumnChartRenderer previewChartRenderer;

	/**
	 * Both shorter constructors delegate to the three-argument one with a default style of 0.
	 */
	public PreviewColumnChartView(Context context) {
		this(context, null, 0);
	}

	public PreviewColumnChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreviewColumnChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.chartComputator = new PreviewChartComputator();
		previewChartRenderer = new PreviewColumnChartRenderer(context, this, this);
		this.chartRenderer = previewChartRenderer;
		this.touchHandler = new PreviewChartTouchHandler(context, this);

		setColumnChartData(ColumnChartData.generateDummyData());
	}

	/**
	 * Set color to be used to draw preview window.
	 * 
	 */
	public void setPreviewColor(int color) {
		previewChartRenderer.setPreviewColor(color);
		// Schedules a redraw on the next animation frame so the new color appears on screen.
		ViewCompat.postInvalidateOnAnimation(PreviewColumnChartView.this);

	}

	public int getPreviewColor() {
		return previewChartRenderer.getPreviewColor();
	}

}
