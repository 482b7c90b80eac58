/*
 * Places one marker on a Google map for the listing in Globals.xAdTitle and Globals.xAdLocation,
 * zoomed to level 13. onCreate asks for the map asynchronously and at the same time starts a
 * background task that turns the location into "lat,lon" text. onMapReady and onPostExecute both
 * run on the main thread and each call showMarker, so whichever finishes second places the marker.
 * When the coordinates can't be parsed, a toast says the location was not found instead.
 */
package talmelia.pro.library.map;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import talmelia.pro.library.R;
import talmelia.pro.library.commons.Globals;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one listing on the map: a marker titled Globals.xAdTitle at Globals.xAdLocation, which is
 * either "@lat,lon" or a location text to geocode.
 */
public class ShowSelectedOnMap extends Activity implements OnMapReadyCallback {

	private GoogleMap mMap = null;
	private LatLng position = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_selected_on_map);

		MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map_location_viewer);
		mapFrag.getMapAsync(this);

		// The thread pool executor lets this task run beside other AsyncTasks instead of waiting
		// its turn on the default serial one.
		new LocateListingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		showMarker();
	}

	// The map and the position arrive in either order; the marker is placed once both are known.
	private void showMarker() {
		if (mMap == null || position == null)
			return;
		mMap.addMarker(new MarkerOptions().position(position).title(Globals.xAdTitle));
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));
	}

	private class LocateListingTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void... params) {
			String location = Globals.xAdLocation;
			// Coordinates given directly skip geocoding: "@41.88,-87.63" returns "41.88,-87.63".
			if (location.startsWith("@"))
				return location.substring(1);
			try {
				// "text<separator>maps link": the text, or the link's query when there is no text.
				int i = location.indexOf(Globals.complexLocationSeparator);
				if (i >= 0) {
					// Only the part from the separator on is searched; group 1 is the q value up
					// to the next "&".
					Matcher matcher = Pattern.compile("[?&]q=([^&]+)").matcher(location.substring(i));
					location = location.substring(0, i);
					// With no text before the separator, "?q=Oak+Park&z=5" gives "Oak Park",
					// because URLDecoder turns "+" into a space.
					if (location.length() == 0 && matcher.find())
						location = URLDecoder.decode(matcher.group(1), "UTF-8");
				}
				return ResultsOnMap.googleMapsGeocoding(URLEncoder.encode(location, "UTF-8"));
			} catch (Exception e) {
				// An empty result cannot be parsed in onPostExecute, so any failure here ends in
				// the toast.
				return "";
			}
		}

		@Override
		public void onPostExecute(String coordinates) {
			try {
				// A result without a comma fails at latLon[1], and a non-number fails in
				// parseDouble; both reach the toast.
				String[] latLon = coordinates.split(",");
				position = new LatLng(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
				showMarker();
			} catch (Exception e) {
				Toast.makeText(ShowSelectedOnMap.this, "The location could not be found on the map", Toast.LENGTH_LONG).show();
			}
		}
	}
}
