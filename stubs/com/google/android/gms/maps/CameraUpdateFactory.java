/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdateFactory).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition posicion) {
		return new CameraUpdate(posicion);
	}
}
