// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): an ad request holding
// its test devices and network extras. No ad service is contacted.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {
	public final List<String> testDevices;
	public final Map<Class<?>, Bundle> networkExtras;

	private AdRequest(Builder builder) {
		testDevices = builder.testDevices;
		networkExtras = builder.networkExtras;
	}

	public static final class Builder {
		final List<String> testDevices = new ArrayList<String>();
		final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			this.networkExtras.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
