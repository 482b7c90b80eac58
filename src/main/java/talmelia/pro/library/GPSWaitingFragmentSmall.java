package talmelia.pro.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;

/**
 * A thin bar whose indicator slides across it while the screen waits for a GPS position, until
 * stopAnimation.
 */
public class GPSWaitingFragmentSmall extends Fragment {

	private View indicator = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gps_waiting_fragment_small, container, false);
		indicator = view.findViewById(R.id.gpsProgressBarIndicator);
		// From just left of the bar to its right end, every 2 seconds.
		TranslateAnimation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.1f,
				Animation.RELATIVE_TO_PARENT, 1f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		moveAnimation.setDuration(2000);
		moveAnimation.setRepeatCount(Animation.INFINITE);
		indicator.startAnimation(moveAnimation);
		return view;
	}

	public void stopAnimation() {
		if (indicator != null) {
			indicator.clearAnimation();
			indicator = null;
		}
	}
}
