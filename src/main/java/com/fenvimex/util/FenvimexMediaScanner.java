/*
 * Requests an Android media-store scan of a single file. ScanFile creates a scanner and a
 * MediaScannerConnection, stores the path, MIME type and connection on the scanner, then connects.
 * The scan is issued only from onMediaScannerConnected, and onScanCompleted disconnects and drops
 * the connection.
 */
package com.fenvimex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FenvimexMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection m_cConnection;
	private String m_szFile;
	private String m_szMimeType;
	
	public static void ScanFile(String file, String mimeType, Context context) {
		
		FenvimexMediaScanner cScanner = new FenvimexMediaScanner();
		MediaScannerConnection  mediaScan = new MediaScannerConnection(context, cScanner);
		
		// These fields must be set before connect(), because the connected callback reads them.
		cScanner.m_szFile = file;
		cScanner.m_szMimeType = mimeType;
		cScanner.m_cConnection = mediaScan;

		mediaScan.connect();
	}
	
	public void onMediaScannerConnected() {
		m_cConnection.scanFile(m_szFile, m_szMimeType);
		// The file fields are cleared after the scan is requested; the connection is released
		// once the scan completes.
		m_szFile = null;
		m_szMimeType = null;
	}
	
	public void onScanCompleted(String path, Uri uri) {
		// The connection was kept open since connect() so that this completion callback could
		// arrive.
		m_cConnection.disconnect();
		m_cConnection = null;
	}
}
