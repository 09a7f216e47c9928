/*
 * Lets callers request UI work (a progress indicator, an alert with one OK button, or a toast) by
 * storing text and a callback in fields and then posting a message code. handleMessage dispatches
 * codes 0 to 3 on the handler's looper, and each action then runs on the activity's UI thread.
 * Fields are read when the message is handled, not when it is sent, so two requests posted before
 * handling both use the later values.
 */
package com.welbelor.mocaa.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class Unity3dHandler extends Handler {
	private Activity _Activity = null;
	/**
	 * At most one progress dialog is tracked: starting again dismisses the current one first, and
	 * stopping with none shown does nothing.
	 */
	public ProgressDialog sDialog;
	private Callback AlertCallBackButton;
	private String AlertMessage = "";
	private String ToastMessage = "";
	/**
	 * Seconds; 0 selects the long toast.
	 */
	private int ToastTime = 0;
	interface Callback {
		void callbackMethod();
	}
	public Unity3dHandler(Activity activity) {
		_Activity = activity;
	}
	public void SetCallbackButton(Callback callBack) {
		AlertCallBackButton = callBack;
	}
	@Override
	public void handleMessage(Message message) {

		switch (message.what) {
		case 0: // Start Loading Indicator
			startWaitingIndicator();
			break;
		case 1: // Stop Loading Indicator
			stopWaitingIndicator();
			break;
		case 2: // Show Alert Dialog
			showAlertDialog();
			break;
		case 3: // Show Toast
			showToast();
			break;
		default:
			break;
		}

	}
	
	public void StartLoadingIndicator() {
		Log.d("Unity3dHandler", "StartLoadingIndicator");
		sendEmptyMessage(0);
	}
	
	public void StopLoadingIndicator() {
		Log.d("Unity3dHandler", "StopLoadingIndicator");
		sendEmptyMessage(1);
	}
	
	/**
	 * Shows the message in an alert whose OK button kills the app process.
	 */
	public void ShotOnlineMQuit(String messageToShown) {
		Log.d("Unity3dHandler", "ShotOnlineMQuit");
		
		AlertMessage = messageToShown;
		
		// Make Callback
		Callback callBack = new Callback() {
			@Override
			public void callbackMethod() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		SetCallbackButton(callBack);
		
		sendEmptyMessage(2);
	}
	
	
	public void ShowAlertDialog(String messageToShown, Callback callBack) {
		Log.d("Unity3dHandler", "ShowAlertDialog");
		
		AlertMessage = messageToShown;
		SetCallbackButton(callBack);
		
		sendEmptyMessage(2);
	}
	
	public void ShowToastMessage(String messageToShown) {
		Log.d("Unity3dHandler", "ShowToastMessage");
		ToastMessage = messageToShown;
		// Zero sends showToast down its else branch, which always uses LENGTH_LONG.
		ToastTime = 0;
		sendEmptyMessage(3);
	}
	
	public void ShowToastMessage(String messageToShown, int time) {
		Log.d("Unity3dHandler", "ShowToastMessage");
		ToastMessage = messageToShown;
		ToastTime = time;
		sendEmptyMessage(3);
	}
	
	public void startWaitingIndicator() {
		
		_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (sDialog != null) {
					sDialog.dismiss();
					sDialog = null;
				}
				sDialog = ProgressDialog.show(_Activity, "", "Please wait...", true);
			}
		});

	}

	public void stopWaitingIndicator() {
		_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (sDialog != null) {
					sDialog.dismiss();
					sDialog = null;
				}
			}
		});
	}

	public void showAlertDialog() {
		
		Log.d("Unity3dHandler", "Showing Alert Dialog: " + AlertMessage);

		_Activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder bld = new AlertDialog.Builder(_Activity);
				bld.setMessage(AlertMessage);
				bld.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The callback is read at click time, so a later ShowAlertDialog or
						// ShotOnlineMQuit before the click replaces what this OK button does.
						AlertCallBackButton.callbackMethod();
					}
				});
				final AlertDialog dialog = bld.create();
				// With both cancel paths off, the OK button is the only way to close the dialog
				// and run the callback.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}

	public void showToast() {

		_Activity.runOnUiThread(new Runnable() {
			public void run() {

				// Toast treats the duration only as LENGTH_SHORT (about 2 s) or LENGTH_LONG (about
				// 3.5 s), so a time longer than the short one shows the long toast.
				if(ToastTime > 0) {
					// Example: time 2 gives 2000, which is not over 2000, so the toast is short;
					// time 3 gives 3000, so it is long.
					int convertedToMilliseconds = ToastTime * 1000;
					Toast.makeText(_Activity, ToastMessage, convertedToMilliseconds > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(_Activity, ToastMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
}
