package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaOAuthUtils;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transparent host that launches the in-app browser and stays open until the launched popup,
 * banners or coupon screen close, then reports to the static listeners.
 */
public class HostActivity extends Activity {
	public static final String kKEY_VIEWTYPE = "kKEY_VIEWTYPE";
	public static final String kKEY_BANNERNAMES = "kKEY_BANNERNAMES";
	public static final String kKEY_BANNERINFOS = "kKEY_BANNERINFOS";

	public static final int kTYPE_POPUP = 1;
	public static final int kTYPE_BANNER = 2;
	public static final int kTYPE_COUPON = 3;
	
	private static final int REQ_VIEWTYPE_ACTIVITY = 9933;
	private static final int REQ_BANNER_ACTIVITY = 9931;
	private static final int REQ_COUPONTYPE_ACTIVITY = 9934;
	
	/**
	 * Static listeners outlive this activity; onDestroy clears them both unless they were set again
	 * after this activity was created, so they must be set again before each launch.
	 */
	private static MocaaListener.PopupListener sPopupListener = null;
	private static MocaaListener.CouponListener sCouponListener = null;
	private static int sListenerCount = 0;
	
	private int mListenerCount = 0;
	private int mViewType = 0;
	private int mBannerCount = 0;
	
	/**
	 * 팝업(일반팝업,배너) <b>윈도우</b> 상태 <b>이벤트</b> 처리를 위한 리스너 등록
	 * @param listener MocaaListener.PopupListener
	 */
	public static void setPopupListener(MocaaListener.PopupListener listener)
	{
		sPopupListener = listener;
		++sListenerCount;
	}
	
	/**
	 * 쿠폰 수신 <b>이벤트</b> 처리를 위한 리스너 등록
	 * @param listener MocaaListener.CouponListener
	 */
	public static void setCouponListener(MocaaListener.CouponListener listener)
	{
		sCouponListener = listener;
		++sListenerCount;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mListenerCount = sListenerCount;
		
        //-- 파라미터 처리
        Intent it = getIntent();
        Bundle bundle = it.getExtras();
        
        // A missing or unknown view type matches no branch, so nothing is shown and this activity
        // stays open.
        mViewType = bundle.getInt(kKEY_VIEWTYPE);
        if (kTYPE_POPUP == mViewType) {
        	showSimplePopup(bundle);
        } else if (kTYPE_BANNER == mViewType) {
        	showBannerPopup(bundle);
        } else if (kTYPE_COUPON == mViewType) {
        	showCouponPopup(bundle);
        }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//-- 대상창이 닫혔기때문에 이 창도 닫아야한다.
		if (REQ_VIEWTYPE_ACTIVITY == requestCode) {
			//-- 일반팝업인경우
			if (kTYPE_POPUP == mViewType) {
				this.finishWithCloseEvent();
			}
		} else if (REQ_BANNER_ACTIVITY == requestCode) {
			//-- 배너팝업인경우는 배너가 모두 닫혔을 때 종료한다.
			--mBannerCount;
			if (data != null) {
				int bannerId = data.getIntExtra("kBANNER_ID", 0);
				// Concatenation turns a missing code into the text "null" rather than a null
				// reference.
				String bannerCode = ""+data.getStringExtra("kBANNER_CODE");

				MocaaSDK.writePlatFormLogByBannerInfo(this, bannerId, bannerCode, "close", null);
			}
			if (mBannerCount <= 0) {
				this.finishWithCloseEvent();
			}
			
		} else if (REQ_COUPONTYPE_ACTIVITY == requestCode) {
			//-- 쿠폰팝업인경우
			if (kTYPE_COUPON == mViewType) {
				this.finishWithCouponInfo(resultCode, data);
			}
		}
		
	}
    
	/**
	 * 팝업, 배너인 경우에 닫기이벤트 요청을 수신한 경우에 이 메소드를 호출한다.
	 */
	private void finishWithCloseEvent() 
	{
		if (sPopupListener != null) {
			sPopupListener.onClosed();
		}
		this.finish();
	}
	
	/**
	 * 쿠폰팝업인경우에 닫기이벤트 요청을 수신한 경우에 이 메소드를 호출한다.
	 */
	private void finishWithCouponInfo(int resultCode, Intent data)
	{
		// The result code and data are not passed on; coupon data reaches the listener only
		// through raiseCouponListener.
		if (sCouponListener != null) {
			sCouponListener.onClosed();
		}
		this.finish();
	}
	
	/**
	 * 쿠폰정보를 처리하여 <b>리스너</b> 로 넘겨준다.
	 * @param resultString String
	 */
	static void raiseCouponListener(String resultString)
	{
		// A parse failure is still delivered to the listener as an error result, so onResult is
		// called for every call while a listener is set.
		if (sCouponListener == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultString);
            MocaaCouponResult result = MocaaCouponResult.resultFromJSONObject(jsonObject);
            sCouponListener.onResult(result);
		} catch (JSONException e) {
        	MocaaCouponResult result = MocaaCouponResult.resultFromException(e);
			sCouponListener.onResult(result);
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		// Clearing here means a later HostActivity sees no listener unless the caller registers
		// again; listeners registered after this activity was created belong to a later one.
		if (mListenerCount == sListenerCount) {
			setPopupListener(null);
			setCouponListener(null);
		}
	}
	
