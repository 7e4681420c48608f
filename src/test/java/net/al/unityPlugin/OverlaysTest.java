/*
 * Checks the overlay plug-ins with native graphics so that pixels can be read: BlackFade,
 * FadeWait, SceneChange and the image popups. Each test resets the LayoutManager singleton and
 * starts a fresh host, so layer roots and Unity messages start empty. swallowsTouch tests whether
 * a view consumes touches, and textLines measures where the popup drew its text.
 */
package net.al.unityPlugin;

import static jp.co.mitenex.pripri.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.mitenex.pripri.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest {
	/**
	 * The tenth field is long enough that the popup wraps it onto two lines.
	 */
	static final String PATHS =
			"header,footer,center,header,footer,center,title,ok,cancel,A message long enough to be wrapped onto a second line";
	LayoutManager layers;

	@Before
	public void setUp() {
		// Without the reset, getInstance would return roots belonging to an earlier test's
		// activity.
		LayoutManager.s_instance = null;
		TestHost.start();
		layers = LayoutManager.getInstance();
	}

	static boolean swallowsTouch(View view) {
		long now = SystemClock.uptimeMillis();
		// Returns whether the view consumed a down event at (5, 5).
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void blackFadeShowsOneViewThenRemovesIt() {
		BlackFade fade = new BlackFade();
		fade.setVisible(true);
		fade.setVisible(true);
		ViewGroup root = layers.getBlackFadeRoot();
		// A second setVisible(true) adds no second view.
		assertEquals(1, root.getChildCount());
		assertEquals(Color.BLACK, ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
		fade.setVisible(false);
		assertEquals(0, root.getChildCount());
	}

	@Test
	public void waitOverlayAnimatesTheStripAndEnds() throws Exception {
		FadeWait wait = new FadeWait();
		wait.begin();
		wait.begin();
		ViewGroup root = layers.getFadeWaitRoot();
		assertEquals(1, root.getChildCount());
		final FadeWait.FadeWaitView view = (FadeWait.FadeWaitView) root.getChildAt(0);
		final Bitmap icon = view.m_loadIcon;
		// The strip animates on the looper, so a white pixel at (64, 64) shows that a frame was
		// drawn; the corner stays transparent.
		idleUntil(() -> icon.getPixel(64, 64) == Color.WHITE);
		assertEquals(0, icon.getPixel(0, 0));
		assertTrue(swallowsTouch(view));
		wait.end();
		assertEquals(0, root.getChildCount());
		// end removes the view at once, but the bitmap is released later on the looper.
		idleUntil(() -> view.m_loadingBitmap == null);
	}

	@Test
	public void sceneFadeGoesOpaqueThenClearWithCallbacks() throws Exception {
		SceneChange scene = new SceneChange();
		scene.fadeOut(100);
		scene.setCallBack("Scene", "inEnd", "outEnd");
		ViewGroup root = layers.getSceneChangeRoot();
		// Before init, fadeOut and setCallBack add nothing.
		assertEquals(0, root.getChildCount());

		// The colour is given as red, green and blue fractions; 1, 0, 0 gives opaque red at the
		// end of the fade-out.
		scene.init(1.0f, new float[] {1.0f, 0.0f, 0.0f});
		scene.setCallBack("Scene", "inEnd", "outEnd");
		final SceneChange.SceneChangeView view = scene.m_sceneChangeView;
		assertSame(view, root.getChildAt(0));
		scene.fadeOut(100);
		assertTrue(swallowsTouch(view));
		idleUntil(() -> UnityPlayer.messages.size() == 1);
		assertEquals(Color.RED, ((ColorDrawable) view.m_fade.getBackground()).getColor());
		// The view swallows touches only while a fade runs.
		assertFalse(swallowsTouch(view));
		scene.fadeIn(100, new int[] {0, 0, 720, 1280});
		idleUntil(() -> UnityPlayer.messages.size() == 2);
		// The fade-in keeps the colour and ends at alpha 0.
		assertEquals(Color.argb(0, 255, 0, 0), ((ColorDrawable) view.m_fade.getBackground()).getColor());
		assertEquals(Arrays.asList("Scene.outEnd()", "Scene.inEnd()"), UnityPlayer.messages);
		scene.destroy();
		assertEquals(0, root.getChildCount());
	}

	static ImageButton button(View popup, int id) {
		return (ImageButton) popup.findViewById(id);
	}

	/** The horizontal extent of each band of black text rows in the window's text area. */
	static List<int[]> textLines(Bitmap composed) {
		List<int[]> lines = new ArrayList<int[]>();
		int[] line = null;
		// Scans rows 140 to 559 across 720 columns. A pixel counts as text when its RGB value,
		// taken as one number, is below 0x404040. Consecutive text rows merge into one band
		// holding the leftmost and rightmost columns, and a row without text ends the band. For
		// example, text rows 150 to 170 spanning columns 200 to 520 yield the single band {200,
		// 520}.
		for (int y = 140; y < 560; y++) {
			// {720, -1} means nothing has been found yet, so row[1] < 0 afterwards means the row
			// has no text.
			int[] row = {720, -1};
			for (int x = 0; x < 720; x++) {
				if ((composed.getPixel(x, y) & 0xffffff) < 0x404040) {
					row[0] = Math.min(row[0], x);
					row[1] = x;
				}
			}
			if (row[1] < 0) {
				line = null;
			} else if (line == null) {
				lines.add(line = row);
			} else {
				line[0] = Math.min(line[0], row[0]);
				line[1] = Math.max(line[1], row[1]);
			}
		}
		return lines;
	}

	@Test
	public void imagePopupsComposeTheArtAndReportTaps() {
		Popup popup = new Popup();
		popup.init("PopupObj", 1.0f);
		popup.createPopup(PATHS, 800);
		View view = layers.getPopupRoot().findViewById(popup.m_popupViewID);
		ImageView window = (ImageView) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0);
		Bitmap composed = ((BitmapDrawable) window.getDrawable()).getBitmap();
		// Checks one pixel near the top and one near the bottom of the composed window.
		assertEquals(0xff1f3a6e, composed.getPixel(5, 5));
		assertEquals(0xff16506a, composed.getPixel(5, 795));
		List<int[]> lines = textLines(composed);
		assertEquals(2, lines.size());
		for (int[] line : lines) {
			// Each wrapped line is centred on column 360, the middle of the scanned columns,
			// within 8 pixels.
			assertEquals(360, (line[0] + line[1]) / 2, 8);
		}
		// The wrapped remainder is shorter than the first line.
		assertTrue(lines.get(0)[1] - lines.get(0)[0] > lines.get(1)[1] - lines.get(1)[0]);
		assertTrue(swallowsTouch(view));
		assertTrue(swallowsTouch(button(view, 1)));
		Bitmap pressed = ((BitmapDrawable) button(view, 1).getDrawable()).getBitmap();
		// Pressing switches the button to its pressed art.
		assertEquals(0xff1b5e2f, pressed.getPixel(2, 2));
		assertTrue(button(view, 1).performClick());
		// Buttons 1 and 2 report indexes 0 and 1.
		assertTrue(button(view, 2).performClick());
		assertEquals(Arrays.asList("PopupObj.onButtonDown(0)", "PopupObj.onButtonDown(1)"),
				UnityPlayer.messages);

		// With the cancel field empty, the error popup has only one button and is placed on the
		// error-popup root.
		popup.createErrorPopup(PATHS.replace("ok,cancel", "ok,"), 800);
		View error = layers.getErrorPopupRoot().findViewById(popup.m_popupViewID);
		assertNotNull(button(error, 1));
		assertNull(button(error, 2));
		popup.destroy();
		assertEquals(0, layers.getPopupRoot().getChildCount());
		// destroy clears both the popup root and the error-popup root.
		assertEquals(0, layers.getErrorPopupRoot().getChildCount());
	}
}
