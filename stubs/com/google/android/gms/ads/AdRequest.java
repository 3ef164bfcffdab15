// Stand-in for the ad service's ad request (see AdView): it is built and never sent.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
