/*
 * Drives a coloured fade rectangle for scene transitions, held in the LayoutManager's scene-change
 * layer. Each public method posts its work to the UI thread. init has to run first, because the
 * other methods do nothing while no view exists. The inner view's thread runs about 30 steps a
 * second under the view's lock, moving alpha from its current value toward 0 for fade in or 255
 * for fade out. The UI thread applies that colour and, once a fade ends, sends the matching Unity
 * message. destroy stops the thread and detaches the view.
 */
package net.al.unityPlugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class SceneChange {
	SceneChangeView m_sceneChangeView;

	public void init(final float scale, final float[] baseColor) {
		// Components are 0..1 floats, scaled and truncated; for example, 0.5 becomes 127.
		final int color = Color.rgb((int)(baseColor[0] * 255), (int)(baseColor[1] * 255), (int)(baseColor[2] * 255));
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
            public void run() {
            	if (m_sceneChangeView == null) {
            		ViewGroup parent = LayoutManager.getInstance().getSceneChangeRoot();
            		if (parent != null) {
                		m_sceneChangeView = new SceneChangeView(a);
                		m_sceneChangeView.createFrame(scale, color);
                		m_sceneChangeView.setFrameOffset(0,0);
                		// The default frame is 720x1280 at offset 0,0. setFrameSize multiplies it
                		// by scale.
                		m_sceneChangeView.setFrameSize(720,1280);    		
                		parent.addView(m_sceneChangeView);
            		}
            	}
            }
        });
	}

	public void destroy() {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
            public void run() {
            	if (m_sceneChangeView != null) {
            		ViewGroup parent = LayoutManager.getInstance().getSceneChangeRoot();
            		if (parent != null) {
            			// Clearing the draw thread inside removeView ends the draw loop.
            			m_sceneChangeView.removeView();
            			parent.removeView(m_sceneChangeView);
            			m_sceneChangeView = null;
            		}
            	}
            }
        });
	}

	/**
	 * Names the Unity object and the methods to message when a fade in or fade out finishes. A
	 * null object name turns the messages off.
	 */
	public void setCallBack(final String callbackObjName, final String fadeInEndFuncName, final String fadeOutEndFuncName) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_sceneChangeView != null) {
					m_sceneChangeView.setCallback(callbackObjName, fadeInEndFuncName, fadeOutEndFuncName);
				}
			}
		});
	}
	
	public void fadeIn(final int millis) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_sceneChangeView != null) {
					m_sceneChangeView.fadeIn(millis);
				}
			}
		});
	}
	
	/**
	 * rect holds x, y, width and height in the same unscaled units as init's default frame. The
	 * new frame applies to the fade started here.
	 */
	public void fadeIn(final int millis, final int[] rect) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_sceneChangeView != null) {
					m_sceneChangeView.setFrameOffset(rect[0],rect[1]);
					m_sceneChangeView.setFrameSize(rect[2],rect[3]);    		
					m_sceneChangeView.fadeIn(millis);
				}
			}
		});
	}
	
	public void fadeOut(final int millis) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_sceneChangeView != null) {
					m_sceneChangeView.fadeOut(millis);
				}
			}
		});
	}

	public void fadeOut(final int millis, final int[] rect) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (m_sceneChangeView != null) {
					m_sceneChangeView.setFrameOffset(rect[0],rect[1]);
					m_sceneChangeView.setFrameSize(rect[2],rect[3]);    		
					m_sceneChangeView.fadeOut(millis);
				}
			}
		});
	}

	class SceneChangeView extends FrameLayout implements Runnable {
		
		public static final int FPS = 30;
		
		final int FADE_NONE = 0; 
		final int FADE_IN = 1;
		final int FADE_OUT = 2;
		/**
		 * Scales frame units to pixels at the moment the offset and size are set, so createFrame
		 * must set it before those calls.
		 */
		float m_scale = 1;

		AbsoluteLayout m_fadeLayout;
		View m_fade;
		int m_red;
		int m_green;
		int m_blue;
		float m_startAlpha;
		float m_endAlpha;
		/**
		 * Alpha from 0 to 255 as a float. Each new fade starts from it, so reversing mid-fade
		 * continues from the level on screen.
		 */
		float m_nowAlpha;
		int m_frame;
		int m_nowFrame;
		/**
		 * onTouchEvent reads this on the UI thread to block touches while a fade runs.
		 */
		int m_fadeType = FADE_NONE;
		Thread m_drawThread;
		int m_frameSizeX;
		int m_frameSizeY;
		int m_framePosX;
		int m_framePosY;
		/**
		 * The draw thread sets it when a fade ends and the UI thread consumes it, both under the
		 * view's lock.
		 */
		String m_sendMessageName = null;
		String m_callbackObjectName;
		String m_fadeInEndFuncName;
		String m_fadeOutEndFuncName;

		public SceneChangeView(Context context) {
			super(context);
			this.setBackgroundColor(Color.argb(0, 255, 255, 255));
			this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			m_fadeLayout = new AbsoluteLayout(this.getContext());
			m_fadeLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
			this.addView(m_fadeLayout);
		}

		public void run() {
			while(m_drawThread != null) {
				// 描画処理
				Activity a = UnityPlayer.currentActivity;
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (m_fade != null) {
							m_fade.setBackgroundColor(Color.argb((int)m_nowAlpha, m_red, m_green, m_blue));
						}
						// The end callback is sent on the UI thread during the pass after the fade
						// completes. It is sent once, because the name is cleared afterwards; the lock
						// keeps a name set meanwhile by the draw thread from being cleared unsent.
						synchronized (SceneChangeView.this) {
							if (m_sendMessageName != null) {
								if (m_callbackObjectName != null) {
									UnityPlayer.UnitySendMessage(m_callbackObjectName, m_sendMessageName, "");
								}
								m_sendMessageName = null;
							}
						}
					}
				});
				
				// フェード処理
				// fadeIn and fadeOut take the same lock, so a new fade never meets a half-finished step.
				synchronized (this) {
					if (m_fadeType != FADE_NONE) {
					
						float p;
						// フレームによる進行度（0.0～1.0）
						if (m_frame > 0) {
							// Example: a 500 ms fade has 15 frames, so step 6 gives p = 0.4, which
							// is alpha 102 when fading out from 0.
							p = (float)m_nowFrame / (float)m_frame;
						} else {
							// A duration under 34 ms gives zero frames, so the fade completes on
							// its first step.
							p = 1.0f;
						}
					
						// アルファ値代入
						m_nowAlpha = m_startAlpha + ((m_endAlpha - m_startAlpha) * p);
							
					
						// フレームの終わり
						if (p >= 1.0f) {
							// フェードの種類のコールバックを取り付け
							if (m_callbackObjectName != null) {
								switch(m_fadeType) {
								case FADE_IN:
									m_sendMessageName = m_fadeInEndFuncName;
									break;
								case FADE_OUT:
									m_sendMessageName = m_fadeOutEndFuncName;
									break;
								}
							}
							// 必ず値を飛ばさずにちょうぴったりで終わらせる
							m_nowAlpha = m_endAlpha;
							// フェードタイプをNONEに変更
							m_fadeType = FADE_NONE;
						} else {
							m_nowFrame++;
							if (m_nowFrame > m_frame) {
								m_nowFrame = m_frame;
							}
						}
					}
				}

				// FPSに合わせたスリープ
				try {
					// Sleeps 33 ms, about 30 steps per second.
					Thread.sleep(1000 / FPS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * Alpha starts at 0, so the first fade in begins fully transparent. The draw thread starts
		 * here and runs until removeView.
		 */
		public void createFrame(float scale, int color) {
			m_scale = scale;
			m_red = Color.red(color);
			m_green = Color.green(color);
			m_blue = Color.blue(color);
			m_nowAlpha = 0;
			m_drawThread = new Thread(this);
			m_drawThread.start();
		}
		
		public void setFrameColor(int color) {
			
		}

		public void setFrameOffset(int x, int y) {
			m_framePosX = Math.round(x * m_scale);
			m_framePosY = Math.round(y * m_scale);
		}
		
		public void setFrameSize(int width, int height) {
			m_frameSizeX = Math.round(width * m_scale);
			m_frameSizeY = Math.round(height * m_scale);
		}
		
		public void setCallback(String callbackObjName, String fadeInEndFuncName, String fadeOutEndFuncName) {
			m_callbackObjectName = callbackObjName;
			m_fadeInEndFuncName = fadeInEndFuncName;
			m_fadeOutEndFuncName = fadeOutEndFuncName;
		}
		
		/**
		 * Truncates; for example, 1000 ms gives 30 frames and 50 ms gives 1.
		 */
		public int getFrame(int millis) {
			return (millis * FPS) / 1000;
		}
		
		/**
		 * The lock makes the draw thread see the frame count, alpha bounds and type change
		 * together. After a completed fade out this runs from 255 to 0.
		 */
		public synchronized void fadeIn(int millis) {
			removeFadeView();

			m_frame = getFrame(millis);
			m_startAlpha = m_nowAlpha;
			m_endAlpha = 0;
			m_nowFrame = 0;
			m_fadeType = FADE_IN;

			// Builds the new rectangle after removeFadeView dropped the old one, so only one
			// rectangle exists.
			createFade();
		}
		
		public synchronized void fadeOut(int millis) {
			removeFadeView();

			m_frame = getFrame(millis);
			m_startAlpha = m_nowAlpha;
			m_endAlpha = 255;
			m_nowFrame = 0;
			m_fadeType = FADE_OUT;

			createFade();
		}
		
		void createFade() {
			Activity a = UnityPlayer.currentActivity;
			Window w = a.getWindow();
			View v = w.getDecorView();
			int screenWidth = v.getWidth();
			int screenHeight = v.getHeight();
			int shortSide = Math.min(screenWidth, screenHeight);

			m_fade = new View(getContext());
			m_fade.setBackgroundColor(Color.argb((int)m_nowAlpha, m_red, m_green, m_blue));
			// Centred horizontally on the screen's shorter side, then shifted by the offset. The
			// top is the offset alone. For example, a 720-wide frame at scale 1.5 on a 1080x1920
			// screen is 1080 wide and sits at x = 0.
			m_fadeLayout.addView(m_fade, new AbsoluteLayout.LayoutParams(m_frameSizeX, m_frameSizeY, ((shortSide - m_frameSizeX) / 2) + m_framePosX, m_framePosY));
		}
		
		/**
		 * Returning false when idle lets touches fall through to lower layers.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			// フェードが終わるまでタッチ無効にする
			return (m_fadeType != FADE_NONE);
		}
		
		void removeFadeView() {
			if (m_fadeLayout != null) {
				m_fadeLayout.removeAllViews();
				m_fade = null;
			}
		}

		/**
		 * Nulling m_drawThread ends the draw loop after its current pass. The fade layout is then
		 * detached and dropped.
		 */
		public void removeView() {
			m_drawThread = null;
			removeFadeView();
			if (m_fadeLayout != null) {
				this.removeView(m_fadeLayout);
				m_fadeLayout = null;
			}
		}

	}

}
