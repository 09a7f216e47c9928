/*
 * Sends a string body over a caller-prepared HttpURLConnection on an AsyncTask and reports the
 * status code, the response text and any exception to a RequestListener. request() resets the
 * result fields. The background step logs the request, writes the body through getSendDataBuffer,
 * reads every response line and passes the text through getRecivedDataBuffer. onPostExecute then
 * logs the result and calls notifyHandler on the main thread. The fields mResponseCode, mException
 * and mReceivedData carry results from the background step to that callback, so a second request()
 * on the same instance resets and overwrites them.
 */
package com.welbelor.mocaa;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MocaaHttpRequest {
	private final static String TAG = "WZRequest";
	final static boolean sUseBodyCrypto = true;
	
	/**
	 * When true, the body is sent and read as plain UTF-8 text; when false, it goes through
	 * MocaaSecHelper encryption on the way out and decryption on the way in; it starts false and
	 * must be set before request() because the background step reads it.
	 */
	private boolean mIgnoreBodyCrypto = false;
	private String mReceivedData = null;
	private int mResponseCode;
	private Exception mException;
	private RequestListener mRequestListener;
	
	public boolean getIgoreBodyCrypto(){
		return mIgnoreBodyCrypto;
	}
	
	public void setIgoreBodyCrypto(boolean cryptoYn){
		mIgnoreBodyCrypto = cryptoYn;
	}
	
	/**
	 * Logs the URL, the method, each request header and the body; every value in a header's list
	 * is followed by ", ", so values a and b log as "a, b, ".
	 */
	private void logginRequestData(HttpURLConnection con, String sendData){
		URL url = con.getURL();
		final String serverAddr = url.toString();
		
		MocaaLog.logDebug(TAG, "Server Address:"+serverAddr);
		MocaaLog.logDebug(TAG, "HttpMethod:"+con.getRequestMethod());
		
		Map<String,List<String>> properties = con.getRequestProperties();
		
		Set<String> keyMap = properties.keySet();
		for(String key :keyMap){
			List<String> valueList = properties.get(key);
			StringBuilder sbValue = new StringBuilder();
			
			for(String v : valueList){
				sbValue.append(v + ", ");
			}
			
			MocaaLog.logDebug(TAG, "HttpProperty["+key+"] = "+sbValue.toString());
		}
		
		MocaaLog.logDebug(TAG, ">>> Send Data");
		MocaaLog.logDebug(TAG, sendData);
		MocaaLog.logDebug(TAG, "<<< Send Data");
	}
	
	private void loggingResponseData(String responseData){
		MocaaLog.logDebug(TAG, ">>> Received Data");
		if(responseData != null){
			MocaaLog.logDebug(TAG, responseData);
		} else{
			MocaaLog.logDebug(TAG, "<null>");
		}
		
		MocaaLog.logDebug(TAG, "<<< Received Data");
	}
	
	private byte[] getSendDataBuffer(String sendData) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		byte[] contentBuffer = null;
		
		// getRecivedDataBuffer reads the same flag, so the request and the response are either
		// both encrypted or both plain.
		if(getIgoreBodyCrypto()==true){
			MocaaLog.logDebug(TAG, "Ignored Body Encrypt");
			contentBuffer = sendData.getBytes("utf-8");
		}
		else{
			MocaaLog.logDebug(TAG, "Encrypt HttpBody");
			String encryptedData = MocaaSecHelper.MapiEncrypt(sendData);
			contentBuffer = encryptedData.getBytes("utf-8");
		}
		return contentBuffer;
	}
	
	private String getRecivedDataBuffer(String receivedData) throws KeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, GeneralSecurityException, IOException{
		String contentData = null;
		
		if(getIgoreBodyCrypto()==true){
			MocaaLog.logDebug(TAG, "Ignored Body Decrypt");
			contentData = receivedData;
		}
		else{
			MocaaLog.logDebug(TAG, "Decrypt HttpBody");
			contentData = MocaaSecHelper.MapiDecrypt(receivedData);
		}
		
		return contentData;
	}
	
	public static interface RequestListener {
		public void onRequestResult(int responseCode, String responseData, Exception ex);
	}
	
	/**
	 * Returns at once, and the listener is called later on the main thread from onPostExecute; con
	 * must already allow output and carry its method and headers, since this code only writes the
	 * body and reads the reply.
	 */
	public void request(final HttpURLConnection con, final String sendData, RequestListener listener){
		mRequestListener = listener;
		mResponseCode = 0;
		mException = null;
		
		try{
			
			new AsyncTask<Void, Void, String>(){

				@Override
				protected String doInBackground(Void... params) {
					String response = null;
					try{
						logginRequestData(con,sendData);
						
						DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
						byte[] sendBuffer = getSendDataBuffer(sendData);
						
						outputStream.write(sendBuffer);
						outputStream.flush();
						
						// For error statuses HttpURLConnection's getInputStream below throws an
						// IOException, which lands in the catch with this code already recorded.
						mResponseCode = con.getResponseCode();
						
						InputStream inputStream = con.getInputStream();
						
						
						InputStreamReader inputreader = new InputStreamReader(inputStream);
						BufferedReader buffreader = new BufferedReader(inputreader);
						
						StringBuilder sb = new StringBuilder();
						String readText;
						// readLine drops line terminators, so a reply made of the lines "ab" and
						// "cd" becomes "abcd" before decryption.
						while (( readText = buffreader.readLine()) != null){
							sb.append(readText);
						}
						
						response = sb.toString();
						// On any failure here, response stays null or plain, and the catch below
						// disconnects instead of closing the streams.
						response = getRecivedDataBuffer(response);
						
						outputStream.close();
						inputStream.close();
						inputreader.close();
						buffreader.close();
						
					} catch(Exception ex){
						mException = ex;
						
						try{
							// Asks for the status again so the listener still gets the HTTP code
							// after a failed write or read; if this also fails the code keeps its
							// last value, 0 when no response arrived.
							mResponseCode = con.getResponseCode();
						} catch (Exception ex2){}
						con.disconnect();
					}
					return response;
				}

				@Override
				protected void onPostExecute(String result) {
					loggingResponseData(result);
					
					mReceivedData = result;
				
					notifyHandler();
				}
				
			}.execute();
			
		} catch (Exception ex){
			mException = ex;
			
		}
	}
	
	/**
	 * mRequestListener is the listener passed to the latest request() call.
	 */
	private void notifyHandler(){
		mRequestListener.onRequestResult(mResponseCode,mReceivedData,mException);
	}
}
