package n2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * The filter overlay: one full-screen window that lets touches through, tinted with the colour of
 * a temperature and shown at the given alpha.
 */
public class BlueLightCutFilter {
	private static BlueLightCutFilter instance;
	private final Context context;
	private View view;

	private BlueLightCutFilter(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized BlueLightCutFilter getInstance(Context context) {
		if (instance == null) {
			instance = new BlueLightCutFilter(context);
		}
		return instance;
	}

	/**
	 * The filter made so far, or null.
	 */
	public static BlueLightCutFilter getInstance() {
		return instance;
	}

	public void apply(int temperature, float intensity) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (view == null) {
			view = new View(context);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			windowManager.addView(view, params);
		}
		view.setBackgroundColor(colorOf(temperature));
		view.setAlpha(intensity);
	}

	public void setAlpha(float alpha) {
		if (view != null) {
			view.setAlpha(alpha);
		}
	}

	public void stop() {
		if (view != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
			view = null;
		}
	}

	/**
	 * Colour of black-body light at the temperature in kelvin (usual curve fit, 1000 K to 40000 K).
	 */
	private static int colorOf(int temperature) {
		double t = temperature / 100.0;
		double red = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
		double green = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661
				: 288.1221695283 * Math.pow(t - 60, -0.0755148492);
		double blue = t >= 66 ? 255 : (t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307);
		return Color.rgb(clamp(red), clamp(green), clamp(blue));
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
