/*
 * Shows a Google map with a marker at the coordinates passed in the latitude and longitude intent
 * extras. onCreate and onResume request the map from the fragment asynchronously. onMapReady keeps
 * the map and calls showLocation, which parses the extras, adds the marker and animates the camera
 * to it.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ikingsoftjp.mguardprooem12.R;

public class GoogleMapLocateActivity extends FragmentActivity implements OnMapReadyCallback {

	private GoogleMap map;

	private void initMap() {
		Log.d("locate phone", "google map service no exist");
		// map stays null until onMapReady runs, so each call before then issues another
		// getMapAsync request.
		if (map == null) {
			Log.d("locate phone", "google map service no exist");
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * The marker is placed at the latitude and longitude extras the controller sends.
	 */
	private void showLocation() {
		Double latitude, longitude;
		// The extras arrive as strings; Double.valueOf throws NumberFormatException on text that
		// is not a number and NullPointerException when an extra is missing.
		latitude = Double.valueOf(getIntent().getStringExtra("latitude"));
		longitude = Double.valueOf(getIntent().getStringExtra("longitude"));

		String log = String.format("latitude:%f, longitude:%f", latitude, longitude);
		Log.d("GoogleMapLocateActivity", log);

		LatLng latLng = new LatLng(latitude, longitude);
		map.addMarker(new MarkerOptions().position(latLng).title("端末の位置"));

		// Zoom level 17, rotated to a bearing of 90 degrees so that east is at the top, and tilted
		// 30 degrees.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
				.zoom(17).bearing(90).tilt(30).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_map_locate);
		initMap();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// map becomes non-null only here, so showLocation has to run after this assignment.
		this.map = map;

		showLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}
}
