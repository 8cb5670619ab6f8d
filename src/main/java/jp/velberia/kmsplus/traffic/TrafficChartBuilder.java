/*
 * Builds an AChartEngine bar chart view of per-day usage for the current month. createChart passes
 * the array to buildDataset, which turns it into one category series. It also passes the array to
 * buildRenderer, which styles that series and hands off to configureRenderer for axes, labels,
 * scroll window and scale. toXYSeries places array entry i at x = i+1, which lines up with the day
 * labels 1 to days. The view opens on a seven-day window ending today.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TrafficChartBuilder {

	private Context context;

	public TrafficChartBuilder(Context _context) {
		context = _context;
	}

	/**
	 * 返回图表
	 * @param dailyUsage
	 */
	public View createChart(Double[] dailyUsage) {
		// This plain empty View is returned when building the chart throws, for instance when a
		// null entry fails to unbox.
		View chartView = new View(context);
		try {
			XYMultipleSeriesDataset dataset = buildDataset(dailyUsage);
			XYMultipleSeriesRenderer renderer = buildRenderer(dailyUsage);
			chartView = ChartFactory.getBarChartView(context, dataset, renderer,
					BarChart.Type.DEFAULT);
			chartView.setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chartView;
	}

	private XYMultipleSeriesDataset buildDataset(Double[] dailyUsage) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries series = new CategorySeries("");
		for (Double daily : dailyUsage) {
			series.add(daily);
		}
		dataset.addSeries(series.toXYSeries());
		return dataset;
	}

	private XYMultipleSeriesRenderer buildRenderer(Double[] dailyUsage) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		SimpleSeriesRenderer singleRenderer = new SimpleSeriesRenderer();
		singleRenderer.setColor(Color.BLACK);
		singleRenderer.setDisplayChartValues(true);
		singleRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
		// Text sizes are in pixels, so 13.5 is scaled by screen density; at density 2 this gives
		// 27 px.
		singleRenderer.setChartValuesTextSize((float) (13.5 * context.getResources().getDisplayMetrics().density));
		renderer.addSeriesRenderer(singleRenderer);
		configureRenderer(renderer, dailyUsage);
		return renderer;
	}

	private void configureRenderer(XYMultipleSeriesRenderer renderer, Double[] dailyUsage) {
		renderer.setChartTitle(context.getString(R.string.traffic_defense_chart_title));
		renderer.setChartTitleTextSize((float) (13.5 * context.getResources().getDisplayMetrics().density));
		renderer.setLabelsTextSize((float) (13.5 * context.getResources().getDisplayMetrics().density));
		
		renderer.setLabelsColor(Color.BLACK);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);
		// No automatic labels on either axis; the x axis shows only the custom day labels added
		// below.
		renderer.setYLabels(0);
		renderer.setXLabels(0);
		renderer.setBarSpacing(5);
		renderer.setBackgroundColor(Color.TRANSPARENT);
		
		renderer.setShowAxes(true);
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.LTGRAY);
		
		renderer.setMargins(new int[] { 0, 0, 0, 0 });
		renderer.setMarginsColor(ContextCompat.getColor(context, R.color.foreground));
		
		// no legend
		renderer.setShowLegend(false);
		
		// no zoom
		renderer.setZoomEnabled(false, false);
		// Horizontal panning only, bounded by the pan limits set at the end of this method.
		renderer.setPanEnabled(true, false);

		renderer.setApplyBackgroundColor(false);
		
		renderer.setMargins(new int[]{0,0,0,0});
		
		// Calendar.MONTH is zero-based, hence the +1 for the labels.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		int days = Calendar.getInstance().getActualMaximum(Calendar.DATE);
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		double xMin, xMax;
		// Shows seven bars ending at today, with half-unit padding at both ends so the edge bars
		// are not cut off. On day 20 the window runs from 13.5 to 20.5. Before day 7 the window is
		// fixed at days 1 to 7.
		if(currentDay >= 7){
			xMin = currentDay - 6.5;
			xMax = currentDay + 0.5;
		}else{
			xMin = 0.5;
			xMax = 7.5;
		}
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		for (int i = 1; i <= days; i++) {
			// Labels read month.day, so the fifth of March is labelled 3.5.
			String xLabel = String.format("%d.%d", month, i);
			renderer.addXTextLabel(i, xLabel);
		}
		double yMax = maxValue(dailyUsage);
		// Leaves a third of headroom above the tallest bar: a peak of 3.0 gives an axis top of
		// 4.0. If every entry is 0, the top is also 0.
		yMax = yMax * 4 / 3;
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(yMax);
		
		// Limits are ordered xMin, xMax, yMin, yMax, so panning can cover the whole month, from
		// day 1 to the last day, with the same half-unit padding.
		renderer.setPanLimits(new double[]{0.5, days + 0.5, 0, yMax});
	}

	/**
	 * Returns the largest entry, never less than 0; an empty array gives 0.
	 */
	private double maxValue(Double[] values) {
		double max = 0;
		for (double value : values) {
			if (value > max)
				max = value;
		}
		return max;
	}
}
