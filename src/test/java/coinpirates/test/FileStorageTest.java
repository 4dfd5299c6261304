/*
 * Robolectric tests of file access for the engine and of external storage. FileManager calls open,
 * write, append, seek, read and touch files in the app's files folder by handle.
 * ExternalStorageManager calls report the mount state to the engine, measure free space, and
 * write, move, copy and delete files on mounted external storage. setUp marks storage as mounted
 * before starting the activity.
 */
package coinpirates.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fenvimex.coinpirates.MainActivity;
import com.fenvimex.util.ExternalStorageManager;
import com.fenvimex.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.engine.ShadowExternalStorageManager;
import standin.engine.ShadowFileManager;
import standin.media.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
	/**
	 * Open modes passed to FileOpen.
	 */
	private static final int READ = 1;
	private static final int WRITE = 2;
	private static final int APPEND = 3;

	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mActivity = TestSupport.start();
	}

	@Test
	public void fileManagerServesTheEnginesFiles() throws Exception {
		FileManager files = FileManager.getInstance();
		File file = new File(mActivity.getFilesDir(), "data.bin");
		// Opening a missing file for reading returns handle 0.
		assertEquals(0, files.FileOpen("data.bin", READ));
		assertFalse(FileManager.fileExists("data.bin"));

		int hFile = files.FileOpen("data.bin", WRITE);
		// A handle is the name's hashCode, so reopening the same name gives the same handle.
		assertEquals("data.bin".hashCode(), hFile);
		assertTrue(files.FileWrite("old content".getBytes(), 11, hFile));
		files.FileClose(hFile);
		// Reopening for WRITE truncates: "ab" replaces the 11 bytes written before.
		files.FileWrite("ab".getBytes(), 2, files.FileOpen("data.bin", WRITE));
		byte[] data = new byte[25000];
		Arrays.fill(data, (byte) 7);
		assertEquals(hFile, files.FileOpen("data.bin", APPEND));
		assertTrue(files.FileAppend(data, data.length, hFile));
		// A handle that was never opened makes FileAppend fail.
		assertFalse(files.FileAppend(data, 1, "other".hashCode()));
		files.shutdown();
		// After shutdown, the handle no longer writes.
		assertFalse(files.FileWrite(data, 1, hFile));
		// 2 bytes plus the 25000 appended give 25002.
		assertEquals(25002, file.length());

		assertEquals(hFile, files.FileOpen("data.bin", READ));
		assertEquals(25002, files.GetFileSize(hFile));
		assertEquals(2, files.FileSeek(2, hFile));
		// Asked for 30000 bytes after skipping 2, only 25000 remain; they reach the engine in
		// chunks of 10240, 10240 and 4520.
		assertEquals(25000, files.FileRead(30000, hFile));
		assertEquals(Arrays.asList(10240, 10240, 4520), ShadowFileManager.s_chunkSizes);
		assertArrayEquals(data, ShadowFileManager.s_readData.toByteArray());

		file.setLastModified(1000);
		assertEquals(1000, files.GetFileModifiedTime("data.bin"));
		assertTrue(files.FileTouch("data.bin"));
		assertTrue(files.GetFileModifiedTime("data.bin") > 1000);
		// GetFileSize gives -1 for this handle after the touch.
		assertEquals(-1, files.GetFileSize(hFile));
		assertTrue(files.FileDelete("data.bin"));
		assertFalse(FileManager.fileExists("data.bin"));
		// A deleted file reports -1 as its time and cannot be touched.
		assertEquals(-1, files.GetFileModifiedTime("data.bin"));
		assertFalse(files.FileTouch("data.bin"));
	}

	@Test
	public void storageStateReachesTheEngine() {
		assertTrue(ExternalStorageManager.CheckExternalStorageStateWriteable());
		// Registering reports the mounted state to the engine at once.
		new ExternalStorageManager().register(mActivity);
		assertTrue(ShadowExternalStorageManager.s_mounted);

		Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
		// Media broadcasts flip the reported state.
		mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
		TestSupport.idle();
		assertFalse(ShadowExternalStorageManager.s_mounted);
		mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
		TestSupport.idle();
		assertTrue(ShadowExternalStorageManager.s_mounted);

		// Read-only and removed storage are not writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(ExternalStorageManager.CheckExternalStorageStateWriteable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(ExternalStorageManager.CheckExternalStorageStateWriteable());
	}

	/**
	 * Storage is mounted again by the time register runs, yet after the earlier check saw it
	 * removed, s_mounted stays unset.
	 */
	@Test
	public void storageNotWritableAtFirstIsNotToldOnRegister() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(ExternalStorageManager.CheckExternalStorageStateWriteable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new ExternalStorageManager().register(mActivity);
		assertNull(ShadowExternalStorageManager.s_mounted);
	}

	@Test
	public void freeSpaceCountsPastTheIntRange() {
		File storage = Environment.getExternalStorageDirectory();
		// Free space is available blocks times BLOCK_SIZE; a million 4096-byte blocks is
		// 4,096,000,000 bytes, beyond Integer.MAX_VALUE.
		ShadowStatFs.registerStats(storage, 100, 10, 10);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, ExternalStorageManager.GetFreeSpace());
		ShadowStatFs.registerStats(storage, 2000000, 1000000, 1000000);
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, ExternalStorageManager.GetFreeSpace());
	}

	@Test
	public void screenShotsAreNumberedAndScanned() throws Exception {
		// Registers the media provider that records scanned paths.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		byte[] png = { 1, 2, 3 };
		assertTrue(ExternalStorageManager.WritePublicFile(mActivity, "shots", png));
		assertTrue(ExternalStorageManager.WritePublicFile(mActivity, "shots", png));
		// The second write to the folder gets the number 2 in its name.
		final File second = new File(Environment.getExternalStorageDirectory(), "shots/JAPANLIFE2.PNG");
		assertEquals(second, ExternalStorageManager.GetCurrentScreenShot());
		assertArrayEquals(png, Files.readAllBytes(second.toPath()));
		// Scanning finishes later, so the test polls until both files are recorded.
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MediaProvider.s_scannedPaths.size() == 2;
			}
		});
		assertEquals(second.getAbsolutePath(), MediaProvider.s_scannedPaths.get(1));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage makes the write fail.
		assertFalse(ExternalStorageManager.WritePublicFile(mActivity, "shots", png));
	}

	@Test
	public void publicFilesAreCreatedMovedCopiedAndDeleted() throws Exception {
		// The path is built under Android/data/com.fenvimex.japanlife on external storage; with
		// false, the folder is not created.
		String folder = ExternalStorageManager.CheckCreateDirectory("saves/slot", false);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvimex.japanlife/saves/slot").getAbsolutePath(), folder);
		assertFalse(new File(folder).exists());
		assertEquals(folder, ExternalStorageManager.CheckCreateDirectory("saves/slot", true));
		assertTrue(new File(folder).isDirectory());

		File first = new File(folder, "a.dat");
		Files.write(first.toPath(), new byte[] { 4, 5 });
		first.setLastModified(5000);
		assertEquals(5000, ExternalStorageManager.GetFileModifiedTimeExternal("saves/slot/a.dat"));
		// A missing file's time is -1.
		assertEquals(-1, ExternalStorageManager.GetFileModifiedTimeExternal("saves/slot/none.dat"));
		File moved = new File(folder, "b.dat");
		assertTrue(ExternalStorageManager.RenameFile(first.getPath(), moved.getPath()));
		assertTrue(ExternalStorageManager.CopyFile(moved.getPath(), first.getPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(first.toPath()));
		// Copying a missing file fails.
		assertFalse(ExternalStorageManager.CopyFile(new File(folder, "none.dat").getPath(), first.getPath() + "2"));

		assertTrue(ExternalStorageManager.DeletePublicFile(first.getPath()));
		assertFalse(first.exists());
		File saves = new File(folder).getParentFile();
		// Deleting a folder that still holds b.dat removes it together with its contents.
		assertTrue(ExternalStorageManager.DeletePublicFile(saves.getPath()));
		assertFalse(saves.exists());
	}
}
