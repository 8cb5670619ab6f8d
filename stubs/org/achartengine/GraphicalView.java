// Stand-in for AChartEngine's org.achartengine.GraphicalView (library not served by Maven
// Central). Draws each point of the dataset as a plain bar between the renderer's axis limits,
// with the chart title above, the x text labels below and, when asked, each value over its bar.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		setMinimumHeight((int) (200 * context.getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (renderer.applyBackgroundColor) {
			canvas.drawColor(renderer.backgroundColor);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(renderer.labelsColor);
		paint.setTextSize(renderer.chartTitleTextSize);
		float top = renderer.chartTitleTextSize * 1.5f;
		canvas.drawText(renderer.chartTitle, width / 2f, renderer.chartTitleTextSize, paint);
		float bottom = height - renderer.labelsTextSize * 1.5f;

		double xMin = renderer.xAxisMin, xMax = renderer.xAxisMax;
		double yMin = renderer.yAxisMin, yMax = renderer.yAxisMax;
		if (Double.isNaN(yMin)) {
			yMin = 0;
		}
		if (dataset.getSeriesCount() == 0) {
			return;
		}
		XYSeries series = dataset.getSeriesAt(0);
		if (Double.isNaN(xMin) || Double.isNaN(xMax)) {
			xMin = 0.5;
			xMax = series.getItemCount() + 0.5;
		}
		if (Double.isNaN(yMax)) {
			yMax = yMin;
			for (int i = 0; i < series.getItemCount(); i++) {
				yMax = Math.max(yMax, series.getY(i));
			}
		}
		double xUnit = width / (xMax - xMin);
		double yUnit = yMax > yMin ? (bottom - top) / (yMax - yMin) : 0;
		float barWidth = (float) (xUnit / (1 + renderer.barSpacing));

		if (renderer.showAxes) {
			paint.setColor(renderer.labelsColor);
			canvas.drawLine(0, bottom, width, bottom, paint);
		}
		SimpleSeriesRenderer seriesRenderer = renderer.renderers.isEmpty() ? new SimpleSeriesRenderer()
				: renderer.renderers.get(0);
		DecimalFormat format = new DecimalFormat("0.##");
		for (int i = 0; i < series.getItemCount(); i++) {
			double x = series.getX(i);
			if (x < xMin || x > xMax) {
				continue;
			}
			float center = (float) ((x - xMin) * xUnit);
			float barTop = (float) (bottom - (series.getY(i) - yMin) * yUnit);
			paint.setColor(seriesRenderer.color);
			canvas.drawRect(center - barWidth / 2, barTop, center + barWidth / 2, bottom, paint);
			if (seriesRenderer.displayChartValues) {
				paint.setTextAlign(seriesRenderer.chartValuesTextAlign);
				paint.setTextSize(seriesRenderer.chartValuesTextSize);
				canvas.drawText(format.format(series.getY(i)), center, barTop - 4, paint);
			}
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(renderer.labelsTextSize);
		paint.setColor(renderer.xLabelsColor);
		for (Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
			if (label.getKey() >= xMin && label.getKey() <= xMax) {
				canvas.drawText(label.getValue(), (float) ((label.getKey() - xMin) * xUnit),
						height - renderer.labelsTextSize * 0.3f, paint);
			}
		}
	}
}
