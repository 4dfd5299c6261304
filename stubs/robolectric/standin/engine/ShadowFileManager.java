/*
 * Stand-in for the game's native engine (not here): shadows FileManager.SetReadData and keeps the
 * bytes and the chunk sizes that FileManager hands over.
 */
package standin.engine;

import com.fenvimex.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileManager.class)
public class ShadowFileManager {
	public static final ByteArrayOutputStream s_readData = new ByteArrayOutputStream();
	public static final List<Integer> s_chunkSizes = new ArrayList<Integer>();

	public static void reset() {
		s_readData.reset();
		s_chunkSizes.clear();
	}

	@Implementation
	protected void SetReadData(byte[] data, int nSize) {
		s_readData.write(data, 0, nSize);
		s_chunkSizes.add(nSize);
	}
}
