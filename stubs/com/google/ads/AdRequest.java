// Stand-in for an ad service's SDK, which is not served here: an ad request, with nothing to ask.
package com.google.ads;

public class AdRequest {
}
