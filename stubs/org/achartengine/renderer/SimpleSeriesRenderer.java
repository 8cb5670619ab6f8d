// Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (library not served
// by Maven Central): bar colour and value labels of one series.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class SimpleSeriesRenderer {
	public int color = Color.BLUE;
	public boolean displayChartValues;
	public Paint.Align chartValuesTextAlign = Paint.Align.CENTER;
	public float chartValuesTextSize = 10;

	public void setColor(int color) {
		this.color = color;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		chartValuesTextAlign = align;
	}

	public void setChartValuesTextSize(float size) {
		chartValuesTextSize = size;
	}
}
