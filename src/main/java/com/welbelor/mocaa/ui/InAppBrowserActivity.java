package com.welbelor.mocaa.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;

public class InAppBrowserActivity extends Activity {
	private final static String TAG = "WZInAppBrowserActivity";

	/**
	 * Intent extra keys that initData reads; the close buttons also reuse kBANNER_ID and
	 * kBANNER_CODE as extras on the result intent.
	 */
	public final static String kKEY_USE_IMAGE_HTML_FRAME = "kKEY_USE_IMAGE_HTML_FRAME";
	public final static String kKEY_USE_TOP_FRAME = "kKEY_USE_TOP_FRAME";
	public final static String kKEY_USE_BOTTOM_FRAME = "kKEY_USE_BOTTOM_FRAME";
	public final static String kKEY_USE_DO_NOT_OPEN_AGAIN = "kKEY_USE_DO_NOT_OPEN_AGAIN";
    public final static String kKEY_USE_DO_NOT_OPEN_TODAY = "kKEY_USE_DO_NOT_OPEN_TODAY";
    public final static String kKEY_USE_USE_SCROLL_TOP = "kKEY_USE_USE_SCROLL_TOP";
	public final static String kKEY_AUTH_HEADER = "kKEY_AUTH_HEADER";
	public final static String kKEY_URL = "kKEY_URL";
	public final static String kKEY_COUPON_NONCE = "kKEY_COUPON_NONCE";
	public final static String kKEY_COUPON_RESULT = "kKEY_COUPON_RESULT";
	public final static String kKEY_ACTIVITY_TYPE = "kKEY_ACTIVITY_TYPE";
    public final static String kIS_BANNER = "kIS_BANNER";
    public final static String kBANNER_ID = "kBANNER_ID";
    public final static String kBANNER_CODE = "kBANNER_CODE";
    public final static String kKEY_LINK_TARGET = "kKEY_LINK_TARGET";

	/**
	 * Values for kKEY_ACTIVITY_TYPE. A missing extra reads as 0, so it falls back to the viewer,
	 * and createWebViewClient throws IllegalArgumentException for any value outside these three.
	 */
	public static final int kACTIVITY_TYPE_VIEW  = 0;
	public static final int kACTIVITY_TYPE_LOGIN = 1;
	public static final int kACTIVITY_TYPE_COUPON = 2;

    /**
     * Space in dp reserved above and below the WebView for the top and bottom frames; setupView
     * converts it to pixels and sets it to 0 for a hidden frame.
     */
    private final static int kMARGIN_TOP_DP     = 44;
    private final static int kMARGIN_BOTTOM_DP  = 44;

    /**
     * Length in milliseconds of the animated scroll back to the top.
     */
    private final static int kDURATION_SCROLL_TOP = 700;

	private int mActivityType;
	private boolean mUseTopFrame;
	private boolean mUseBottomFrame;
	private boolean mUseDoNotOpenAgain;
	private boolean mUseDoNotOpenToday;
	private boolean mUseScrollTop;
	private boolean mAuthHeader;
	private String  mContentUrl;
	private boolean mIsBanner;
    private int mBannerId;
    private String mBannerCode;

	ProgressBar mProgressBar;
	WebView mWebView;
	Button mBtnCloseWindow;
	Button mBtnBack;
	CheckBox mDontOpenToday;
	CheckBox mDontOpenNever;

