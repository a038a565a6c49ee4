// Stand-in for an ad service's SDK, which is not served here: the banner size.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