	/**
	 * URL이 '다시 열지 않기'/'오늘 열지 않기' 대상인지 체크한다.
	 * @param urlContent
	 * @return boolean : true - don't open / false - open
	 */
	private boolean checkDoNotOpenOption(String urlContent)
	{
		// True when the URL is on either the "never" or the "today" list; either one suppresses
		// the popup.
		return ((MocaaDoNotOpenNeverList.getInstance(this).containsURL(urlContent) == true) || (MocaaDoNotOpenTodayList.getInstance(this).containsURL(urlContent) == true));
	}
	
	/**
	 * 일반 팝업을 구성한다
	 * @param bundle
	 */
	private void showSimplePopup(Bundle bundle)
	{
		String contentUrl = bundle.getString("kKEY_URL");
		// A suppressed popup still reports onClosed, so callers get a close event whether or not
		// anything was shown.
		if (checkDoNotOpenOption(contentUrl) == true) {
			//-- '다시 열지 않기'/'오늘 열지 않기' 대상인 경우 - 처리할 필요 없음
			if (sPopupListener != null) {
				sPopupListener.onClosed();
			}
			this.finish();
			
		} else {
			boolean useTopFrame = bundle.getBoolean("kKEY_USE_TOP_FRAME");
			boolean useBottomFrame = bundle.getBoolean("kKEY_USE_BOTTOM_FRAME");
			boolean useDoNotOpenAgain = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
			boolean useDoNotOpenToday = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
			boolean useScrollTop = bundle.getBoolean("kKEY_USE_USE_SCROLL_TOP");
	
			Intent it = new Intent(this, InAppBrowserActivity.class);
			it.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
			it.putExtra("kKEY_URL", contentUrl);
			it.putExtra("kKEY_AUTH_HEADER", true);
			it.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
			it.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
			it.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
			it.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
			it.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
			//-- image 이면서 html frame 사용하는 것은 사용안함
			it.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
			
			startActivityForResult(it, REQ_VIEWTYPE_ACTIVITY);
		}
	}
	
	/**
	 * 배너 팝업을 구성한다
	 * @param bundle
	 */
	private void showBannerPopup(Bundle bundle)
	{
		String[] names = bundle.getStringArray(kKEY_BANNERNAMES);
		// The names array must be present; each name is the key of a nested Bundle describing one
		// banner.
		for (String bannerName : names) {
			Bundle b = bundle.getBundle(bannerName);
			MocaaBannerInfo binfo = new MocaaBannerInfo(b);
			String contentUrl = binfo.getContent();
			if (this.checkDoNotOpenOption(contentUrl) == false) {
				boolean useDoNotOpenAgain = binfo.getIsCloseCheckbox();
				//-- 배너타입
				boolean useImageHtmlFrame = binfo.getBannerType().equalsIgnoreCase("BNT001");

				Intent it = new Intent(this, InAppBrowserActivity.class);
				it.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
				it.putExtra("kKEY_URL", contentUrl);
				it.putExtra("kKEY_AUTH_HEADER", true);
				it.putExtra("kKEY_USE_TOP_FRAME", false);
				it.putExtra("kKEY_USE_BOTTOM_FRAME", true);
				it.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
				it.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", true);
				it.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
				it.putExtra("kKEY_USE_IMAGE_HTML_FRAME", useImageHtmlFrame);
				it.putExtra("kIS_BANNER", true);
				it.putExtra("kBANNER_ID", binfo.getBannerId());
				it.putExtra("kBANNER_CODE", binfo.getBannerCode());
				
				// The count is raised before launch so onActivityResult can tell when the last
				// banner has closed.
				++mBannerCount;
				startActivityForResult(it, REQ_BANNER_ACTIVITY);
			}
		}
		
		// When every banner was filtered out, no result will arrive, so the close event is sent
		// and the activity finishes here.
		if (mBannerCount <= 0) {//-- 0이면 그냥 종료
			if (sPopupListener != null) {
				sPopupListener.onClosed();
			}
			this.finish();
		}
	}
	
	/**
	 * 쿠폰 팝업을 구성한다
	 * @param bundle
	 */
	private void showCouponPopup(Bundle bundle)
	{
		String contentUrl = bundle.getString("kKEY_URL");
		// The same nonce goes into the URL and the extras of the launched activity.
		int nonce = bundle.getInt("kKEY_COUPON_NONCE");
		String couponUrl = makeCouponUrl(contentUrl, nonce);

		Intent it = new Intent(this, InAppBrowserActivity.class);
		it.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_COUPON);
		it.putExtra("kKEY_URL", couponUrl);
		it.putExtra("kKEY_AUTH_HEADER", true);
		it.putExtra("kKEY_USE_TOP_FRAME", true);
		it.putExtra("kKEY_USE_BOTTOM_FRAME", false);
		it.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
		it.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
		it.putExtra("kKEY_USE_USE_SCROLL_TOP", true);
		it.putExtra("kKEY_COUPON_NONCE", nonce);
		//-- image 이면서 html frame 사용하는 것은 사용안함
		it.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

		startActivityForResult(it, REQ_COUPONTYPE_ACTIVITY);
	}
	
	/**
	 * 쿠폰(QR코드) 정보요청을 위한 URL 생성한다
     * @param rootURL String(URL)
     * @param nonce int
	 * @return String
	 */
	private static String makeCouponUrl(String rootURL, int nonce)
	{
		//-- 먼저 쿼리파라미터 설정
        Map<String, String> paramArray = new HashMap<>();
        paramArray.put("nonce", Integer.toString(nonce));
        return String.format("%s?%s", rootURL, MocaaOAuthUtils.getQueryParameter(paramArray));
	}
}
