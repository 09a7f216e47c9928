/*
 * Hosts a UnityPlayer as the whole content of an activity and forwards lifecycle, configuration,
 * focus, key and motion events to it. It also exposes public static wrappers that pass game
 * requests on to MocaaSDK and MocaaDevice. Asynchronous SDK calls get a listener that turns the
 * result into a JSONObject, or an empty string for popups, and passes it to
 * ClientSetting.callbackToUnity under a fixed callback name; getters return their value directly.
 * Wrappers that need an activity take it from UnityPlayer.currentActivity, some posting the SDK
 * call with runOnUiThread and others calling from the caller's thread. The static handler field is
 * set in onCreate and used by the permission checks, so onCreate must run before them. Presto is
 * initialized on creation and its scan is stopped on destroy, and Result_Scanning shows a blocking
 * dialog that finishes the activity.
 */
package com.welbelor.mocaa.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bishopsoft.Presto.SDK.Presto;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaDevice;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaPluginUnity extends Activity
{
	private static final String LogTag = "MocaaPluginUnity";

    /**
     * Created in onCreate and the target of every forwarded lifecycle, configuration and input
     * event, so none of those overrides may run before onCreate has assigned it.
     */
    protected UnityPlayer mUnityPlayer;

	/**
	 * Static and null until the first onCreate runs; each later onCreate replaces it.
	 * checkDefaultPermissions and onRequestPermissionsResult dereference it without a null check,
	 * so they depend on onCreate having run first.
	 */
	private static Unity3dHandler handler = null;
	/**
	 * Set at the start of onCreate and read by the dialog builder in Result_Scanning, which runs
	 * later on a posted Runnable.
	 */
	public Context activityContext;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
    	activityContext = this;
    	// Presto is initialized with this activity before the window is configured, and before
    	// super.onCreate.
    	Presto.getInstance().Presto_Init(this);

    	Log.d(LogTag, "onCreate");
        // A window feature has to be requested before any content view is set, so this call comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window uses the RGBX_8888 pixel format, which has no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // The Unity view fills the whole window, and requestFocus then gives it input focus so key
        // events reach it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

		// Built from UnityPlayer.currentActivity rather than from this, and kept in the static
		// field shared with the static permission helpers.
		handler = new Unity3dHandler(UnityPlayer.currentActivity);

		// Android API 23 보다 낮은 버전에서는 Permission을 별도로 체크 하지 않고, 설치 시 Manifest에 선언 하면 됨
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    	{
			// 권한 체크 수행
			if( ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ) // GET_ACCOUNTS 체크 (보호레벨 dangerous)
    		{
				// 권한 체크 결과가 False 인 경우, 출력
    			Log.d(LogTag, "OnCreate.checkSelfPermission : False");
    			// Only GET_ACCOUNTS is checked here, and a denial only passes a notice string to
    			// the handler; no permission request is issued from this method.
    			handler.ShowToastMessage(getResources().getString(R.string.permission_notice_toast));
    		}
    	}
    }
    
    // Resume Unity
    @Override 
    protected void onResume()
    {
    	Log.d(LogTag, "onResume");
        super.onResume();
        // Unity is resumed after the activity's own onResume has run.
        mUnityPlayer.resume();
    }

    // Pause Unity
    @Override protected void onPause() 
    {
    	Log.d(LogTag, "onPause");
        super.onPause();
        // The Unity player is paused after super.onPause, the same order as in onResume.
        mUnityPlayer.pause();
    }

	// Start function for MoCaa
	@Override
	public void onStart()
	{
		Log.d(LogTag, "onStart");
		// MocaaSDK is notified before super.onStart runs.
		MocaaOnStart();
		super.onStart();
	}

	// Stop function for MoCaa
	@Override
	public void onStop()
	{
		Log.d(LogTag, "onStop");
		// MocaaSDK is notified before super.onStop runs.
		MocaaOnStop();
		super.onStop();
	}

	// Shut down MoCaa, Unity and the Presto scan
	@Override protected void onDestroy ()
	{
		Log.d(LogTag, "onDestroy");
    	// Teardown order: MocaaSDK first, then Unity is quit, then the framework's onDestroy, and
    	// finally the Presto scan is stopped.
    	MocaaOnDestroy();
        mUnityPlayer.quit();
        super.onDestroy();

		Presto.getInstance().StopScan();
    }
    
    // onStart of MoCaa
    public static void MocaaOnStart()
    {
    	// These lifecycle bridges are public static and resolve the activity through
    	// UnityPlayer.currentActivity, so they can be called without a reference to this instance.
    	Log.d(LogTag, "MocaaOnStart");

		Activity activity = UnityPlayer.currentActivity;
    	MocaaSDK.onStart(activity);
    }

    // onStop of MoCaa
    public static void MocaaOnStop()
    {
    	Log.d(LogTag, "MocaaOnStop");
    	
    	Activity activity = UnityPlayer.currentActivity;
    	MocaaSDK.onStop(activity);
    }

    // onDestroy of MoCaa
    public static void MocaaOnDestroy()
    {
    	Log.d(LogTag, "MocaaOnDestroy");
    	
    	Activity activity = UnityPlayer.currentActivity;
    	MocaaSDK.onDestroy(activity);
    }

	// 앱 Default Permission 체크
	public static void checkDefaultPermissions()
	{
		// Called from InitializeSDK on whatever thread that method runs on. Below API 23 it only
		// logs the SDK level and returns.
		Log.d(LogTag, "checkDefaultPermissions Call");

		// Android API 23 보다 낮은 버전 일 경우, Manifest에 기술한 Permission을 별도로 체크 하지 않음
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
		{
			Log.d(LogTag, "checkDefaultPermissions SDK Version : " + Build.VERSION.SDK_INT);
		}
		else
		{
			// Permission 체크
			Activity activity = UnityPlayer.currentActivity;
			// All nine checks must return PERMISSION_GRANTED to pass. The && chain stops at the
			// first permission that is not granted, so a single denial, for example CAMERA, sends
			// control to the failure branch.
			if( ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				// 꼭 필요한 권한들이 'ALLOWED' 상태면 완료 처리
				Log.d(LogTag, "checkDefaultPermissions checkSelfPermission : True");
			}
			else
			{
				Log.d(LogTag, "checkDefaultPermissions checkSelfPermission : False");

				// On failure the toast text goes to the handler first, then the popup text goes to
				// ShotOnlineMQuit. Both strings come from the activity's resources.
				handler.ShowToastMessage(activity.getResources().getString(R.string.permission_fail_notice_toast));
				handler.ShotOnlineMQuit(activity.getResources().getString(R.string.permission_fail_notice_popup));
			}
		}
	}

	// Permission Request Result 결과 수신 처리
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.d(LogTag, "onRequestPermissionsResult Call");
		Log.d(LogTag, "onRequestPermissionsResult RequestCode : " + requestCode);
		// The two null and length guards only limit the logging below. The request-code branch
		// further down reads grantResults.length on its own.
		if( permissions != null )
		{
			if( permissions.length > 0 )
			{
				Log.d(LogTag, "onRequestPermissionsResult Permissions : " + permissions.toString());
			}
		}

		if( grantResults != null )
		{
			if( grantResults.length > 0 )
			{
				Log.d(LogTag, "onRequestPermissionsResult GrantResults : " + grantResults.toString());
			}
		}		

		// Request Code가 3300인 경우, 권한 요청 결과 확인
		if( requestCode == ClientSetting.REQUEST_PERMISSION_GET_ACCOUNT )
		{
			// Permission Request 결과를 수신한 경우, 결과 처리
			if( grantResults.length > 0 )
			{
				Log.d(LogTag, "Permission Request Length : " + grantResults.length);

				// One granted entry is enough. For grantResults {-1, 0}, i = 0 leaves the flag
				// false and i = 1 sets it true, so no failure notice is shown. The loop keeps
				// going after a match only to log every entry.
				boolean anyGranted = false;
				// 체크하는 권한별로 확인하여 1개 이상 ALLOWED 상태인지 확인
				for( int i = 0; i < grantResults.length; i++ )
				{
					Log.d(LogTag, "Permission GrantResult [" + i + "] : " + grantResults[i]);
					if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
					{
						anyGranted = true;
						Log.d(LogTag, "Permission Request Complete");
					}
				}

				// Permission Request의 결과가 한개도 True가 아닌 경우, 안내 Toast메시지 출력 후 종료
				if( !anyGranted )
				{
					Log.d(LogTag, "Permission Request Fail");
					// Same failure sequence as in checkDefaultPermissions, but the strings come
					// from this activity's resources.
					handler.ShowToastMessage(getResources().getString(R.string.permission_fail_notice_toast));
					handler.ShotOnlineMQuit(getResources().getString(R.string.permission_fail_notice_popup)); // Permission 체크 결과가 실패이면 강제 종료
				}
			}
			else
			{
				// Permission Request 결과가 비어 있는 경우, 안내 Toast메시지 출력 후 종료
				Log.d(LogTag, "Permission Request Fail : Length Zero");
				// An empty result array is treated the same as a full denial.
				handler.ShowToastMessage(getResources().getString(R.string.permission_fail_notice_toast));
				handler.ShotOnlineMQuit(getResources().getString(R.string.permission_fail_notice_popup)); // Permission 체크 결과가 실패이면 강제 종료
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Turns the JSON configuration text from the caller into the Bundle that MocaaSDK.initialize
	 * expects, using MocaaJSONUtils.
	 */
	static Bundle ClientConfig(String json)
	{
		return MocaaJSONUtils.convertBundleWithJsontext(json);
	}

	// Mocaa Initialize
	public static void InitializeSDK(final String configJson)
	{
		// The permission check runs first and synchronously on the caller's thread. Only after it
		// returns is initialization posted to the UI thread.
		Log.d(LogTag, "InitializeSDK Call");
		// 권한 체크
		checkDefaultPermissions();

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The listener folds the result, the isOpen flag and the message into one JSON
				// object and sends it as ReceivedCallBackInitialize.
				MocaaSDK.initialize(activity, ClientConfig(configJson), new MocaaListener.InitializeListener()
				{
					@Override
					public void onResult(MocaaResult result, boolean isOpen, String message)
					{
						JSONObject res = createInitializeResult(result, isOpen, message);
						ClientSetting.callbackToUnity("ReceivedCallBackInitialize", res);
					}
				});
			};
		});
	}
	/**
	 * Starts from result.toJSON() and adds is_open and message. A null message is stored as "" so
	 * the key is always present. If a put throws JSONException, null is returned, and that null is
	 * what the initialize callback forwards.
	 */
	static JSONObject createInitializeResult(final MocaaResult result, final boolean isOpen, final String message)
	{
		Log.d(LogTag, "createInitializeResult Call");
		
		try
		{
			JSONObject res = result.toJSON();
			res.put("is_open", isOpen);
			res.put("message", message == null ? "" : message);
			
			return res;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	};

	// Login
	public static void login(String loginPartnerName)
	{
		// The provider name is parsed into a LoginProviderType on the calling thread, before the
		// login is posted to the UI thread.
		Log.d(LogTag, "login Call [loginPartnerName] : " + loginPartnerName);

		final LoginProviderType authType = LoginProviderType.parse(loginPartnerName);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.login(activity, authType, new MocaaListener.LoginApiListener()
				{
					@Override
					public void onResult(MocaaApiResult result, String thirdPartyUserId, String thirdPartyEmail)
					{
						JSONObject res = createLoginReturn(result, thirdPartyUserId, thirdPartyEmail);
						ClientSetting.callbackToUnity("ReceivedCallBackLogin", res);
					}
				});
			};
		});
	}

	/**
	 * Same flow and payload shape as login, built with createLoginReturn, but with no provider
	 * argument, and the result is reported as ReceivedCallBackPersistLogin.
	 */
	public static void persistLogin()
	{
		Log.d(LogTag, "PersistLogin Call");
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.persistLogin(activity, new MocaaListener.LoginApiListener()
				{
					@Override
					public void onResult(MocaaApiResult result, String thirdPartyUserId, String thirdPartyEmail)
					{
						Log.d(LogTag, "PersistLogin Complete [result] : " + result.toResultDescription() + ", [thirdPartyUserId] : " + thirdPartyUserId + ", [thirdPartyEmail] : " + thirdPartyEmail);
						JSONObject res = createLoginReturn(result, thirdPartyUserId, thirdPartyEmail);
						ClientSetting.callbackToUnity("ReceivedCallBackPersistLogin", res);
					}
				});
			};
		});
	}

	/**
	 * Shared by login, persistLogin and changePartner. Under org.json, putting a null value
	 * removes the key, so a null thirdPartyEmail leaves thirdPartyEmail out of the payload instead
	 * of writing null. A JSONException returns null.
	 */
	static JSONObject createLoginReturn(final MocaaApiResult result, final String thirdPartyUserId, final String thirdPartyEmail)
	{
		Log.d(LogTag, "createLoginReturn Call");

		JSONObject json = null;
		try
		{
			json = result.toJSON();
			json.put("thirdPartyUserId", thirdPartyUserId);
			json.put("thirdPartyEmail", thirdPartyEmail);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

	/**
	 * Unlike login, this wrapper and the device, tag, account and logout wrappers after it call
	 * MocaaSDK directly on the caller's thread without runOnUiThread. Each forwards
	 * result.toJSON() as its callback payload.
	 */
	public static void registDevice()
	{
		Log.d(LogTag, "registDevice Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.registDevice(activity, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackRegistDevice", result.toJSON());
			}
		});
	}

	public static void deleteDevice()
	{
		Log.d(LogTag, "deleteDevice Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.deleteDevice(activity, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackDeleteDevice", result.toJSON());
			}
		});
	}

	public static void registTag(String tag)
	{
		Log.d(LogTag, "registTag Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.registTag(activity, tag, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackRegistTag", result.toJSON());
			}
		});
	}

	public static void deleteTag(String tag)
	{
		Log.d(LogTag, "deleteTag Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.deleteTag(activity, tag, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackDeleteTag", result.toJSON());
			}
		});
	}

	public static void getAccountInfo(int gameAccountNo)
	{
		Log.d(LogTag, "getAccountInfo Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.getAccountInfo(activity, gameAccountNo, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackGetAccountInfo", result.toJSON());
			}
		});
	}

	// 하드 로그 아웃
	public static void logout(int gameAccountNo)
	{
		// Hard logout goes through MocaaSDK.logout and is reported as ReceivedCallBackLogout.
		// Compare with disconnect below.
		Log.d(LogTag, "logout Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.logout(activity, gameAccountNo, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackLogout", result.toJSON());
			}
		});
	}

	// Soft Logout
	public static void disconnect(int gameAccountNo)
	{
		Log.d(LogTag, "disconnect Call");

		Activity activity = UnityPlayer.currentActivity;
		// The SDK method is spelled dissconnect, and the wrapper calls it by that exact name.
		MocaaSDK.dissconnect(activity, gameAccountNo, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackDisconnect", result.toJSON());
			}
		});
	}

	public static void changePartner(String loginPartnerName)
	{
		Log.d(LogTag, "changePartner Call [loginPartnerName] : " + loginPartnerName);

		// Parsed on the calling thread like login. The result uses the same login payload shape,
		// reported as ReceivedCallBackChangePartner.
		final LoginProviderType authType = LoginProviderType.parse(loginPartnerName);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.changePartner(activity, authType, new MocaaListener.LoginApiListener()
				{
					@Override
					public void onResult(MocaaApiResult result, String thirdPartyUserId, String thirdPartyEmail)
					{
						JSONObject res = createLoginReturn(result, thirdPartyUserId, thirdPartyEmail);
						ClientSetting.callbackToUnity("ReceivedCallBackChangePartner", res);
					}
				});
			};
		});
	}

	public static void setBillingStore(String storeType)
	{
		Log.d(LogTag, "setBillingStore Call [storeType] : " + storeType);

		Activity activity = UnityPlayer.currentActivity;
		// This listener receives a MocaaResult rather than a MocaaApiResult. Its JSON is forwarded
		// as is.
		MocaaSDK.setBillingStore(activity, storeType, new MocaaListener.SetBillingStoreListener()
		{
			@Override
			public void onResult(MocaaResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackSetBillingStore", result.toJSON());
			}
		});
	}

	public static void getBillingProducts()
	{
		Log.d(LogTag, "getBillingProducts Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.getBillingProducts(activity, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				String resultDescription = result.toResultDescription();
				Log.d(LogTag, "getBillingProducts onResult : " + resultDescription);
				// The callback name is singular (ReceivedCallBackGetBillingProduct) even though
				// the method is plural.
				ClientSetting.callbackToUnity("ReceivedCallBackGetBillingProduct", result.toJSON());
			}
		});
	}

	public static void purchaseProduct(final String productId, final String transactionId, final String developerPayload)
	{
		Log.d(LogTag, "purchaseProduct Call [productId] : " + productId + ", [transactionId] : " + transactionId + ", [developerPayload] : " + developerPayload);

		// The purchase is posted to the UI thread. The three string arguments are final so the
		// Runnable can capture them.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.purchaseProduct(activity, productId, transactionId, developerPayload, new MocaaListener.PurchaseListener()
				{
					@Override
					public void onResult(MocaaBillingResult result)
					{
						Log.d(LogTag, "purchaseProduct onResult : " + result.toResultDescription());
						ClientSetting.callbackToUnity("ReceivedCallBackPurchaseProduct", result.toJSON());
					}
				});
			};
		});

	}

	public static void consumeProduct(final String jsonText)
	{
		Log.d(LogTag, "consumeProduct Call [jsonText] : " + jsonText);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The JSON text is parsed into a MocaaBillingResult inside the UI-thread Runnable,
				// so parsing happens on the UI thread just before the consume call.
				final MocaaBillingResult billingResult = MocaaBillingResult.parseJsonForSuccessResult(jsonText);
				MocaaSDK.consumedProduct(activity, billingResult, new MocaaListener.PurchaseListener()
				{
					@Override
					public void onResult(MocaaBillingResult result)
					{
						ClientSetting.callbackToUnity("ReceivedCallBackConsumeProduct", result.toJSON());
					}
				});
			};
		});
	}

	public static void unconsumedProducts()
	{
		Log.d(LogTag, "unconsumedProducts Call");

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The result and the list of unconsumed purchases are combined into one object by
				// createUnconsumedProductsJson.
				MocaaSDK.unconsumedProducts(activity, new MocaaListener.UnconsumedListener() 
				{
					@Override
					public void onResult(MocaaResult result, List<MocaaBillingResult> unconsumedList)
					{
						Log.d(LogTag, "unconsumedProducts : " + result.toResultDescription());
						
						JSONObject jsonObject = createUnconsumedProductsJson(result, unconsumedList);
						ClientSetting.callbackToUnity("ReceivedCallBackUnconsumedProducts", jsonObject);
					}
				});
			};
		});
	}

	/**
	 * Builds {result_code, error_description, unconsumed_list}. A null or empty list gives an
	 * empty array. Prefixing "" turns a null description into the text "null". If a put throws
	 * JSONException, the object built so far is returned, not null.
	 */
	protected static JSONObject createUnconsumedProductsJson(MocaaResult result, List<MocaaBillingResult> unconsumedList)
	{
		JSONObject jsonObject = null;
		
		try
		{
			if( result != null )
				Log.d(LogTag, "createUnconsumedProductsJson Call [result] : " + result.toResultDescription());
			
			if( unconsumedList != null )
				if( unconsumedList.size() > 0 )
					Log.d(LogTag, "createUnconsumedProductsJson Call [unconsumedList] : " + unconsumedList.toString());

			Log.d(LogTag, "createUnconsumedProductsJson Try");
			jsonObject = new JSONObject();

			jsonObject.put("result_code", result.getResultCode());
			jsonObject.put("error_description", "" + result.getErrorDescription());

			JSONArray jsonArray = new JSONArray();
			// The count is taken once before the loop, so a null list runs the loop zero times and
			// still writes an empty unconsumed_list.
			int unconsumedCount = unconsumedList != null ? unconsumedList.size() : 0;
			for( int i = 0; i < unconsumedCount; i++ )
			{
				MocaaBillingResult billingResult = unconsumedList.get(i);
				JSONObject json = billingResult.toJSON();
				jsonArray.put(json);
			}

			jsonObject.put("unconsumed_list", jsonArray);
		}
		catch( JSONException e )
		{
			Log.d(LogTag, "createUnconsumedProductsJson Try Exception : " + e);
		}

		return jsonObject;
	}

	public static void forceConsumeAllProducts() 
	{
		Log.d(LogTag, "forceConsumeAllProducts Call");
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				// Posted to the UI thread like the other billing calls that run in the Runnable.
				// The listener forwards result.toJSON().
				MocaaSDK.forceConsumeAllProducts(activity,new MocaaListener.ForceConsumeAllProductsListener() {
					@Override
					public void onResult(MocaaResult result) 
					{
						ClientSetting.callbackToUnity("ReceivedCallBackForceConsumeAllProducts", result.toJSON());
					}
				});
			}
		});
	}

	public static void showNotice()
	{
		Log.d(LogTag, "showNotice Call");

		// Popup wrappers report only that the popup closed. The payload is an empty string, not
		// JSON.
		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showNotice(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowNotice", "");
			}
		});
	}

	public static void showEvent()
	{
		Log.d(LogTag, "showEvent Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showEvent(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowEvent", "");
			}
		});
	}

	public static void showEventWithOpenOptions(boolean showAlwaysCheckBox, boolean showTodayCheckBox)
	{
		Log.d(LogTag, "showEventWithOpenOptions Call [showAlwaysCheckBox] : " + showAlwaysCheckBox + ", [showTodayCheckBox] : " + showTodayCheckBox);

		Activity activity = UnityPlayer.currentActivity;
		// Uses the same callback name as showEvent, so the receiver cannot tell which of the two
		// opened the popup.
		MocaaSDK.showEventWithOpenOptions(activity, showAlwaysCheckBox, showTodayCheckBox, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowEvent", "");
			}
		});
	}

	public static void showCS()
	{
		Log.d(LogTag, "showCS Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showCS(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowCS", "");
			}
		});
	}

	public static void showFAQ()
	{
		Log.d(LogTag, "showFAQ Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showFAQ(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowFAQ", "");
			}
		});
	}

	public static void showBanner()
	{
		Log.d(LogTag, "showBanner Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showBanner(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowBanner", "");
			}
		});
	}

	public static void showCoupon(int nonce)
	{
		Log.d(LogTag, "showCoupon Call [nonce] : " + nonce);

		Activity activity = UnityPlayer.currentActivity;
		// Both listener paths send ReceivedCallBackShowCoupon, and the CLOSED_POPUP flag tells
		// them apart. If putting the flag fails, the payload is still sent, only without the flag.
		MocaaSDK.showCoupon(activity, nonce, new MocaaListener.CouponListener()
		{
			@Override
			public void onResult(MocaaCouponResult result)
			{
				Log.d(LogTag, "showCoupon onResult [result] : " + result.toResultDescription());

				JSONObject res = result.toJSON();
				try
				{
					res.put("CLOSED_POPUP", false); // 쿠폰 결과를 받았다는 구분
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				ClientSetting.callbackToUnity("ReceivedCallBackShowCoupon", res);
			}

			@Override
			public void onClosed()
			{
				Log.d(LogTag, "showCoupon onClosed");

				// The close payload holds only the CLOSED_POPUP flag, with no coupon result
				// fields.
				JSONObject json = new JSONObject();
				try
				{
					json.put("CLOSED_POPUP", true); // 팝업이 닫혔다는 구분
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				ClientSetting.callbackToUnity("ReceivedCallBackShowCoupon", json);
			}
		});
	}

	public static void showPostBox()
	{
		Log.d(LogTag, "showPostBox Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.showPostBox(activity, new MocaaListener.PopupListener()
		{
			@Override
			public void onClosed()
			{
				ClientSetting.callbackToUnity("ReceivedCallBackShowPostBox", "");
			}
		});
	}

	public static void writeGameLog(String content, String primaryCode, String secondaryCode)
	{
		Log.d(LogTag, "writeGameLog Call [content] : " + content + ", [primaryCode] : " + primaryCode + ", [secondaryCode] : " + secondaryCode);

		Activity activity = UnityPlayer.currentActivity;
		// Log 함수의 경우 Unity로 콜백하지 않음
		MocaaSDK.writeGameLog(activity, content, primaryCode, secondaryCode, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
			}
		});
	}


	public static void checkMaintenance()
	{
		Log.d(LogTag, "checkMaintenance Call");

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.checkMaintenance(activity, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackCheckMaintenance", result.toJSON());
			}
		});
	}

	public static String getPolicyUrl(String languageCode)
	{
		Log.d(LogTag, "getPolicyUrl Call [languageCode] : " + languageCode);
		
		// Unity에서 사용하는 string으로 반환
		JSONObject result = MocaaSDK.getPolicyUrl(languageCode);
		// Runs synchronously and returns the SDK's JSONObject as text, rather than going through
		// callbackToUnity.
		return result.toString();
	}

	public static void uploadBinary(String uploadFileName, String base64Data)
	{
		Log.d(LogTag, "uploadBinary Call [uploadFileName] : " + uploadFileName + ", [base64Data] : " + base64Data);

		Activity activity = UnityPlayer.currentActivity;
		// Runs on the caller's thread. The base64 string is passed to the SDK unchanged, and the
		// result JSON is sent as ReceivedCallBackUploadBinary.
		MocaaSDK.uploadBinary(activity, uploadFileName, base64Data, new MocaaListener.ApiListener()
		{
			@Override
			public void onResult(MocaaApiResult result)
			{
				ClientSetting.callbackToUnity("ReceivedCallBackUploadBinary", result.toJSON());
			}
		});
	}

	public static String getSDKVersion()
	{
		Log.d(LogTag, "getSDKVersion Call");

		// Returns the MocaaSDK.SDK_VERSION constant. The device getters below forward MocaaDevice
		// values directly, and only the UUID, client IP and app version getters need the current
		// activity.
		return MocaaSDK.SDK_VERSION;
	}

	public static String getOSType()
	{
		Log.d(LogTag, "getOSType Call");

		return MocaaDevice.getOSType();
	}

	public static String getOSVersion()
	{
		Log.d(LogTag, "getOSVersion Call");

		return MocaaDevice.getOSVersion();
	}

	public static String getUUID()
	{
		Log.d(LogTag, "getUUID Call");

		Activity activity = UnityPlayer.currentActivity;
		return MocaaDevice.getUUID(activity);
	}

	public static String getCountryCode()
	{
		Log.d(LogTag, "getCountryCode Call");
		return MocaaDevice.getCountryCode();
	}

	public static String getLanguageCode()
	{
		Log.d(LogTag, "getLanguageCode Call");
		return MocaaDevice.getLanguageCode();
	}

	public static String getTimezone()
	{
		Log.d(LogTag, "getTimezone Call");

		return MocaaDevice.getTimezone();
	}

	public static String getLocalTime()
	{
		Log.d(LogTag, "getLocalTime Call");

		return MocaaDevice.getLocalTime();
	}

	public static String getClientIP()
	{
		Log.d(LogTag, "getClientIP Call");

		Activity activity = UnityPlayer.currentActivity;
		return MocaaDevice.getClientIp(activity);
	}

	public static String getDeviceToken()
	{
		Log.d(LogTag, "getDeviceToken Call");
		return MocaaDevice.getDeviceToken();
	}

	public static String getLastLoginProvider()
	{
		Log.d(LogTag, "getLastLoginProvider Call");

		LoginProviderType loginType = MocaaSDK.getLastLoginProvider();

		// Returns the provider's key name, which has the same string form as the loginPartnerName
		// argument that login and changePartner parse.
		return loginType.getLoginTypeKeyName();
	}

	public static String getModelName()
	{
		Log.d(LogTag, "getModelName Call");
		return MocaaDevice.getModelName();
	}

	public static String getAppVersion()
	{
		Log.d(LogTag, "getAppVersion Call");
		Activity activity = UnityPlayer.currentActivity;
		return MocaaDevice.getAppVersion(activity);
	}

	// ADID 획득
	public static String getADID()
	{
		Log.d(LogTag, "getADID Call");
		return MocaaSDK.getADID();
	}


	public static void setPushWakeUpDurationTime(int wakeUpDurationTime)
	{
		Log.d(LogTag, "setPushWakeUpDurationTime Call [wakeUpDurationTime] : " + wakeUpDurationTime);

		// Only stores the duration in MocaaSDK. Nothing is sent back as a callback.
		MocaaSDK.setPushNotificationWakeUpDurationTime(wakeUpDurationTime);
	}

	public static void SetPushNotification(boolean pushAllow, boolean gamePushAllow, boolean nightPushAllow, boolean customPushAllow)
	{
		Log.d(LogTag, "SetPushNotification Call [pushAllow] : " + pushAllow + ", [gamePushAllow] : " + gamePushAllow + ", [nightPushAllow] : " + nightPushAllow + ", [customPushAllow] : " + customPushAllow);

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.setPushNotification(activity, pushAllow, gamePushAllow, nightPushAllow, customPushAllow, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				Log.d(LogTag, "SetPushNotification : " + result.toResultDescription());
				// The three push-notification callbacks use the prefix ReceiveCallBack, not
				// ReceivedCallBack, and the receiver has to match these exact strings.
				ClientSetting.callbackToUnity("ReceiveCallBackSetPushNotification", result.toJSON());
			}
		});
	}

	public static void UpdatePushNotification(String UserKey)
	{
		Log.d(LogTag, "UpdatePushNotification Call [UserKey] : " + UserKey);

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.updatePushNotification(activity, UserKey, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				Log.d(LogTag, "UpdatePushNotification : " + result.toResultDescription());
				ClientSetting.callbackToUnity("ReceiveCallBackUpdatePushNotification", result.toJSON());
			}
		});
	}

	public static void GetPushNotification(String UserKey)
	{
		Log.d(LogTag, "GetPushNotification Call [UserKey] : " + UserKey);

		Activity activity = UnityPlayer.currentActivity;
		MocaaSDK.getPushNotification(activity, UserKey, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				Log.d(LogTag, "GetPushNotification : " + result.toResultDescription());
				ClientSetting.callbackToUnity("ReceiveCallBackGetPushNotification", result.toJSON());
			}
		});
	}

	public static void connectPlayGameService()
	{
		Log.d(LogTag, "connectPlayGameService Call");
		final Activity activity = UnityPlayer.currentActivity;

		// Connecting and disconnecting the play game service are both posted to the UI thread, and
		// each forwards result.toJSON().
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.connectPlayGameService(activity, new MocaaListener.ApiListener()
				{
					@Override
					public void onResult(MocaaApiResult result)
					{
						ClientSetting.callbackToUnity("ReceivedCallBackConnectPlayGameService", result.toJSON());
					}
				});
			}
		});
	}

	public static void disconnectPlayGameService()
	{
		Log.d(LogTag, "disconnectPlayGameService Call");
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				MocaaSDK.disconnectPlayGameService(activity, new MocaaListener.ApiListener()
				{
					@Override
					public void onResult(MocaaApiResult result)
					{
						ClientSetting.callbackToUnity("ReceivedCallBackDisconnectPlayGameService", result.toJSON());
					}
				});
			}
		});
	}
	
	public static boolean isConnectedPlayGameService()
	{
		Log.d(LogTag, "isConnectedPlayGameService Call");
		return MocaaSDK.isConnectedPlayGameService();
	}
	
	public static int getPlayGameService()
	{
		Log.d(LogTag, "getPlayGameService Call");
		Activity activity = UnityPlayer.currentActivity;
		GetPlayGameServiceType getPlayGameServiceType = MocaaSDK.getPlayGameService(activity);
		// The service type enum is turned into its int value with toValue before it is returned.
		return getPlayGameServiceType.toValue();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.d(LogTag, "onSaveInstanceState Call");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// MocaaSDK gets the new intent after the framework has handled it. The third argument is
		// null.
		MocaaSDK.onNewIntent(this, intent, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			Log.d(LogTag, "onActivityResult. RequestCode : " + requestCode + ", ResultCode : " + resultCode + ", Data : " + data);
			// The framework handler runs before MocaaSDK sees the result. Any exception from
			// either is logged and swallowed, so it never leaves this method.
			super.onActivityResult(requestCode, resultCode, data);

			final Activity activity = UnityPlayer.currentActivity;
			MocaaSDK.onActivityResult(activity, requestCode, resultCode, data);
		}
		catch(Exception e)
		{
			Log.d(LogTag, "onActivityResult. Exception : " + e);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        // The configuration change is forwarded to Unity after the framework has applied it.
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    @Override public boolean dispatchKeyEvent(KeyEvent event)
	{
    	// Only ACTION_MULTIPLE key events are sent straight to Unity. All others go through normal
    	// dispatch, which reaches onKeyDown and onKeyUp below, and those inject into Unity too.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
    		return mUnityPlayer.injectEvent(event);
    	}
    	return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
    	// Whether the key was consumed is decided by Unity's injectEvent result, not by the
    	// framework's default handling.
    	return mUnityPlayer.injectEvent(event);
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
	{
    	// Touch and generic motion events are handled only by Unity, which decides whether they
    	// are consumed.
    	return mUnityPlayer.injectEvent(event);
    }

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
    	return mUnityPlayer.injectEvent(event);
    }

	/////////////////////////////PRESTO API///////////////////////////////
	private Handler resultHandler = new Handler();

	/**
	 * Called from outside the UI thread, so the dialog is posted to resultHandler, which is bound
	 * to the looper of the thread that built this activity. Each dialog shows the message of its
	 * own call.
	 */
	public void Result_Scanning(final String msg)
	{
		resultHandler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alertDlg;
				// The dialog is built on activityContext, which was set in onCreate.
				alertDlg = new AlertDialog.Builder(activityContext);
				alertDlg.setTitle ( "Warning" );
				alertDlg.setMessage( msg );
				// The dialog cannot be cancelled, so the Finish button is the only way to close
				// it.
				alertDlg.setCancelable(false);
				alertDlg.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Finishing the activity leads to onDestroy, which shuts down
								// MocaaSDK and Unity and stops the Presto scan.
								MocaaPluginUnity.this.finish();
							}
						});
				alertDlg.show();
			}
		});
	}
}
