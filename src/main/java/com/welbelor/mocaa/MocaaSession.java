/*
 * Classifies the OAuth access token kept in MocaaConfig and fetches new tokens from the OAuth
 * endpoint. The token values themselves live in the SDK's config; mTokenStatus is only a cached
 * classification recomputed by updateStatus, which the constructor and isValidAccessToken call.
 * requestNewAccessToken posts client-credential form data and, on a good response, writes the new
 * tokens and expiry back through updateTokenData before notifying the caller. ApiRequestInfo and
 * RequestApiInSessionListener bundle an API request's activity, address, body and listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaSession {
    MocaaSession(Activity activity, MocaaSDKImp sdk) {
        mSDK = sdk;
        updateStatus();
    }

    public enum TokenStatus {
        Empty,
        Valid,
        Expired
    }
    
    /**
     * Can be out of date between updateStatus calls; isValidAccessToken refreshes it before
     * reading.
     */
    TokenStatus mTokenStatus = TokenStatus.Empty;
    private final MocaaSDKImp mSDK;

    private MocaaSDKImp getSDK() {
        return mSDK;
    }
    
    /* Token 상태 업데이트 */
    private void updateStatus() {
        // An empty or null token is Empty whatever its expiry; otherwise MocaaOAuthUtils.isExpired
        // on the stored expireAt picks Expired or Valid.
        MocaaConfig config = getSDK().getConfig();

        String accessToken = config.getAccessToken();
        long expireAt = config.getExpireAt();
        
        if(TextUtils.isEmpty(accessToken)) {
        	mTokenStatus = TokenStatus.Empty;
        } else {
            if(MocaaOAuthUtils.isExpired(expireAt) == true)
            	mTokenStatus = TokenStatus.Expired;
            else
            	mTokenStatus = TokenStatus.Valid;
        }
    }
    
    public boolean isValidAccessToken() {
        // Recomputing first means a token that expired since the last check reports false.
        updateStatus();

        return (mTokenStatus == TokenStatus.Valid);
    }
    
    public String getAccessToken() {
        MocaaConfig config = getSDK().getConfig();
        String accessToken = config.getAccessToken();

        return accessToken;
    }

    /* Token 정보를 갱신 */
    public void updateTokenData(String mocaAccessToken, String mocaRefreshToken, long expiresIn) {
        // expiresIn is a relative lifetime; calcExpireAtTime turns it into the absolute expireAt
        // that updateStatus later compares against.
        MocaaConfig config = getSDK().getConfig();

        config.setAccessToken(mocaAccessToken);
        config.setRefreshToken(mocaRefreshToken);
        long expireAt = MocaaOAuthUtils.calcExpireAtTime(expiresIn);
        config.setExpireAt(expireAt);
    }
    
    /* Token을 새로 발급 받을 때 사용할 바디 데이터 */
    private String getRequestAccessTokenBody() {
        // Client-credentials grant built from the config's client id and secret, then sent as
        // URL-encoded form data.
        MocaaConfig config = getSDK().getConfig();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "client_credentials");
        params.put("client_id", config.getClientId());
        params.put("client_secret", config.getClientSecret());

        String contentText = MocaaHttpUtils.createUrlEncodeFormData(params);
        return contentText;
    }
    
    public void requestNewAccessToken(final MocaaHttpRequest.RequestListener listener) {
        String fullApiAddress = MocaaApiURL.getFullRestApiSSLAddress(MocaaApiURL.ApiType.OAUTH);
        String contentBody = getRequestAccessTokenBody();
        
        try {
            HttpURLConnection connection = MocaaHttpUtils.createConnectionForOAuth(fullApiAddress);
            MocaaHttpRequest request = new MocaaHttpRequest();
            
            request.setIgoreBodyCrypto(true);
            
            request.request(connection, contentBody, new MocaaHttpRequest.RequestListener() {
               @Override
               public void onRequestResult(int responseCode, String receivedText, Exception errorException) {
                   // Tokens are stored only on HTTP 200 with all three fields present. A JSON
                   // error leaves the old tokens in place and reaches the listener as the
                   // exception, with the raw response.
                   if(HttpURLConnection.HTTP_OK == responseCode) {
                       try {
                           JSONObject resultObj = new JSONObject(receivedText);
                           String mocaAccessToken = resultObj.getString("access_token");
                           String mocaRefreshToken = resultObj.getString("refresh_token");
                           long expiresIn = resultObj.getLong("expires_in");
                           
                           /* 서버 통신이 성공한 후 토큰 정보 업데이트 */
                           updateTokenData(mocaAccessToken, mocaRefreshToken, expiresIn);
                       } catch(JSONException e) {
                           listener.onRequestResult(responseCode, receivedText, e);
                           return;
                       }
                   }
                   // Non-200 responses and successful saves both reach the listener with the
                   // original errorException.
                   listener.onRequestResult(responseCode, receivedText, errorException);
               }
           });
        } catch(Exception e) { listener.onRequestResult(0, null, e); }
    }
    
    public void expiredAccessToken() {
        // An empty token makes the next updateStatus yield Empty rather than Expired.
        getSDK().getConfig().setAccessToken("");
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public interface RequestApiInSessionListener extends MocaaHttpRequest.RequestListener {
        public void onRefreshAccessToken(boolean isDone);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing MocaaSession; all fields are
     * final.
     */
    public class ApiRequestInfo {
        public final Activity Activity;
        public final String ApiAddress;
        public final String ContentText;
        public final RequestApiInSessionListener ResultListener; 
        
        public ApiRequestInfo(Activity activity, String apiAddress, String contentText, RequestApiInSessionListener resultListener) {
            Activity = activity;
            ApiAddress = apiAddress;
            ContentText = contentText;
            ResultListener = resultListener;
        }
    };

}
