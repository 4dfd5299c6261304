/*
 * Stand-in for the game's native engine (not here): shadows ExternalStorageManager.SetMounted and
 * keeps the last value it was told. It extends Robolectric's receiver shadow, as the class is a
 * BroadcastReceiver.
 */
package standin.engine;

import com.fenvimex.util.ExternalStorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(ExternalStorageManager.class)
public class ShadowExternalStorageManager extends ShadowBroadcastReceiver {
	/** null until SetMounted is called */
	public static Boolean s_mounted;

	public static void reset() {
		s_mounted = null;
	}

	@Implementation
	protected static void SetMounted(boolean bMounted) {
		s_mounted = bMounted;
	}
}
