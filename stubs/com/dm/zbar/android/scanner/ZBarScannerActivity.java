/*
 * Stand-in for the ZBar Android scanner library (com.dm.zbar.android.scanner.ZBarScannerActivity):
 * the camera QR scanner. With no camera or ZBar here it scans nothing and finishes at once with
 * RESULT_CANCELED, as the real one does when the user backs out.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity implements ZBarConstants {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
