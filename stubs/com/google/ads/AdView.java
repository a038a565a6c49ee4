// Stand-in for an ad service's SDK, which is not served here: a plain banner that shows it is
// there and serves no ads.
package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Ad (stand-in)");
	}

	/** Asks for nothing: no ad is served here. */
	public void loadAd(AdRequest request) {
	}
}
