/*
 * Stand-in for the ZBar Android scanner library (com.dm.zbar.android.scanner.ZBarConstants): the
 * extra under which ZBarScannerActivity returns the scanned text.
 */
package com.dm.zbar.android.scanner;

public interface ZBarConstants {

	String SCAN_RESULT = "SCAN_RESULT";
}
