/*
 * Full-screen view of the daily traffic chart, reached from the link row on the traffic screen.
 * After BaseActivity setup it asks TrafficChartBuilder for a chart of the manager's daily history.
 * It puts that chart into the container at full width and wrapped height, removing anything
 * already there first. The chart is built once in onCreate and is not refreshed while the screen
 * stays open.
 */
package jp.velberia.kmsplus.traffic;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.BaseActivity;

public class TrafficDefenseChartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.traffic_defense_chart_item);
        setContentLayout(R.layout.activity_traffic_defense_chart);
        super.onCreate(savedInstanceState);
        TrafficDefenseManager trafficDefenseManager = TrafficDefenseManager.getInstance(getBaseContext());
        TrafficChartBuilder trafficChartBuilder = new TrafficChartBuilder(getBaseContext());
        View chartView = trafficChartBuilder.createChart(trafficDefenseManager.getDailyTrafficHistory());
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.traffic_defense_chart);
        linearLayout.removeAllViews();
        linearLayout.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
