package jp.co.mitenex.pripri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Does the host's part for the tests: Unity's current activity, its messages, its UI thread. */
public final class TestHost {

	public static Activity start() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = host;
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		return host;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** The messages Unity received for one method, as "object.method(message)". */
	public static List<String> messages(String method) {
		List<String> found = new ArrayList<String>();
		synchronized (UnityPlayer.messages) {
			for (String message : UnityPlayer.messages) {
				if (message.contains("." + method + "(")) {
					found.add(message);
				}
			}
		}
		return found;
	}
}