    /**
     * Becomes true on the first finished page in banner mode, so the "view" banner log is written
     * once per activity instance and not for each later page.
     */
    private boolean mLoadedBannerUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wzinappbrowser);
		
		// initData must run first because setupView reads the frame flags and the activity type,
		// and loadUrl needs both mWebView and mContentUrl.
		initData();
		setupView();
		
		loadUrl();
	}
	
	private void loadUrl() {
		// The headers from MocaaSDK.getWebViewHeader go only with this first request; the login
		// and coupon clients reload later URLs with loadUrl(url), which sends no extra headers.
		if (mAuthHeader) {
			Map<String, String> httpHeaderMap = MocaaSDK.getWebViewHeader();
			
			mWebView.loadUrl(mContentUrl, httpHeaderMap);
		}
		else {
			mWebView.loadUrl(mContentUrl);
		}
		
	}
	
	private WebViewClient createWebViewClient() {
		WebViewClient client;
		switch (mActivityType) {
		case kACTIVITY_TYPE_VIEW :
			client = new InAppWebViewClient();
			break;
		case kACTIVITY_TYPE_LOGIN:
			client = new InAppWebLoginClient();
			break;
		case kACTIVITY_TYPE_COUPON:
			client = new InAppWebCouponClient();
			break;
		default :
			throw new IllegalArgumentException();
		}
		return client;
	}
	
	private class InAppWebViewClient extends WebViewClient {
		private String preUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "[star] pre url : "+ preUrl);
			Log.d(TAG, "[star]     url : "+ url);
			super.onPageStarted(view, url, favicon);
			
			showProgress();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "[over] pre url : "+ preUrl);
			Log.d(TAG, "[over]     url : "+ url);

            // Because && binds tighter than ||, the prefix handler runs only for banners. If it
            // returns false (another scheme, or not a banner), the default handling decides, and
            // the WebView loads the URL itself.
            return mIsBanner && shouldOverrideUrlLoadingWithPrefix(view, url) || super.shouldOverrideUrlLoading(view, url);
        }

        private boolean shouldOverrideUrlLoadingWithPrefix(WebView view, String url) {
            boolean result = false;

            if (url != null && url.startsWith("intent://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    limitToBrowsable(intent);
                    Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
                    if (existPackage != null) {
                        startActivity(intent);
                    } else {
                        // app not installed: open its store page instead
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(marketIntent);
                    }
                    // The "link" banner log is written only after a launch succeeded, because an
                    // exception jumps past this line.
                    MocaaSDK.writePlatFormLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
                    result = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    result = true;
                }
            } else if (url != null && url.startsWith("market://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        limitToBrowsable(intent);
                        startActivity(intent);
                    }
                    MocaaSDK.writePlatFormLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
                    result = true;
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    e.printStackTrace();
                    result = true;
                }
            }
            return result;
        }

        /**
         * Adds CATEGORY_BROWSABLE and clears the explicit component and the selector, so a URL
         * from the page can only resolve to activities that accept browsable launches. The version
         * check is there because setSelector exists only from API 15.
         */
        private void limitToBrowsable(Intent intent) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			hideProgress();
			refreshBackButton();

            if (mIsBanner && !mLoadedBannerUrl) {
                mLoadedBannerUrl = true;
                MocaaSDK.writePlatFormLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "view", null);
            }
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			hideProgress();
			refreshBackButton();
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	/**
	 * Installed only for the viewer type. With multiple windows enabled in setupView, window.open
	 * and target links come to onCreateWindow.
	 */
	private class InAppWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
	    @Override
	    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
	        WebView newWebView = new WebView(InAppBrowserActivity.this);
	        view.addView(newWebView);
	        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	        transport.setWebView(newWebView);
	        resultMsg.sendToTarget();
	        
	        // Every navigation in the child window is answered with an ACTION_VIEW intent and
	        // true, so the child never loads a page itself; if no app can handle the URL, nothing
	        // opens.
	        newWebView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView  view, String url) {
	                // links of the new window go to an external app
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	                browserIntent.setData(Uri.parse(url));
	                try {
	                    startActivity(browserIntent);
	                } catch (ActivityNotFoundException e) {
	                    e.printStackTrace();
	                }
	                return true;
	            }
	        });

            if (mIsBanner) {
                MocaaSDK.writePlatFormLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
            }
	        
	        return true;
	    }
	};

	/**
	 * Client for kACTIVITY_TYPE_LOGIN. It takes over every navigation, so each URL is either the
	 * finish URL, which ends the activity, or is reloaded explicitly in the same view.
	 */
	private class InAppWebLoginClient extends WebViewClient {
		private String preUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "[star] pre url : "+ preUrl);
			Log.d(TAG, "[star]     url : "+ withoutQuery(url));
			super.onPageStarted(view, url, favicon);
			
			showProgress();
		}

		// the query may carry the login code, keep it out of the log
		private String withoutQuery(String url) {
			if (url == null) {
				return null;
			}
			int index = url.indexOf('?');
			return index < 0 ? url : url.substring(0, index);
		}
		
		private void finishWithCode(String urlString) {
			Uri uri = Uri.parse(urlString);
			String codeValue = uri.getQueryParameter("code");
			
	        Intent intent = new Intent();
	        intent.putExtra("code", codeValue);
	        intent.putExtra("state", uri.getQueryParameter("state"));
	        InAppBrowserActivity.this.setResult(RESULT_OK, intent);
	        InAppBrowserActivity.this.finish();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "[over] pre url : "+ preUrl);
			Log.d(TAG, "[over]     url : "+ withoutQuery(url));

			// The URL is decoded only to test it for the finish prefix, so a percent-encoded
			// redirect still matches; the original URL is the one loaded. If decoding throws,
			// decodedUrl stays null, isFinishUrl returns false and the page loads normally.
			String decodedUrl = null;
			try {   
			    decodedUrl = URLDecoder.decode(url, "utf-8");   
			} catch (Exception e) { 
			}
			if (isFinishUrl(decodedUrl)) {
				finishWithCode(decodedUrl);
			}
			else {
				view.loadUrl(url);
			}
			
			// Always true: the WebView never navigates by itself, and any load is the explicit
			// loadUrl above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			hideProgress();
			refreshBackButton();
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

        String finishUrlPrefix() {
            String packageName = InAppBrowserActivity.this.getApplicationContext().getPackageName();
            return packageName+"://mocaa";
        }

		boolean isFinishUrl(String urlString) {
			if (urlString != null) {
				String urlPrefix = finishUrlPrefix();
				String urlUpperPrefix = urlPrefix.toUpperCase();
				if (urlString.startsWith(urlPrefix) || urlString.startsWith(urlUpperPrefix))
					return true;
			}
			return false;
		}
	}

	private class InAppWebCouponClient extends WebViewClient {
		/**
		 * The two prefixes differ only in the case of the scheme and have the same length (13), so
		 * finishWithCode can strip kCOMPLETE_PREFIX.length() from either one.
		 */
		private final static String kCOMPLETE_PREFIX = "wmp://Coupon#";
		private final static String kCOMPLETE_PREFIX_LOWVERSION = "WMP://Coupon#";
		private String preUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "[star] pre url : "+ preUrl);
			Log.d(TAG, "[star]     url : "+ url);
			super.onPageStarted(view, url, favicon);
			
			showProgress();
		}
		
		private void finishWithCode(String urlString) {
			String jsonText = urlString.substring(kCOMPLETE_PREFIX.length());
			HostActivity.raiseCouponListener(jsonText);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "[over] pre url : "+ preUrl);
			Log.d(TAG, "[over]     url : "+ url);

			String decodedUrl = null;
			try {   
			    decodedUrl = URLDecoder.decode(url, "utf-8");
			} catch (Exception e) { 
			}
			if (decodedUrl != null && (decodedUrl.startsWith(kCOMPLETE_PREFIX) || decodedUrl.startsWith(kCOMPLETE_PREFIX_LOWVERSION))) {
				finishWithCode(decodedUrl);
			}
			else {
				view.loadUrl(url);
				// preUrl holds the last URL this client loaded, for the "pre url" log lines.
				preUrl = url;
			}
			
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			hideProgress();
			refreshBackButton();
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	
	
	/*
	 * Close Activity
	 */
	@Override
	public void finish() {
		// Every close path passes through here, including the close buttons and the login result.
		// A checkbox is read only when its option is enabled, because setupView hides it
		// otherwise.
		if (mUseDoNotOpenAgain) {
			boolean checked = mDontOpenNever.isChecked();
			if (checked) {
				MocaaDoNotOpenNeverList donList = MocaaDoNotOpenNeverList.getInstance(this);
				donList.addURL(mContentUrl);
			}
		}
		
		if (mUseDoNotOpenToday) {
			boolean checked = mDontOpenToday.isChecked();
			if (checked) {
				MocaaDoNotOpenTodayList donList = MocaaDoNotOpenTodayList.getInstance(this);
				donList.addURL(mContentUrl);
			}
		}
		
		super.finish();
	}

	
	/*
	 * set variables and initial values
	 */
	private void initData() {
		
		// The launching intent must carry extras; any key that is absent reads as 0, false or
		// null.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		mActivityType   	 = extras.getInt(kKEY_ACTIVITY_TYPE);
		mContentUrl		     = extras.getString(kKEY_URL);
		mUseTopFrame    	 = extras.getBoolean(kKEY_USE_TOP_FRAME);
		mUseBottomFrame 	 = extras.getBoolean(kKEY_USE_BOTTOM_FRAME);
		mUseDoNotOpenAgain 	 = extras.getBoolean(kKEY_USE_DO_NOT_OPEN_AGAIN);
		mUseDoNotOpenToday 	 = extras.getBoolean(kKEY_USE_DO_NOT_OPEN_TODAY);
		mUseScrollTop 		 = extras.getBoolean(kKEY_USE_USE_SCROLL_TOP);
		mAuthHeader 		 = extras.getBoolean(kKEY_AUTH_HEADER);

        mIsBanner = extras.getBoolean(kIS_BANNER);
        // Without kIS_BANNER, the banner id and code stay 0 and null.
        if (mIsBanner) {
            mBannerId = extras.getInt(kBANNER_ID);
            mBannerCode = extras.getString(kBANNER_CODE);
        }
	}
	
	private void setupView() {
        mProgressBar = (ProgressBar) findViewById(R.id.proWebLoading);
        mProgressBar.setVisibility(View.GONE);
        
        /*
         * Close Buttons
         */
        mBtnCloseWindow = (Button) findViewById(R.id.btnCloseWindow);
        mBtnCloseWindow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                // A close always reports RESULT_CANCELED; in banner mode the result intent also
                // carries the banner id and code back to the caller.
                if (!mIsBanner) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(kBANNER_ID, mBannerId);
                    intent.putExtra(kBANNER_CODE, mBannerCode);

                    setResult(Activity.RESULT_CANCELED, intent);
                }
				
				finish();
			}
		});
		
		// The bottom close button produces the same result as the top one.
		Button btnCloseBottom = (Button) findViewById(R.id.btnCloseWindowBottom);
		btnCloseBottom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

                if (!mIsBanner) {
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(kBANNER_ID, mBannerId);
                    intent.putExtra(kBANNER_CODE, mBannerCode);

                    setResult(Activity.RESULT_CANCELED, intent);
                }

				finish();
			}
		});
		
		// Scroll Top
		Button btnMoveTop = (Button) findViewById(R.id.btnScrollTop);
		btnMoveTop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moveTopScroll();
			}
		});
		
		
		// Back Button
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes back only when there is history, so a tap on the first page does nothing.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		
		mDontOpenToday = (CheckBox) findViewById(R.id.chkDontOpenToday);
		mDontOpenNever = (CheckBox) findViewById(R.id.chkDontOpenNaver);
		
		TextView txtToday = (TextView) findViewById(R.id.txtDontOpenToday);
		TextView txtEver = (TextView) findViewById(R.id.txtDontOpenNaver);
		
		mWebView = (WebView) findViewById(R.id.webContentView);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setWebViewClient(createWebViewClient());
		
		// Login and coupon pages get no chrome client, so they have none of the new-window
		// handling.
		if (mActivityType == kACTIVITY_TYPE_VIEW)
			mWebView.setWebChromeClient(new InAppWebChromeClient());
		
		WebSettings ws = mWebView.getSettings();
		ws.setUseWideViewPort(true); 
		ws.setLoadWithOverviewMode(true);
		// With multiple windows supported, page requests to open a window go to
		// InAppWebChromeClient.onCreateWindow instead of replacing the current page.
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSupportMultipleWindows(true); 
		ws.setJavaScriptEnabled(true);
		
		
		View layoutTop = findViewById(R.id.layoutTop);
		View layoutBottom = findViewById(R.id.layoutBottom);

        // Example: with both frames shown, the margins are 44 dp at the top and 44 dp at the
        // bottom; with the top frame hidden, the top margin is 0.
        float topMargin = kMARGIN_TOP_DP;
        float bottomMargin = kMARGIN_BOTTOM_DP;

        if (!mUseTopFrame) {
            layoutTop.setVisibility(View.GONE);
            topMargin = 0;
        }

        if (!mUseBottomFrame) {
            layoutBottom.setVisibility(View.GONE);
            bottomMargin = 0;
        } else {
            // The scroll-top button is visible only when the bottom frame is off and mUseScrollTop
            // is true; either condition alone hides it.
            btnMoveTop.setVisibility(View.GONE);
        }

        if (!mUseScrollTop) {
            btnMoveTop.setVisibility(View.GONE);
        }

        if (!mUseDoNotOpenAgain) {
			mDontOpenNever.setVisibility(View.GONE);
			txtEver.setVisibility(View.GONE);
		}

        if (!mUseDoNotOpenToday) {
			mDontOpenToday.setVisibility(View.GONE);
			txtToday.setVisibility(View.GONE);
		}

		// set margin
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		layoutParams.setMargins(0, (int) MocaaUtils.dpToPixel(this, topMargin), 0,
                (int) MocaaUtils.dpToPixel(this, bottomMargin));
	}
	
	/**
	 * The null check makes a call made before setupView a no-op.
	 */
	private void showProgress() {
		if (mProgressBar != null) 
            mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		if (mProgressBar != null) 
            mProgressBar.setVisibility(View.GONE);
	}	

	/**
	 * INVISIBLE keeps the button's space in the layout. Nothing happens when the top frame is off.
	 */
	private void refreshBackButton() {
		if (mUseTopFrame) {
			mBtnBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	private void moveTopScroll() {

		// ObjectAnimator exists from API 11, one level above GINGERBREAD_MR1. On those versions
		// scrollX and scrollY animate to 0 together over kDURATION_SCROLL_TOP; older versions jump
		// straight to the top.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ObjectAnimator xTranslate = ObjectAnimator.ofInt(mWebView, "scrollX", 0);
			ObjectAnimator yTranslate = ObjectAnimator.ofInt(mWebView, "scrollY", 0);
			
			AnimatorSet animators = new AnimatorSet();
			animators.setDuration(kDURATION_SCROLL_TOP);
			animators.playTogether(xTranslate, yTranslate);
			animators.start();
		}
		else {
			mWebView.scrollTo(0, 0);
		}
	}

}
