/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.CameraPosition):
 * the point the camera looks at and its zoom, made with a Builder.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng objetivo;
		private float zoom;

		public Builder target(LatLng objetivo) {
			this.objetivo = objetivo;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/**
		 * Allows a null target here, while the real builder rejects it.
		 */
		public CameraPosition build() {
			return new CameraPosition(objetivo, zoom);
		}
	}
}
