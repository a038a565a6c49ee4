// Stand-in for an ad service's SDK, which is not served here: a plain banner that shows it is
// there and serves no ads.
package net.youmi.android;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("Ad (stand-in)");
	}
}
