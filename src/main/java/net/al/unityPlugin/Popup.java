/*
 * Builds modal popup overlays for a Unity game on Android. A popup is a window bitmap assembled
 * from asset images, holding either wrapped message text or an embedded WebView, plus up to two
 * image buttons. Each public Popup method posts a Runnable to the UI thread of the current Unity
 * activity. There it looks up the PopupView with id m_popupViewID in a root taken from
 * LayoutManager and creates, reloads or removes it. PopupView lays everything out on a
 * 720-pixel-wide base and multiplies by m_screenScale, so init must run first. Button clicks,
 * tapped native links and web load errors are reported to Unity through UnitySendMessage.
 */
package net.al.unityPlugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belnotra.util.Utility;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unity-facing wrapper that owns at most one PopupView per root, found by m_popupViewID. Every
 * view operation is posted to the UI thread of UnityPlayer.currentActivity.
 */
public class Popup {
	/**
	 * Factor from the 720-wide base layout to screen pixels; it stays zero until init sets it.
	 */
	float m_screenScale;
	/**
	 * Name of the Unity GameObject that every UnitySendMessage call in this class targets.
	 */
	String m_callBackObjectName;
	/**
	 * Set to 1 or 2 by createButtons; with 2, button A is placed as the left half of a pair
	 * instead of centered.
	 */
	int m_buttonSetNum;
	/**
	 * Indices into the comma-split paths string; TEXT and URL share slot 9, which holds the
	 * message for createPopup and the address for createWebPopup.
	 */
	class PATHS{
		public static final int HEADER = 0;
		public static final int FOOTER = 1;
		public static final int CENTER = 2;
		public static final int TEXT_HEADER = 3;
		public static final int TEXT_FOOTER = 4;
		public static final int TEXT_CENTER = 5;
		public static final int TITLE = 6;
		public static final int BUTTON_A = 7;
		public static final int BUTTON_B = 8;
		public static final int TEXT = 9;
		public static final int URL = 9;
	}
	/**
	 * View id under which this instance's PopupView is added, so every later lookup in a root
	 * finds the same view.
	 */
	int m_popupViewID = 0;
	/**
	 * Loads <ROOT_PATH>/Button/<name>_0.png and _1.png, the normal and pressed images swapped in
	 * onTouch, and scales each by m_screenScale; a missing asset leaves its slot null. Example: a
	 * 200x80 image at scale 1.5 becomes 300x120.
	 */
	Bitmap[] loadButtonBitmap(AssetManager assetManager,String ROOT_PATH,String baseFileName){
		Bitmap[] bitmap = new Bitmap[2];
		final String basePath = ROOT_PATH.concat("/Button/").concat(baseFileName);
		for(int i = 0;i<2;i++){
			final String path = basePath.concat("_").concat(String.valueOf(i)).concat(".png");
			final Bitmap tmpBitmap = Utility.loadBitmapFromAsset(assetManager,path);
			if(tmpBitmap != null){
				bitmap[i] = Bitmap.createScaledBitmap(tmpBitmap,(int)(tmpBitmap.getWidth()*m_screenScale),(int)(tmpBitmap.getHeight()*m_screenScale),true);
				// createScaledBitmap can hand back the source itself when the size is unchanged
				// (scale 1.0), so the source is recycled only when a new bitmap was made.
				if(bitmap[i] != tmpBitmap){
					tmpBitmap.recycle();
				}
			}
		}
		return bitmap;
	}
	Popup(){
		m_popupViewID = this.hashCode();
	}
	/**
	 * Both values are read when a popup is built, so this must be called before any create method.
	 */
	public void init(String objectName,float scale){
		m_callBackObjectName = objectName;
		m_screenScale = scale;
	}
	/**
	 * Does nothing if the root is missing or already holds a view with this id, so repeated calls
	 * never stack popups; height is in base-layout pixels.
	 */
	public void createPopup(final String paths,final int height){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				final ViewGroup layout = LayoutManager.getInstance().getPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView == null){
						popupView = new PopupView(activity);
						popupView.setId(m_popupViewID);
						popupView.createPopup(activity,paths,height);
						layout.addView(popupView);
					}
				}
			}
		});
	}
	/**
	 * Same as createPopup but placed in the error root, which destroy also searches.
	 */
	public void createErrorPopup(final String paths,final int height){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				final ViewGroup layout = LayoutManager.getInstance().getErrorPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView == null){
						popupView = new PopupView(activity);
						popupView.setId(m_popupViewID);
						popupView.createPopup(activity,paths,height);
						layout.addView(popupView);
					}
				}
			}
		});
	}
	public void createWebPopup(final String paths,final int height){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				final ViewGroup layout = LayoutManager.getInstance().getPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView == null){
						popupView = new PopupView(activity);
						popupView.setId(m_popupViewID);
						popupView.createWebPopup(activity,paths,height);
						layout.addView(popupView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
					}
				}
			}
		});
	}
	/**
	 * Searches only the normal popup root; a web popup there re-sends its last request.
	 */
	public void reloadWebURL(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				final ViewGroup layout = LayoutManager.getInstance().getPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView != null){
						popupView.reloadWebURL();
					}
				}
			}
		});
	}
	/**
	 * Checks both roots because the view may sit in either; removeView cancels the request and
	 * destroys the WebView before the view is detached.
	 */
	public void destroy(){
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				ViewGroup layout = LayoutManager.getInstance().getPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView != null){
						popupView.removeView();
						layout.removeView(popupView);
					}
				}
				layout = LayoutManager.getInstance().getErrorPopupRoot();
				if(layout != null){
					PopupView popupView = (PopupView) layout.findViewById(m_popupViewID);
					if(popupView != null){
						popupView.removeView();
						layout.removeView(popupView);
					}
				}
			}
		});
	}
	
	/**
	 * Full-screen translucent layer that consumes touches outside its buttons, so input does not
	 * reach what lies underneath.
	 */
	class PopupView extends FrameLayout implements View.OnTouchListener,View.OnClickListener,WebViewInterface {
		public static final int FPS = 30;
		Thread m_drawThread;
		final String ROOT_PATH = "PopupResouce";
		Bitmap[] m_buttonA_Bitmap;
		Bitmap[] m_buttonB_Bitmap;
		boolean m_created;
		/**
		 * m_headerHeight and the text-view sizes are filled in by createBaseView and read
		 * afterwards by the text layout and by the WebView placement.
		 */
		int m_headerHeight;
		int m_buttonPosY;
		int m_textViewWidth;
		int m_textViewHeight;
		WebView m_webView;
		AsyncHttpRequestForPopup m_task;
		String m_lastURL;
		Map<String,String> m_lastExtraHeader;
		boolean m_touch = false;
		WebViewClient m_webViewClient;
		public PopupView(Context context) {
			super(context);
			this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			this.setBackgroundColor(Color.argb(128,255,255,255));
			this.setOnTouchListener(this);
			// Callers replace this with m_popupViewID before adding the view, and every lookup
			// depends on that.
			this.setId(100);
		}
		void draw(SurfaceHolder holder){
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			holder.unlockCanvasAndPost(canvas);
		}
		/**
		 * Composes a 720 x height window: header at the top, footer at the bottom, center
		 * stretched between them, text panel from y 140 down, title at y 35. Any asset that fails
		 * to load is skipped and adds zero height. The bitmap is shown scaled and centered on the
		 * decor view, buttons are added, and the bitmap is returned so the caller can draw into
		 * what is displayed.
		 */
		Bitmap createBaseView(Activity activity,String[] pathArray,int height){
			final Bitmap baseView = Bitmap.createBitmap(720,height,Bitmap.Config.ARGB_8888);
			final Canvas baseCanvas = new Canvas(baseView);
			final AssetManager assetManager = this.getResources().getAssets();
			int header_Height = 0;
			{
				final String path = ROOT_PATH.concat("/window/").concat(pathArray[PATHS.HEADER].concat(".png"));
				final Bitmap headerBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(headerBitmap != null){
					header_Height = headerBitmap.getHeight();
					baseCanvas.drawBitmap(headerBitmap,0.0f,0.0f,null);
					headerBitmap.recycle();
				}
			}
			m_headerHeight = header_Height;
			int footer_Height = 0;
			{
				final String path = ROOT_PATH.concat("/window/").concat(pathArray[PATHS.FOOTER]).concat(".png");
				final Bitmap footerBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(footerBitmap != null){
					footer_Height = footerBitmap.getHeight();
					baseCanvas.drawBitmap(footerBitmap,0.0f,height - footer_Height,null);
					footerBitmap.recycle();
				}
			}
			{
				final String path = ROOT_PATH.concat("/window/").concat(pathArray[PATHS.CENTER].concat(".png"));
				final Bitmap centerBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(centerBitmap != null){
					// The destination bottom reduces to height - footer. Example: height 800,
					// header 100, footer 120 stretches the center from y 100 to y 680, meeting the
					// footer.
					baseCanvas.drawBitmap(centerBitmap,new Rect(0,0,centerBitmap.getWidth(),centerBitmap.getHeight()),new Rect(0,header_Height,720,height - header_Height - footer_Height + header_Height),null);
					centerBitmap.recycle();
				}
			}
			
			int textHeader_Height = 0;
			{
				final String path = ROOT_PATH.concat("/text/").concat(pathArray[PATHS.TEXT_HEADER].concat(".png"));
				final Bitmap textHeaderBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(textHeaderBitmap != null){
					textHeader_Height = textHeaderBitmap.getHeight();
					baseCanvas.drawBitmap(textHeaderBitmap,0.0f,140,null);
					textHeaderBitmap.recycle();
				}
			}
			
			int textFooter_Height = 0;
			// Loaded here because its height is needed to size the stretched text center, but
			// drawn afterwards so it sits below that center.
			final Bitmap textFooterBitmap;
			{
				final String path = ROOT_PATH.concat("/text/").concat(pathArray[PATHS.TEXT_FOOTER].concat(".png"));
				textFooterBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(textFooterBitmap != null){
					textFooter_Height = textFooterBitmap.getHeight();
				}
			}
			
			{
				final String path = ROOT_PATH.concat("/text/").concat(pathArray[PATHS.TEXT_CENTER].concat(".png"));
				final Bitmap textCenterBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				int centerY = 0;
				int centerHeight = 0;
				if(textCenterBitmap != null){
					centerY = textHeader_Height + 140;
					// Leaves 240 pixels under the text panel. Example: height 900, text header 60,
					// text footer 40 gives centerY 200, centerHeight 420, and the text footer
					// drawn at y 620.
					centerHeight = height - (textHeader_Height + 140 + 240  + textFooter_Height);
					baseCanvas.drawBitmap(textCenterBitmap,new Rect(0,0,textCenterBitmap.getWidth(),textCenterBitmap.getHeight()),new Rect(0,textHeader_Height + 140,720,centerY + centerHeight),null);
					textCenterBitmap.recycle();
				}
				
				// the text footer is drawn below the stretched text center
				if(textFooterBitmap != null){
					baseCanvas.drawBitmap(textFooterBitmap,0.0f,centerY + centerHeight,null);
					textFooterBitmap.recycle();
				}
				// Panel height is used to center message lines and to size the WebView; the width
				// 540 keeps 90-pixel margins on both sides and is the wrap width.
				m_textViewHeight =  textHeader_Height + centerHeight + textFooter_Height;
				m_textViewWidth = 720 - 90 - 90;
			}
			{
				final String path = ROOT_PATH.concat("/Title/").concat(pathArray[PATHS.TITLE].concat(".png"));
				final Bitmap titleBitmap = Utility.loadBitmapFromAsset(assetManager,path);
				if(titleBitmap != null){
					baseCanvas.drawBitmap(titleBitmap,(720 - titleBitmap.getWidth())/2,35,null);
					titleBitmap.recycle();
				}
			}
			
			final View decorView = activity.getWindow().getDecorView();
			final AbsoluteLayout baseView_Layout  = new AbsoluteLayout(activity);
			final ImageView baseImageView = new ImageView(activity);
			
			// Scales to screen pixels and centers on the decor view. Example: a 720x900 bitmap at
			// 1.5 on a 1080x1920 decor becomes 1080x1350 placed at (0, 285).
			final int imgViewSizeX = (int)(baseView.getWidth() * m_screenScale);
			final int imgViewSizeY = (int)(baseView.getHeight() * m_screenScale);
			final int imgViewPosX = (decorView.getWidth() - imgViewSizeX)/2;
			final int imgViewPosY = (decorView.getHeight() - (int)(baseView.getHeight()*m_screenScale))/2;
			final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(imgViewSizeX,imgViewSizeY,imgViewPosX,imgViewPosY);
			baseView_Layout.addView(baseImageView,params);
			baseImageView.setImageBitmap(baseView);
			this.addView(baseView_Layout);
			
			createButtons(activity,pathArray,baseView,footer_Height);
			return baseView;
		}
		
		/**
		 * Positions are worked out in base units and then scaled, with offsetX centering the
		 * 720-wide base horizontally. With two buttons of width 250, A sits at (720-545)/2 = 87
		 * and B at 87+250+45 = 382; a single button sits at 235.
		 */
		public void createButtons(Activity activity,String[] pathArray,Bitmap baseView,int footer_Height){
			final AssetManager assetManager = this.getResources().getAssets();
			final int height = baseView.getHeight();
			int btnAWidth = 0;
			int btnAHeight = 0;
			int btnBWidth = 0;
			int btnBHeight = 0;
			m_buttonSetNum = 1;
			int buttonAPosX = 0;
			{
				// Two buttons only when both names are non-empty; otherwise only A is loaded.
				if(pathArray[PATHS.BUTTON_A].length() > 0 && pathArray[PATHS.BUTTON_B].length() > 0){
					m_buttonSetNum = 2;
					m_buttonB_Bitmap = loadButtonBitmap(assetManager,ROOT_PATH,pathArray[PATHS.BUTTON_B]);
				}
				m_buttonA_Bitmap = loadButtonBitmap(assetManager,ROOT_PATH,pathArray[PATHS.BUTTON_A]);
				
				final View decorView = activity.getWindow().getDecorView();
				final int offsetX = (int)((decorView.getWidth() - 720.0f*m_screenScale)/2.0f);
				// Footer top within the bitmap plus the bitmap's top when centered in a 1280-high
				// base screen. Example: height 900, footer 120 gives 780 + 190 = 970.
				m_buttonPosY = (height - footer_Height) + (1280 - baseView.getHeight())/2;
				// A button is built only if both its state images loaded.
				if(m_buttonA_Bitmap[0] != null && m_buttonA_Bitmap[1] != null){
					// button bitmaps are already scaled, so bring the size back to the 720 base layout
					btnAWidth = (int)(m_buttonA_Bitmap[0].getWidth()/m_screenScale);
					btnAHeight = (int)(m_buttonA_Bitmap[0].getHeight()/m_screenScale);
					if(m_buttonSetNum == 2){
						buttonAPosX = (720 - (btnAWidth*2 + 45))/2;
					}else{
						buttonAPosX = (720 - btnAWidth)/2;
					}
					final ImageButton button = new ImageButton(activity);
					// Ids 1 and 2 tell the buttons apart in onTouch and onClick; Unity receives
					// the id minus one, so 0 for A and 1 for B.
					button.setId(1);
					button.setImageBitmap(m_buttonA_Bitmap[0]);
					button.setOnTouchListener(this);
					button.setOnClickListener(this);
					button.setSoundEffectsEnabled(false);
					AbsoluteLayout button_layout = new AbsoluteLayout(activity);
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							(int)(btnAWidth*m_screenScale),
							(int)(btnAHeight*m_screenScale),
							(int)(buttonAPosX*m_screenScale)+offsetX,
							(int)(m_buttonPosY*m_screenScale)
					);
					button_layout.addView(button,params);
					this.addView(button_layout);
				}
				if(m_buttonB_Bitmap != null && m_buttonB_Bitmap[0] != null && m_buttonB_Bitmap[1] != null){
					btnBWidth = (int)(m_buttonB_Bitmap[0].getWidth()/m_screenScale);
					btnBHeight = (int)(m_buttonB_Bitmap[0].getHeight()/m_screenScale);
					final ImageButton button = new ImageButton(activity);
					button.setId(2);
					button.setImageBitmap(m_buttonB_Bitmap[0]);
					button.setOnTouchListener(this);
					button.setOnClickListener(this);
					button.setSoundEffectsEnabled(false);
					AbsoluteLayout button_layout = new AbsoluteLayout(activity);
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							(int)(btnBWidth*m_screenScale),
							(int)(btnBHeight*m_screenScale),
							(int)((buttonAPosX+btnAWidth+45)*m_screenScale)+offsetX,
							(int)(m_buttonPosY*m_screenScale)
					);
					button_layout.addView(button,params);
					this.addView(button_layout);
				}
			}
			
		}
		
		/**
		 * Splits paths on commas into the PATHS slots, so a comma inside the message would shift
		 * the fields; newlines in slot 9 start new lines.
		 */
		public void createPopup(Activity activity,String paths,int height){
			final String[] pathArray = paths.split(",");
			
			Bitmap baseView = createBaseView(activity,pathArray,height);
			
			final Canvas baseCanvas = new Canvas(baseView);
			final Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(30.0f);
			textPaint.setAntiAlias(true);
			final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			final String[] textArray = pathArray[PATHS.TEXT].split("\n");
			ArrayList<String> textList = new ArrayList<String>();
			// Line pitch is the ascent's magnitude plus the descent plus 5 pixels of spacing.
			final int textHeight = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent + 5.0f);
			for(int i = 0;i<textArray.length;i++){
				final String lineText = textArray[i];
				int currentIndex = 0;
				int fitCount = Integer.MAX_VALUE;
				// wrap each line to the text area width
				while(fitCount != 0){
					final String subText = lineText.substring(currentIndex);
					fitCount = textPaint.breakText(subText,true,m_textViewWidth,null);
					if(fitCount != 0){
						final String line = lineText.substring(currentIndex,currentIndex+fitCount);
						textList.add(line);
						currentIndex += fitCount;
					}
				}
			}
			
			// Centers the block in the panel that starts at y 140; the extra textHeight turns the
			// top into a baseline. Example: panel 520, three lines of 40 gives (520-120)/2 + 140 +
			// 40 = 380.
			int textPosY = (m_textViewHeight - textList.size()*textHeight)/2 + 140 + textHeight;
			for(int i = 0;i<textList.size();i++){
				final String text = textList.get(i);
				final float textWidth = textPaint.measureText(text);
				baseCanvas.drawText(text,(baseCanvas.getWidth() - textWidth)/2.0f,textPosY,textPaint);
				textPosY += textHeight;
			}
			m_created = true;
		}
		@SuppressLint("SetJavaScriptEnabled")
		public void createWebPopup(Activity activity,String paths,int height){
			if(m_task != null){
				m_task.cancel(true);
				m_task = null;
			}
			View decorView = activity.getWindow().getDecorView();
			final String[] pathArray = paths.split(",");
			
			Bitmap baseView = createBaseView(activity,pathArray,height);
			
			final int webViewSizeX = (int)(550 * m_screenScale);
			final int webViewSizeY = (int)((m_textViewHeight-40) * m_screenScale);
			final int webViewPosX = (decorView.getWidth() - webViewSizeX)/2;
			final int webViewPosY = (decorView.getHeight() - (int)(baseView.getHeight()*m_screenScale))/2 + (int)((m_headerHeight+24)*m_screenScale);
			AbsoluteLayout webView_Layout  = new AbsoluteLayout(activity);
			this.addView(webView_Layout);
			
				final WebView webView = new WebView(activity);
				final WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(false);
				webSettings.setSaveFormData(true);
				webSettings.setAppCacheEnabled(true);
				webSettings.setAppCacheMaxSize(1024*1024*4);
				// Cached content is used whenever present; CacheClear switches to LOAD_NO_CACHE.
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webSettings.setPluginState(WebSettings.PluginState.ON);
				webView.setWebChromeClient(new WebChromeClient());
				m_webViewClient = new WebViewClient(){
					@SuppressLint("SetJavaScriptEnabled")
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// links with the native scheme are passed on to Unity instead of being loaded
						if(url.startsWith("native")){
							// The first 15 characters are cut off and the rest goes to Unity's
							// onUrlTap; returning true stops the WebView from navigating.
							String cmd = url.substring(15);
							UnityPlayer.UnitySendMessage(m_callBackObjectName,"onUrlTap",cmd);
							return true;
						}
						return false;
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Every load error is reported with the same fixed text; the code and URL
						// are not passed on.
						UnityPlayer.UnitySendMessage(m_callBackObjectName,"onReceivedError","ReceivedError");
					}
				};
				webView.setWebViewClient(m_webViewClient);
				final AbsoluteLayout.LayoutParams webViewParams = new AbsoluteLayout.LayoutParams(webViewSizeX,webViewSizeY,webViewPosX,webViewPosY);
				webView_Layout.addView(webView,webViewParams);
				String url;
				Map<String,String> extraHeader = new HashMap<String,String>();
				{
					UnityPlayer.UnitySendMessage(m_callBackObjectName,"onDebugLog","loadURL=" + pathArray[PATHS.URL]);
					// The URL is split at the first '?'. Keys listed in getCommandKeyMap become
					// request headers and the remaining pairs stay in the query. Example:
					// "a/b?pid=3&x=1" loads "a/b?x=1" with header pid=3.
					int queryStart = pathArray[PATHS.URL].indexOf("?");
					
					if(queryStart != -1){
						String[] urlParts = {pathArray[PATHS.URL].substring(0,queryStart),pathArray[PATHS.URL].substring(queryStart + 1,pathArray[PATHS.URL].length())};
						
						{
							extraHeader = new HashMap<String,String>();
							String remainingQuery = null;
							if(urlParts.length >= 2){
								extraHeader = getExtraHeader(urlParts[1]);
								remainingQuery = getRemainingQuery(urlParts[1]);
							}
							url = urlParts[0];
							// If every pair became a header, no query is left and the URL carries
							// no '?'.
							if(remainingQuery != null){
								url = url.concat("?").concat(remainingQuery);
							}
						}
					}else{
						url = pathArray[PATHS.URL];
					}
					Log.i("","Popup url=" + url);
					Log.i("","Popup extraHeader=" + extraHeader);
					{
						// m_webView is set before the request starts because LoadURLpost and
						// CacheClear use it once the request calls back into this view.
						m_webView = webView;
						m_task = new AsyncHttpRequestForPopup(activity);
						m_task.owner = activity;
						m_task.setexecute(extraHeader);
						m_task.setWebView(this);
						m_task.execute(url);
					}
				}
				// Kept so reloadWebURL can repeat exactly the same request.
				m_lastURL = url;
				m_lastExtraHeader = extraHeader;
			m_created = true;
		}
		/**
		 * Issues a fresh request with the stored URL and headers; it does nothing before a web
		 * popup was created.
		 */
		public void reloadWebURL() {
			if(m_webView != null && m_lastURL != null){
				final Activity activity = UnityPlayer.currentActivity;
				m_task = new AsyncHttpRequestForPopup(activity);
				m_task.owner = activity;
				m_task.setexecute(m_lastExtraHeader);
				m_task.setWebView(this);
				m_task.execute(m_lastURL);
			}
		}
		/**
		 * Splits on '&' and then '=', and keeps only the listed keys as headers; for a repeated
		 * key the later value wins. Pairs without a value are skipped, since split drops trailing
		 * empty strings, so "pid=" has one part. Each pair is echoed to Unity's onDebugLog.
		 */
		HashMap<String,String> getExtraHeader(String param){
			HashMap<String,String> extraHeader = new HashMap<String,String>();
			HashMap<String,Boolean> commandKeyMap = getCommandKeyMap();
			
			final String[] data = param.split("&");
			for(int i = 0;i<data.length;i++){
				final String[] values = data[i].split("=");
				if(values.length >= 2){
					UnityPlayer.UnitySendMessage(m_callBackObjectName,"onDebugLog","ExtraHeader key=" + values[0] + " value=" + values[1]);
					if(commandKeyMap.containsKey(values[0])){
						extraHeader.put(values[0],values[1]);
					}
				}
			}
			return extraHeader;
		}

		/**
		 * A new map is built on each call; membership alone matters, the values are unused.
		 */
		HashMap<String,Boolean> getCommandKeyMap(){
			HashMap<String,Boolean> commandKeyMap = new HashMap<String,Boolean>();
			commandKeyMap.put("pid",true);
			commandKeyMap.put("appver",true);
			commandKeyMap.put("main_revision", true);
			commandKeyMap.put("hkey",true);
			commandKeyMap.put("update_count", true);
			commandKeyMap.put("_debug", true);
			return commandKeyMap;
		}
		/**
		 * Complement of getExtraHeader: it rejoins the unlisted pairs with '&' in their original
		 * order and returns null if none remain. Pairs without a value go to neither side.
		 */
		String getRemainingQuery(String param){
			HashMap<String,Boolean> commandKeyMap = getCommandKeyMap();
			String remainingQuery = null;
			final String[] data = param.split("&");
			for(int i = 0;i<data.length;i++){
				final String[] values = data[i].split("=");
				if(values.length >= 2){
					if(commandKeyMap.containsKey(values[0]) == false){
						if(remainingQuery == null){
							remainingQuery = data[i];
						}else{
							remainingQuery = remainingQuery.concat("&").concat(data[i]);
						}
					}
				}
			}
			return remainingQuery;
		}
		@Override
		public boolean onTouch(View v,MotionEvent event){
			android.util.Log.i("","Popup onTouch id=" + v.getId());
			switch(v.getId()){
				case 1:{
					if(m_buttonA_Bitmap != null){
						final ImageButton button = (ImageButton) v;
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							button.setImageBitmap(m_buttonA_Bitmap[1]);
						}else if(event.getAction() == MotionEvent.ACTION_UP){
							button.setImageBitmap(m_buttonA_Bitmap[0]);
						}
						return false;
					}
					break;
				}
				case 2:{
					if(m_buttonB_Bitmap != null){
						final ImageButton button = (ImageButton) v;
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							button.setImageBitmap(m_buttonB_Bitmap[1]);
						}else if(event.getAction() == MotionEvent.ACTION_UP){
							button.setImageBitmap(m_buttonB_Bitmap[0]);
						}
						return false;
					}
					break;
				}
			}
			return true;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event){
			return true;
		}
		@Override
		public void onClick(View v) {
			final ImageButton button = (ImageButton) v;
			switch(button.getId()){
				case 1:
				case 2:{
					UnityPlayer.UnitySendMessage(m_callBackObjectName,"onButtonDown",String.valueOf(button.getId()-1));
					break;
				}
			}
		}
		/**
		 * Clears state, cancels a running request (which then leaves the web view alone) and
		 * destroys the web view; the caller detaches the view from its root.
		 */
		void removeView(){
			m_created = false;
			m_drawThread = null;
			AsyncTaskExit();
			if(m_webView != null){
				m_webView.destroy();
			}
		}
		
		@Override
		public void CacheClear(){
			m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		@Override
		public void LoadURLpost(final String url,final Map<String,String> extraHeaders){
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable(){
				public void run(){
					m_webView.loadUrl(url,extraHeaders);
				}
			});
		}
		@Override
		public void AsyncTaskExit(){
			if(m_task != null){
				m_task.cancel(true);
				m_task = null;
			}
		}
	}
}
