// Stand-in for the ad service's full-screen ad, which can't be had here: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public boolean isLoaded() {
		// Always false here; the real class returns true once an ad has loaded.
		return false;
	}

	public void show() {
	}
}
