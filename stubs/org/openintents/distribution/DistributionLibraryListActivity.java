// Stand-in for OpenIntents' distribution library, which is not served here: a ListActivity
// whose helper shows the "newer version" dialog. The library's own menus and dialogs are not offered.
package org.openintents.distribution;

import android.app.ListActivity;

public class DistributionLibraryListActivity extends ListActivity {
	protected DistributionLibrary mDistribution = new DistributionLibrary(this);
}
