// Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (library not
// served by Maven Central). Keeps what the plain bar view draws: title, label colours and sizes,
// axis ranges, x text labels and bar spacing. Grid, margins, legend, zoom and pan settings are
// accepted and not drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	public String chartTitle = "";
	public float chartTitleTextSize = 15;
	public float labelsTextSize = 10;
	public int labelsColor = Color.LTGRAY;
	public int xLabelsColor = Color.LTGRAY;
	public double barSpacing = 0;
	public int backgroundColor = Color.TRANSPARENT;
	public boolean applyBackgroundColor;
	public boolean showAxes = true;
	public double xAxisMin = Double.NaN;
	public double xAxisMax = Double.NaN;
	public double yAxisMin = Double.NaN;
	public double yAxisMax = Double.NaN;
	public final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setYLabels(int count) {
	}

	public void setXLabels(int count) {
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public void setShowGrid(boolean show) {
	}

	public void setGridColor(int color) {
	}

	public void setMargins(int[] margins) {
	}

	public void setMarginsColor(int color) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setPanLimits(double[] limits) {
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}
}
