/*
 * Stand-in for the Google Maps Android API
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory): the default marker in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_AZURE = 210.0f;

	private BitmapDescriptorFactory() {
	}

	/**
	 * The hue is ignored here, while the real marker is tinted with it.
	 */
	public static BitmapDescriptor defaultMarker(float tono) {
		return new BitmapDescriptor();
	}
}
