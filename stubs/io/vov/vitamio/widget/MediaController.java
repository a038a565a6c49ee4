// Stand-in for the Vitamio player library, which is not served here: a controller with no
// controls, as nothing is played.
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
	public MediaController(Context context) {
		super(context);
	}
}
