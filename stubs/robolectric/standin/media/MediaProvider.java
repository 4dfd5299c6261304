/*
 * Stand-in for the device's media provider (authority "media"), which MediaScannerConnection asks
 * to scan a file: it records each path it is asked to scan. A run registers it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {
	public static final List<String> s_scannedPaths = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			s_scannedPaths.add(arg);
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + s_scannedPaths.size()));
		}
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
