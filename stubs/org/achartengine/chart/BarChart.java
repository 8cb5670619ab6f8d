// Stand-in for AChartEngine's org.achartengine.chart.BarChart (library not served by Maven
// Central): only the chart type constant the app passes.
package org.achartengine.chart;

public class BarChart {

	public enum Type {
		DEFAULT
	}
}
