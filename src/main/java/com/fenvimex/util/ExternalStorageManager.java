/*
 * Reports external storage mount state to native code and offers file helpers on that storage. A
 * registered instance calls SetMounted whenever mount or unmount broadcasts arrive. The static
 * helpers build paths under the storage root, number screenshot files, copy, rename and
 * recursively delete files. Most of them first call CheckExternalStorageStateWriteable, and that
 * first call also records whether storage was writable at start.
 */
package com.fenvimex.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ExternalStorageManager extends BroadcastReceiver {

	/**
	 * The first call to CheckExternalStorageStateWriteable sets these two values, and later calls
	 * never change them.
	 */
	private static boolean		initiallyWriteableNotYetSet = true;
	private static boolean		initiallyWriteable = false;

	private static File mCurrentScreenShot = null;

	public static File GetCurrentScreenShot()
	{
		return mCurrentScreenShot;
	}
	
	public static native void SetMounted(boolean bMounted);
	public static native void nativeInit();

	public static boolean CheckExternalStorageStateWriteable() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
			mExternalStorageWriteable = false;
		}

		// check initial writeable status
		if (initiallyWriteableNotYetSet) {
			initiallyWriteable = mExternalStorageAvailable
					&& mExternalStorageWriteable;
			initiallyWriteableNotYetSet = false;
		}

		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	public void register(Context c) {
		if (c != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI. Without this scheme the filter would not match
			// them.
			intentFilter.addDataScheme("file");
			c.registerReceiver(this, intentFilter);

			// The current state is pushed to native code at registration only if storage was
			// writable at the first check.
			if (initiallyWriteable) {
				SetMounted(CheckExternalStorageStateWriteable());
			}
		}
	}

	public void unregister(Context c) {
		if (c != null) {
			// Android throws IllegalArgumentException here if this receiver was never registered
			// with the context.
			c.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			SetMounted(false);
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			// A mount may be read-only, so the state is checked again rather than assumed
			// writable.
			SetMounted(CheckExternalStorageStateWriteable());
		}
	}

	public static long GetFreeSpace() {
		File pExternal = Environment.getExternalStorageDirectory();
		StatFs pStat = new StatFs(pExternal.getPath());

		long lBytesAvailable = (long) pStat.getAvailableBlocks() * pStat.getBlockSize();
		
		// this is a work around to common the number out of Java.INT range (2147483647)
		if(pStat.getAvailableBlocks()>0 && pStat.getBlockSize()>0&&lBytesAvailable<0){
			lBytesAvailable=Integer.MAX_VALUE;
		}
		
		return lBytesAvailable;
	}

	// Will save image to SDCard/thisfoldername/JAPANLIFE[N].PNG. Returns
	// success boolean
	public static boolean WritePublicFile(Activity context, String strDirectory, byte[] pData) {
		
		boolean bResult = false;

		if (CheckExternalStorageStateWriteable()) {

			File pSDCard = Environment.getExternalStorageDirectory();

			File pDirectory = new File (pSDCard, strDirectory);
			File pFile = new File (pDirectory, "JAPANLIFE1.PNG");
			
			int  i = 1;
			
			// Tries JAPANLIFE1 upward until it finds an unused name. If numbers 1 through 500 all
			// exist, it returns false when i reaches 501, without writing anything.
			while (pFile.exists()) // Find next number to increment
			{
				pFile = new File (pDirectory, "JAPANLIFE" + (++i) + ".PNG");
				
				if( i > 500) {
					return bResult;
				}
			}
			
			try {
				pDirectory.mkdirs();
				pFile.createNewFile();
				
				OutputStream pStream = new FileOutputStream(pFile);
				try {
					pStream.write(pData);
				} finally {
					pStream.close();
				}
				
				// The context is used only for this scan, and the file is remembered only after
				// the write succeeds.
				FenvimexMediaScanner.ScanFile(pFile.getAbsolutePath(), null, context);
				
				mCurrentScreenShot=pFile;
				bResult = true;
				
			} catch (IOException e) {
				bResult = false;
			}
		}

		return bResult;
	}

	// Will create the path (if asked to) and return its full filename,
	// or just return the full filename without creating it.
	// Returns null if storage is not writeable.
	public static String CheckCreateDirectory(String szPathName, boolean bCreate) {
		
		String pName = null;

		if (CheckExternalStorageStateWriteable()) {
			File dirSDRoot = Environment.getExternalStorageDirectory();
			String strPathName = "/Android/data/com.fenvimex.japanlife/"+szPathName;
			
			if (bCreate) {
				File dirCreate = dirSDRoot;
				// Each segment is created one level at a time with mkdir. The first level that
				// cannot be created ends the method with null.
				String[] aPathNames = strPathName.split("/");

				for (int i = 0; aPathNames.length > i; i++) {
					dirCreate = new File(dirCreate, aPathNames[i]);
					if (!dirCreate.exists()) {
						if (!dirCreate.mkdir()) {
							return pName; // Error case: Unable to create path
						}
					}
				}

				pName = dirCreate.getAbsolutePath();
			}else{

				// Without bCreate, only the path is built and the disk is not touched.
				File dirPathName = new File(dirSDRoot, strPathName);
				pName = dirPathName.getAbsolutePath();
			}
		}

		return pName;
	}

	public static boolean DeleteDirectory(File cDir) {

		boolean bResult = true;

		// A path that is neither a file nor a listable directory makes listFiles return null. A
		// missing path therefore returns false. Otherwise deletion goes on past failures and
		// reports false if any single delete failed.
		if (cDir.isFile()) {
			bResult = cDir.delete();
		} else {
			File[] filelist = cDir.listFiles();
			if (filelist != null) {
				for (int nCnt = 0; filelist.length > nCnt; nCnt++) {
					if (filelist[nCnt].isDirectory()) {
						if (!DeleteDirectory(filelist[nCnt])) {
							bResult = false;
						}
					} else {
						if (!filelist[nCnt].delete()) {
							bResult = false;
						}
					}
				}
				if (!cDir.delete()) {
					bResult = false;
				}
			} else {
				bResult = false;
			}
		}

		return bResult;
	}

	public static boolean DeletePublicFile(String strFilename) {

		return DeleteDirectory(new File(strFilename));
	}


	public static long GetFileModifiedTimeExternal(String szFilename) {
		long lTime = -1;

		// Uses the base directory path without creating it. Storage that is read-only, unmounted,
		// or missing the file all yield -1.
		String szExternalPath = CheckCreateDirectory("", false);
		if(szExternalPath != null) {

			File pFile = new File(szExternalPath, szFilename);

			if (pFile.exists()) {
				lTime = pFile.lastModified();
			}
		}
		return lTime;
	}
	
	public static boolean RenameFile(String szFromPath, String szToPath) {

		File pFromFile = new File(szFromPath);
		File pToFile = new File(szToPath);
		return pFromFile.renameTo(pToFile);
	}

	public static boolean CopyFile(String szFromPath, String szToPath) {
		
		InputStream pIn = null;
		OutputStream pOut = null;
		boolean bRet = true;
		
		try {

			pIn = new FileInputStream(new File(szFromPath));
			pOut = new FileOutputStream(new File(szToPath));

			byte[] aBuf = new byte[1024];
			int iLen;			
			// Copies in 1 KB chunks until read returns -1 at end of stream. The output file is
			// created or truncated when it is opened.
			while ((iLen = pIn.read(aBuf)) > 0) {
				pOut.write(aBuf, 0, iLen);
			}
		} catch(Exception e) {
			bRet = false;
		}
		finally {
			// Any exception while opening, copying or closing the streams makes the result false.
			try {
				pIn.close();
				pOut.close();
			} catch(Exception e) {
				bRet = false;
			}
		}
		return bRet;
	}
}
