package com.galvelor;

public final class Manifest {
	    public static final class permission {
						        /**
		 * Allows an application to receive GCM messages.
		 */
        public static final String C2D_MESSAGE="com.galvelor.permission.C2D_MESSAGE";
        /**
         * This constant reuses a package prefix that differs from this app's own package, unlike
         * C2D_MESSAGE above.
         */
        public static final String MAPS_RECEIVE="com.example.maps.fragments.permission.MAPS_RECEIVE";
	}
}
