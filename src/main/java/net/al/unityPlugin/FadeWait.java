/*
 * Shows a modal loading overlay in the LayoutManager's fade-wait layer. The overlay is a
 * half-transparent black layer over the window with a 128x128 animated icon centred in it. begin
 * adds at most one overlay and end removes it, both on the UI thread. Each overlay owns a thread
 * that posts a draw to the UI thread about 30 times a second. The draw copies the current
 * 128-pixel frame out of an eight-frame horizontal strip. Calling remove stops that loop, and the
 * strip bitmap is then recycled.
 */
package net.al.unityPlugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.belnotra.util.Utility;
import com.unity3d.player.UnityPlayer;

public class FadeWait {
	public class FadeWaitView extends AbsoluteLayout implements Runnable {
		Bitmap m_loadIcon;
		Bitmap m_loadingBitmap;
		ImageView m_imageView;
		/**
		 * Frame index from 0 to 7. The draw thread advances it and draw reads it on the UI thread.
		 */
		int m_anmIndex;
		public static final int FPS = 30;
		float m_screenScale = 1.0f;
		Matrix m_parentMatrix;
		Thread m_drawThread;

		public FadeWaitView(Context context) {
			super(context);
			Activity a = UnityPlayer.currentActivity;
			Window w = a.getWindow();
			View v = w.getDecorView();
			// Taken from the decor view, so both values are zero if the window has not been laid
			// out yet.
			int screenWidth = v.getWidth();
			int screenHeight = v.getHeight();

			setBackgroundColor(Color.argb(128, 0, 0, 0));
			this.setLayoutParams(new LayoutParams(screenWidth, screenHeight, 0,
					0));

			// アニメーション描画用ビットマップの生成
			m_loadIcon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			m_loadingBitmap = Utility.loadBitmapFromAsset(this.getResources()
					.getAssets(), "loading_anime.png");
			m_imageView = new ImageView(context);
			m_imageView.setImageBitmap(m_loadIcon);
			this.addView(m_imageView, new AbsoluteLayout.LayoutParams(128, 128,
					(screenWidth - 128) / 2, (screenHeight - 128) / 2));
			m_drawThread = new Thread(this);
			m_drawThread.start();
		}

		public void run() {
			// The loop ends only once remove nulls m_drawThread. The recycle is then posted behind
			// any pending draws on the UI thread, and draw checks for null, so it never uses the
			// recycled strip.
			while (m_drawThread != null) {
				// 描画処理
				Activity a = UnityPlayer.currentActivity;
				a.runOnUiThread(new Runnable() {
					public void run() {
						draw();
					}
				});

				// アニメのインデックス変更
				m_anmIndex++;
				// Wraps after eight frames, so the strip is read as 8 x 128 = 1024 pixels wide.
				if (m_anmIndex >= 8) {
					m_anmIndex = 0;
				}

				// FPSに合わせたスリープ
				try {
					// 1000 / 30 is 33 ms by integer division, so frames advance at about 30.3 per
					// second.
					Thread.sleep(1000 / FPS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 展開したビットマップを解放
			Activity a = UnityPlayer.currentActivity;
			a.runOnUiThread(new Runnable() {
				public void run() {
					if (m_loadingBitmap != null) {
						m_loadingBitmap.recycle();
						m_loadingBitmap = null;
					}
				}
			});

			if (m_loadIcon != null) {
				m_loadIcon = null;
			}
		}

		// スレッド削除
		public void remove() {
			m_drawThread = null;
		}

		// 描画処理
		public void draw() {
			if (m_loadingBitmap != null && m_loadIcon != null) {
				Canvas canvas = new Canvas(m_loadIcon);
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				// For example, index 3 copies source columns 384 through 511.
				int xIndex = m_anmIndex * 128;
				canvas.drawBitmap(m_loadingBitmap, new android.graphics.Rect(
						xIndex, 0, xIndex + 128, 128), new android.graphics.Rect(
						0, 0, 128, 128), new Paint());
				m_imageView.setImageBitmap(m_loadIcon);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consuming every touch keeps input from reaching the views beneath the overlay.
			return true;
		}
	}

	/**
	 * Non-null while an overlay is shown. It is read and written only in UI-thread runnables,
	 * which is what stops begin from adding a second overlay.
	 */
	private FadeWaitView m_fadeWaitView;

	/**
	 * Only posts a log message and sets nothing up.
	 */
	public void init() {
        Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("", "initMethod");
            }
        });
    }

	public void begin() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_fadeWaitView == null) {
					Log.i("", "fadeWait begin");
					ViewGroup root = LayoutManager.getInstance().getFadeWaitRoot();
					if(root != null) {
						m_fadeWaitView = new FadeWaitView(a);
						m_fadeWaitView.setFocusable(true);
						m_fadeWaitView.setFocusableInTouchMode(true);
						root.addView(m_fadeWaitView);
					}
				}
			}
		});
	}

	public void end() {
		Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup root = LayoutManager.getInstance().getFadeWaitRoot();
				if(root != null && m_fadeWaitView != null) {
					Log.i("", "fadeWait end");
					// Stops the draw loop, which then frees the strip, before the view is
					// detached.
					m_fadeWaitView.remove();
					root.removeView(m_fadeWaitView);
					m_fadeWaitView = null;
				}
			}
		});
	}
}
