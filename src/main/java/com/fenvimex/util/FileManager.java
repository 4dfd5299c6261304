/*
 * Gives native code file access to the app's private files directory through one shared instance,
 * with the Context supplied by Initialize. A handle is simply the file name's String hashCode, and
 * 0 means failure. Open streams are cached in three tables, one each for read, write and append,
 * keyed by file name. Read, write, seek and size calls find their stream by scanning a table for a
 * name whose hashCode equals the handle. Data that is read is pushed back to native code through
 * SetReadData, chunk by chunk. Most public methods are synchronized on the instance, so calls from
 * different threads run one at a time.
 */
package com.fenvimex.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class FileManager {
	private static final int FAIL_FILE = 0;
	private static final int READ_MODE = 1;
	private static final int WRITE_MODE = 2;
	private static final int APPEND_MODE = 3;
	/**
	 * Created lazily by getInstance; fileExists also reads the Context through it.
	 */
	private static FileManager s_cInstance = null;

	/**
	 * The most recently opened stream for each mode. Lookups by handle go through the tables, not
	 * these fields.
	 */
	private FileInputStream m_pReadFile = null;
	private FileOutputStream m_pLastWriteFile = null;
	private FileOutputStream m_pLastAppendFile = null;
	private Context m_pContext = null;
	private Hashtable<String, FileInputStream> m_cReadFiles;
	private Hashtable<String, FileOutputStream> m_cWriteFiles;
	private Hashtable<String, FileOutputStream> m_cAppendFiles;
	/**
	 * Largest number of bytes read and passed to SetReadData in one pass of FileRead.
	 */
	private static final int READ_BUFFER = 10240;

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileManager <br>
	// Description : Constructer
	// /////////////////////////////////////////////////////////////////////////////////
	private FileManager() {
		m_cReadFiles = new Hashtable<String, FileInputStream>();
		m_cWriteFiles = new Hashtable<String, FileOutputStream>();
		m_cAppendFiles = new Hashtable<String, FileOutputStream>();
	}// FileManager()

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : nativeInit <br>
	// Description : native 메소드 초기화 함수
	// /////////////////////////////////////////////////////////////////////////////////
	public static native void nativeInit();

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : Initialize <br>
	// Description : 메소드 초기화 함수 및 변수 초기화
	// /////////////////////////////////////////////////////////////////////////////////
	public void Initialize(Context pContext) {
		// Every open, exists and time method depends on this Context. Before it is set, opens fail
		// and fileExists returns false.
		m_pContext = pContext;

		nativeInit();
	}// Initialize()

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : shutdown <br>
	// Description : 해쉬테이블의 파일들을 다 닫고 클리어 처리
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized void shutdown() {
		// Closes every cached stream in all three tables and resets the last-opened fields. The
		// instance can be used again afterwards.
		releaseReadFiles();
		releaseOutputFiles(WRITE_MODE);
		releaseOutputFiles(APPEND_MODE);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : releaseOutputFiles <br>
	// Description : 해쉬테이블의 파일들을 다 닫고 클리어 처리
	// /////////////////////////////////////////////////////////////////////////////////
	private void releaseOutputFiles(int nMode) {
		Hashtable<String, FileOutputStream> outputFileTable = null;
		switch (nMode) {
		case APPEND_MODE:
			outputFileTable = m_cAppendFiles;
            m_pLastAppendFile = null;
			break;
		case WRITE_MODE:
            outputFileTable = m_cWriteFiles;
            m_pLastWriteFile = null;
			break;
		// Any mode other than write or append does nothing.
		default:
			return;
		}

		Iterator<Map.Entry<String, FileOutputStream>> itOutFiles = outputFileTable.entrySet().iterator();
		while (itOutFiles.hasNext()) {
			Map.Entry<String, FileOutputStream> entry = itOutFiles.next();
			FileOutputStream fos = entry.getValue();
			try {
				// Close errors are ignored so the remaining streams still get closed.
				fos.close();
			} catch (IOException e) {
			}
		}
		// The table is cleared after the loop rather than during it, so the live iterator is never
		// invalidated.
		outputFileTable.clear();
	}
       
	private void releaseReadFiles() {
		Iterator<Map.Entry<String, FileInputStream>> inFiles = m_cReadFiles.entrySet().iterator();
		while (inFiles.hasNext()) {
			Map.Entry<String, FileInputStream> entry = inFiles.next();
			FileInputStream fis = entry.getValue();
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		m_cReadFiles.clear();
		m_pReadFile = null;
	}

	/**
	 * Opens only files already listed in the private directory. A name that is already open
	 * returns its cached stream and the same handle, so the read position carries on from where it
	 * was. For example, "a" gives handle 97.
	 */
	private synchronized int FileOpenReadMode(String szFilename) {
		int nHash = FAIL_FILE;

		boolean bExist = fileExists(szFilename);
		if (bExist == true) {
			FileInputStream fis = m_cReadFiles.get(szFilename);
			if (fis != null) {
				m_pReadFile = fis;
				nHash = szFilename.hashCode();
			} else {
				try {
					// Any exception, including a null Context, is turned into a FAIL_FILE result.
					m_pReadFile = m_pContext.openFileInput(szFilename);
					m_cReadFiles.put(szFilename, m_pReadFile);
				} catch (Exception e) {
					m_pReadFile = null;
					return nHash;
				}
				nHash = szFilename.hashCode();
			}
		}

		return nHash;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileOpen <br>
	// Description : 파일 Open하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized int FileOpen(String szFilename, int nMode) {
		// READ_MODE and APPEND_MODE are dispatched explicitly. Every other value, WRITE_MODE
		// included, falls through to write mode.
		return (nMode == READ_MODE) ? FileOpenReadMode(szFilename) : ((nMode == APPEND_MODE) ? FileOpenAppendMode(szFilename) : FileOpenWriteMode(szFilename));
	}

	private synchronized int FileOpenAppendMode(String szFilename) {
		FileOutputStream fos = m_cAppendFiles.get(szFilename);
		if (fos != null) {
			m_pLastAppendFile = fos;
			return szFilename.hashCode();
		}

		try {
			// MODE_APPEND creates the file if it is absent and keeps its existing bytes. The file
			// does not have to exist first.
			m_pLastAppendFile = m_pContext.openFileOutput(szFilename, Context.MODE_APPEND);
			m_cAppendFiles.put(szFilename, m_pLastAppendFile);
		} catch (Exception e) {
			m_pLastAppendFile = null;
			return FAIL_FILE;
		}
		return szFilename.hashCode();
	}

	private synchronized int FileOpenWriteMode(String szFilename) {
		int nHash = FAIL_FILE;
		FileOutputStream fos = m_cWriteFiles.get(szFilename);
		if (fos != null) {
			m_pLastWriteFile = fos;

			nHash = szFilename.hashCode();
		} else {
			try {
				// MODE_PRIVATE replaces any existing content. This happens only on the first open,
				// since a cached stream is reused without truncating again.
				m_pLastWriteFile = m_pContext.openFileOutput(szFilename, Context.MODE_PRIVATE);
				m_cWriteFiles.put(szFilename, m_pLastWriteFile);
			} catch (Exception e) {
				m_pLastWriteFile = null;
				return nHash;
			}
			nHash = szFilename.hashCode();
		}
		return nHash;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileAppend <br>
	// Description : 파일에 내용추가하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized boolean FileAppend(byte[] data, int nSizeToWrite, int hFile) {
		boolean bResult = false;
		// Only append-mode streams are searched, so a handle opened for write is not found here
		// and the call returns false.
		FileOutputStream fos = getFileOutputStream(hFile, APPEND_MODE);
		if (fos != null) {
			try {
				// Writes the first nSizeToWrite bytes of data. Each call is flushed, so the bytes
				// reach the file before the method returns true.
				fos.write(data, 0, nSizeToWrite);
				fos.flush();
				bResult = true;
			} catch (Exception e) {
			}
		}
		return bResult;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileWrite <br>
	// Description : 파일에 내용 기록하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized boolean FileWrite(byte[] data, int nSizeToWrite, int hFile) {
		boolean bResult = false;
		FileOutputStream fos = getFileOutputStream(hFile, WRITE_MODE);
		if (fos != null) {
			try {
				fos.write(data, 0, nSizeToWrite);
				fos.flush();
				bResult = true;
			} catch (Exception e) {
			}
		}

		return bResult;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : SetReadData <br>
	// Description : 읽어온 데이터를 native 쪽으로 전달
	// /////////////////////////////////////////////////////////////////////////////////
	public native void SetReadData(byte[] data, int nSize);

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileRead <br>
	// Description : 파일에 데이터 읽어오기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized int FileRead(int nReadNum, int hFile) {
		// Reads up to nReadNum bytes and returns how many were read. For example, nReadNum 25000
		// is read as chunks of 10240, 10240 and 4520, and each chunk is handed to SetReadData.
		int nActualReadNum = 0;
		FileInputStream fis = getFileInputStream(hFile);
		if (fis != null) {
			byte[] abyBuffer = new byte[READ_BUFFER];
			while (nReadNum > 0) {
				// Caps each request at the buffer size; a short read only means the loop runs more
				// times.
				int nAReadNum = (READ_BUFFER > nReadNum) ? nReadNum : READ_BUFFER;
				try {
					nAReadNum = fis.read(abyBuffer, 0, nAReadNum);
					// -1 marks end of file. The bytes already delivered are still counted in the
					// result.
					if (nAReadNum < 0) {
						return nActualReadNum;
					}
				} catch (Exception e) {
					return nActualReadNum;
				}
				nActualReadNum += nAReadNum;
				nReadNum -= nAReadNum;
				// The same buffer is refilled on every pass, and only the first nAReadNum bytes
				// are valid each time.
				SetReadData(abyBuffer, nAReadNum);
			}
		}
		return nActualReadNum;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileSeek <br>
	// Description : 파일 포지션 세팅
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized int FileSeek(int nOffset, int hFile) {
		// Returns -1 when no read stream matches the handle, and 0 if skip throws an exception.
		int nSkipped = -1;
		FileInputStream fis = getFileInputStream(hFile);
		if (fis != null) {
			nSkipped = 0;
			try {
				// skip moves forward from the current position, not from the start of the file. It
				// may skip fewer bytes than nOffset, so the caller gets the actual count.
				nSkipped = (int) fis.skip(nOffset);
			} catch (Exception e) {
			}
		}
		return nSkipped;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : GetFileSize <br>
	// Description : 파일 크기 구하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized long GetFileSize(int hFile) {
		// Returns -1 when no read stream matches the handle, and 0 if reading the channel size
		// fails. Only files opened in read mode can be measured.
		long lSize = -1;
		FileInputStream fis = getFileInputStream(hFile);
		if (fis != null) {
			lSize = 0;
			try {
				lSize = fis.getChannel().size();
			} catch (Exception e) {
			}
		}
		return lSize;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : GetFileModifiedTime <br>
	// Description : 파일의 최종 수정 시간 구하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized long GetFileModifiedTime(String szFilename) {
		long lTime = -1;
		if (m_pContext != null) {
			// Uses the same directory that openFileInput and openFileOutput use, so the name
			// refers to the same file.
			String szFullPath = m_pContext.getFilesDir().getAbsolutePath() + "/" + szFilename;
			File pFile = new File(szFullPath);
			if (pFile.exists()) {
				// Milliseconds since the epoch. The result stays -1 when there is no Context or
				// the file is missing.
				lTime = pFile.lastModified();
			}
		}
		return lTime;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileDelete <br>
	// Description : 파일 삭제하기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized boolean FileDelete(String szFilename) {
		boolean bResult = false;
		// Closes any cached stream for the name before deleting, so no stream the instance keeps
		// refers to the removed file.
		FileClose(szFilename.hashCode());
		if (m_pContext != null) {
			// deleteFile returns false when no such file exists. The result is also false when no
			// Context has been set.
			bResult = m_pContext.deleteFile(szFilename);
		}
		return bResult;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileTouch <br>
	// Description : 파일의 마지막으로 수정된 일자를 변경하기
	// 1.파일이 이미 오픈되었으면 일단 닫는다.
	// 2.최종 수정 시간을 현재 시간으로 설정한다.
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized boolean FileTouch(String szFilename) {
		boolean bResult = false;
		// fileExists only checks the names in the private directory, so the file must already
		// exist; this method does not create it.
		if (m_pContext != null && fileExists(szFilename)) {
			// Open streams are closed first, as the header above states. Without this, a later
			// flush or write could set the time again.
			FileClose(szFilename.hashCode());

			String szFullPath = m_pContext.getFilesDir().getAbsolutePath() + "/" + szFilename;
			File pFile = new File(szFullPath);
			if (pFile.exists()) {
				Date now = new Date();
				pFile.setLastModified(now.getTime());
				bResult = true;
			}
		}
		return bResult;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Method Name : FileClose <br>
	// Description : 파일닫기
	// /////////////////////////////////////////////////////////////////////////////////
	public synchronized void FileClose(int hFile) {
		// Each of the three tables is searched, so one handle can close a read, a write and an
		// append stream for the same name in one call.
		Iterator<Map.Entry<String, FileInputStream>> inFiles = m_cReadFiles.entrySet().iterator();
		while (inFiles.hasNext()) {
			Map.Entry<String, FileInputStream> entry = inFiles.next();
			String szFile = entry.getKey();
			if (szFile.hashCode() != hFile) {
				continue;
			}

			FileInputStream fis = m_cReadFiles.get(szFile);
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
				// The loop breaks straight after this removal. Going on with the iterator after
				// changing the table could throw ConcurrentModificationException.
				m_cReadFiles.remove(szFile);
			}
			break;
		}

		Iterator<Map.Entry<String, FileOutputStream>> outFiles = m_cWriteFiles.entrySet().iterator();
		while (outFiles.hasNext()) {
			Map.Entry<String, FileOutputStream> entry = outFiles.next();
			String szFile = entry.getKey();
			if (szFile.hashCode() != hFile) {
				continue;
			}

			FileOutputStream fos = m_cWriteFiles.get(szFile);
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
				m_cWriteFiles.remove(szFile);
			}
			break;
		}

		outFiles = m_cAppendFiles.entrySet().iterator();
		while (outFiles.hasNext()) {
			Map.Entry<String, FileOutputStream> entry = outFiles.next();
			String szFile = entry.getKey();
			if (szFile.hashCode() != hFile) {
				continue;
			}

			FileOutputStream fos = m_cAppendFiles.get(szFile);
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
				m_cAppendFiles.remove(szFile);
			}
			break;
		}
	}

	/**
	 * Not synchronized: the instance is created on the first call, and the constructor only
	 * allocates empty tables.
	 */
	public static final FileManager getInstance() {
		if (s_cInstance == null) {
			s_cInstance = new FileManager();
		}

		return s_cInstance;
	}

	public static boolean fileExists(String pathname) {

		boolean bExists = false;
		if (getInstance().m_pContext != null) {
			// Compares the exact string against the names in the app's private files directory,
			// nothing else.
			String[] szExistingFiles = getInstance().m_pContext.fileList();

			for (String szName : szExistingFiles) {
				if (szName.equals(pathname)) {
					bExists = true;
					break;
				}
			}
		}

		return bExists;
	}

	private FileOutputStream getFileOutputStream(int hFile, int nMode) {
		Hashtable<String, FileOutputStream> outputFileTable = null;
		switch (nMode) {
		case APPEND_MODE:
			outputFileTable = m_cAppendFiles;
			break;
		// Any mode other than append selects the write table.
		default:
			outputFileTable = m_cWriteFiles;
			break;
		}

		Iterator<Map.Entry<String, FileOutputStream>> outFiles = outputFileTable.entrySet().iterator();
		while (outFiles.hasNext()) {
			Map.Entry<String, FileOutputStream> entry = outFiles.next();
			String szFile = entry.getKey();
			// Handles are compared by hashCode, and the first matching name in table order is the
			// one used.
			if (szFile.hashCode() != hFile) {
				continue;
			}

			return outputFileTable.get(szFile);
		}

		return null;
	}

	/**
	 * Only the read table is searched, so write and append handles return null here.
	 */
	private FileInputStream getFileInputStream(int hFile) {
		Iterator<Map.Entry<String, FileInputStream>> inFiles = m_cReadFiles.entrySet().iterator();
		while (inFiles.hasNext()) {
			Map.Entry<String, FileInputStream> entry = inFiles.next();
			String szFile = entry.getKey();
			if (szFile.hashCode() != hFile) {
				continue;
			}

			return m_cReadFiles.get(szFile);
		}

		return null;
	}
}
