/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor):
 * a marker icon, made only by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
