/*
 * Tests each login provider through MocaaPluginUnity.login and the ReceivedCallBackLogin callback,
 * backed by the server's account store. Providers that need a screen start an activity for result
 * from the Unity activity. signInScreen takes that pending intent and answer delivers a result
 * back to the Unity activity. browse runs the in-app browser against the server's authorize page,
 * either following its 302 into the browser's WebView client or closing the window. Facebook's
 * current token and Naver's signed-in account are static, so setUp clears them. It then registers
 * OAuth clients for the global, KR and Naver providers, launches, and initializes with a CBT
 * client in the config.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.nhn.android.naverlogin.OAuthLogin;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.standin.AccountSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        // Both are static; a token or account left by an earlier test would let a login skip its
        // sign-in screen.
        AccessToken.setCurrentAccessToken(null);
        OAuthLogin.setSignInAccount(null, null);
        host = new UnityHost();
        host.server.content
                .providerBlock("welbelor_global_auth", host.server.accounts.oauthClient("global-game", "global-secret"))
                .providerBlock("welbelor_kr_auth", host.server.accounts.oauthClient("kr-game", "kr-secret"))
                .providerBlock("naver_auth", new JSONObject().put("client_id", "naver-game")
                        .put("client_secret", "naver-secret").put("client_name", "Shot Online")
                        .put("client_callback_url", "https://game.example/naver"));
        host.launch();
        // The CBT client comes from the initialize config rather than the server's content, with
        // an empty callback URL.
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR").put("WELBELOR_CBT", new JSONObject()
                .put("WELBELOR_CLIENT_ID", "cbt-game").put("WELBELOR_CLIENT_SECRET", "cbt-secret").put("WELBELOR_CLIENT_CALLBACK_URL", "")));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Fits providers that answer without a screen, such as GUEST, or NAVER with its account set;
     * screen-based providers need signInScreen and answer between the call and the await.
     */
    private static JSONObject login(String provider) throws Exception {
        MocaaPluginUnity.login(provider);
        return UnityHost.awaitJson("ReceivedCallBackLogin");
    }

    /**
     * game_account_no in the Response identifies the server game account that the login resolved
     * to.
     */
    private static int accountNo(JSONObject result) throws Exception {
        return result.getJSONObject("Response").getInt("game_account_no");
    }

    /** The sign-in screen the SDK started for result from the Unity activity. */
    private ShadowActivity.IntentForResult signInScreen() {
        // The screen may be started asynchronously, so poll until an intent is pending, then take
        // it so the next call sees only later screens.
        ShadowActivity unity = shadowOf(host.activity());
        UnityHost.waitUntil(() -> unity.peekNextStartedActivityForResult() != null);
        return unity.getNextStartedActivityForResult();
    }

    /** Android hands the screen's answer back to the Unity activity. */
    private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        // The result is delivered against the intent the SDK started, so the Unity activity can
        // match it to its request.
        shadowOf(host.activity()).receiveResult(screen.intent, resultCode, data);
    }

    /** The login browser; the test opens its page as the user's browser and follows the redirect into its client, or closes it. */
    private void browse(boolean signIn) throws Exception {
        ShadowActivity.IntentForResult screen = signInScreen();
        // Built from the very intent the SDK started, so the browser loads the URL the SDK put
        // into it.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, screen.intent).setup().get();
        if (signIn) {
            WebView web = browser.findViewById(com.welbelor.mocaa.R.id.webContentView);
            // Fetch the loaded page without following redirects: the server must answer with a
            // 302, and its Location is handed to the WebView client as a redirect inside the
            // browser would be.
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        } else {
            browser.findViewById(com.welbelor.mocaa.R.id.btnCloseWindow).performClick();
        }
        // Either path must finish the browser; its result code and intent are then returned to the
        // Unity activity as Android would return them.
        assertTrue(browser.isFinishing());
        answer(screen, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    /**
     * Authorize and token requests go to the API host, and the account lookup goes to the account
     * host. WELBELOR uses two different hosts here; WELBELOR_GLOBAL uses one host for all three.
     */
    private void assertSignInHosts(String apis, String account) {
        assertEquals(apis, host.server.served("/OAuth/Authorize").get(0).host);
        assertEquals(apis, host.server.served("/OAuth/Token").get(0).host);
        assertEquals(account, host.server.served("/Account/GetInfo").get(0).host);
    }

    @Test
    public void guestLoginGetsTheServersAccountAndTheSameOneAgain() throws Exception {
        // GUEST needs no screen; the server keys the guest account by PTN007 and the device UUID,
        // so the second login finds the same account.
        JSONObject first = login("GUEST");
        JSONObject again = login("GUEST");

        assertEquals(1, first.getInt("ResultCode"));
        AccountSetup.GameAccount account = host.server.accounts.gameAccount("PTN007", MocaaPluginUnity.getUUID());
        assertEquals(account.gameAccountNo, accountNo(first));
        assertEquals(account.pinId, first.getJSONObject("Response").getString("pin_id"));
        assertEquals(MocaaPluginUnity.getUUID(), first.getString("thirdPartyUserId"));
        assertEquals(accountNo(first), accountNo(again));
        assertEquals("GUEST", MocaaPluginUnity.getLastLoginProvider());
    }

    @Test
    public void welbelorGlobalSignsInInTheBrowserThenRefreshesAndReusesItsToken() throws Exception {
        String kimNo = host.server.accounts.signUp("kim@example.com", "pw-kim");
        host.server.accounts.signIn("kim@example.com", "pw-kim");
        // A minute's lifetime is within the SDK's expiry margin: the token counts as expired a second later.
        host.server.accounts.tokenLifetime(61);

        // The user is signed in on the server beforehand, so the browser's authorize page
        // redirects at once.
        MocaaPluginUnity.login("WELBELOR_GLOBAL");
        browse(true);
        JSONObject first = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(1, first.getInt("ResultCode"));
        assertEquals(kimNo, first.getString("thirdPartyUserId"));
        assertEquals("kim@example.com", first.getString("thirdPartyEmail"));
        assertEquals("PTN008", host.server.served("/user/login").get(0).body.getString("partner_code"));
        assertSignInHosts("one-alpha-apis.welbelor.com", "one-alpha-apis.welbelor.com");

        // After 1.5 seconds the 61-second token reads as expired, so the next login refreshes
        // instead of opening the browser. With a 3600-second lifetime, the login after that reuses
        // the refreshed token. That makes two token requests (code exchange, then refresh) and
        // three account lookups, one per login.
        UnityHost.pause(1500);
        host.server.accounts.tokenLifetime(3600);
        JSONObject refreshed = login("WELBELOR_GLOBAL");
        JSONObject reused = login("WELBELOR_GLOBAL");

        assertNull(shadowOf(host.activity()).peekNextStartedActivityForResult());
        assertEquals(accountNo(first), accountNo(refreshed));
        assertEquals(accountNo(first), accountNo(reused));
        assertEquals(2, host.server.served("/OAuth/Token").size());
        assertEquals("refresh_token", host.server.served("/OAuth/Token").get(1).param("grant_type"));
        assertEquals(3, host.server.served("/Account/GetInfo").size());
    }

    @Test
    public void welbelorSignsInOnThePortalAndClosingTheBrowserCancels() throws Exception {
        String leeNo = host.server.accounts.signUp("lee@example.com", "pw-lee");

        // The first attempt closes the browser, giving 100202 and no server login; only the
        // second, after signing in on the server, reaches /user/login, so there is one such
        // request.
        MocaaPluginUnity.login("WELBELOR");
        browse(false);
        JSONObject cancelled = UnityHost.awaitJson("ReceivedCallBackLogin");
        host.server.accounts.signIn("lee@example.com", "pw-lee");
        MocaaPluginUnity.login("WELBELOR");
        browse(true);
        JSONObject signedIn = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(100202, cancelled.getInt("ResultCode"));
        assertEquals(1, signedIn.getInt("ResultCode"));
        assertEquals(leeNo, signedIn.getString("thirdPartyUserId"));
        assertEquals("lee@example.com", signedIn.getString("thirdPartyEmail"));
        assertEquals(1, host.server.served("/user/login").size());
        assertSignInHosts("alpha-apis.portal.example", "alpha-account.portal.example");
    }

    @Test
    public void welbelorRefreshesWithTheRefreshTokenItKeptAndSignsInAgainOnceItIsRevoked() throws Exception {
        host.server.accounts.signUp("lee@example.com", "pw-lee");
        host.server.accounts.signIn("lee@example.com", "pw-lee");
        // Refresh answers bring no new refresh token; a minute's lifetime is within the SDK's expiry margin.
        host.server.accounts.tokenLifetime(61).rotateRefreshTokens(false);

        MocaaPluginUnity.login("WELBELOR");
        browse(true);
        JSONObject first = UnityHost.awaitJson("ReceivedCallBackLogin");
        // Each 1.5 second pause expires the 61-second token, so both logins refresh, and without
        // rotation they keep using the first refresh token. After revocation the refresh fails and
        // the browser opens again. Token request 0 is the code exchange, 1 and 2 are refreshes, 3
        // is the refused refresh, and 4 is a new authorization_code exchange.
        UnityHost.pause(1500);
        JSONObject refreshed = login("WELBELOR");
        UnityHost.pause(1500);
        JSONObject refreshedAgain = login("WELBELOR");
        host.server.accounts.revokeTokens();
        MocaaPluginUnity.login("WELBELOR");
        browse(true);
        JSONObject signedInAgain = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(accountNo(first), accountNo(refreshed));
        assertEquals(accountNo(first), accountNo(refreshedAgain));
        assertEquals(accountNo(first), accountNo(signedInAgain));
        assertEquals("authorization_code", host.server.served("/OAuth/Token").get(4).param("grant_type"));
    }

    @Test
    public void welbelorGlobalReportsALookupStillRefusedAfterARefresh() throws Exception {
        host.server.accounts.signUp("kim@example.com", "pw-kim");
        host.server.accounts.signIn("kim@example.com", "pw-kim");
        // Half a minute's lifetime is within the SDK's expiry margin: each token reads as expired at once.
        host.server.accounts.tokenLifetime(30);

        MocaaPluginUnity.login("WELBELOR_GLOBAL");
        browse(true);
        // With a 30-second lifetime, the token from the code exchange is already expired, so the
        // lookup is refused. The SDK refreshes once, gets another token that reads as expired, and
        // reports 100105 after exactly two token requests.
        JSONObject refused = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(100105, refused.getInt("ResultCode"));
        assertEquals(2, host.server.served("/OAuth/Token").size());
    }

    @Test
    public void welbelorLoginsRefuseACodeWhoseStateTheyDidNotIssue() throws Exception {
        // Each browser-based provider must put a state in the authorize URL and reject a returned
        // code whose state it did not issue; each gives 100202 and no provider reaches the token
        // request.
        for (String provider : new String[] {"WELBELOR", "WELBELOR_GLOBAL", "WELBELOR_CBT"}) {
            MocaaPluginUnity.login(provider);
            ShadowActivity.IntentForResult screen = signInScreen();
            assertTrue(screen.intent.getStringExtra("kKEY_URL").contains("state="));
            answer(screen, Activity.RESULT_OK, new Intent().putExtra("code", "their-code").putExtra("state", "their-state"));

            assertEquals(provider, 100202, UnityHost.awaitJson("ReceivedCallBackLogin").getInt("ResultCode"));
        }
        assertTrue(host.server.served("/OAuth/Token").isEmpty());
    }

    @Test
    public void naverSignsInTheAccountTheHostSupplies() throws Exception {
        // Naver's signed-in account is set statically, so login needs no screen; the game account
        // is keyed by PTN003 and the Naver id.
        OAuthLogin.setSignInAccount("naver-enc-7", "park@example.com");

        JSONObject result = login("NAVER");

        assertEquals(1, result.getInt("ResultCode"));
        assertEquals("naver-enc-7", result.getString("thirdPartyUserId"));
        assertEquals("park@example.com", result.getString("thirdPartyEmail"));
        assertEquals(host.server.accounts.gameAccount("PTN003", "naver-enc-7").gameAccountNo, accountNo(result));
    }

    @Test
    public void facebookSignsInTheAccountTheHostSupplies() throws Exception {
        // Facebook's login starts LoginManager's login action; the user id and email extras in the
        // result are what the SDK reports to Unity.
        MocaaPluginUnity.login("FACEBOOK");
        ShadowActivity.IntentForResult screen = signInScreen();
        assertEquals(LoginManager.LOGIN_ACTION, screen.intent.getAction());
        answer(screen, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_USER_ID, "3141").putExtra(CallbackManager.EXTRA_EMAIL, "choi@example.com"));
        JSONObject result = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(1, result.getInt("ResultCode"));
        assertEquals("3141", result.getString("thirdPartyUserId"));
        assertEquals("choi@example.com", result.getString("thirdPartyEmail"));
        assertEquals(host.server.accounts.gameAccount("PTN002", "3141").gameAccountNo, accountNo(result));
    }

    @Test
    public void facebookShowsTheSignInScreenAgainOnceItsTokenHasExpired() throws Exception {
        MocaaPluginUnity.login("FACEBOOK");
        answer(signInScreen(), Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "3141"));
        JSONObject first = UnityHost.awaitJson("ReceivedCallBackLogin");
        // Expiring the current token makes the second login open the sign-in screen again, and the
        // same Facebook id maps to the same game account.
        AccessToken.getCurrentAccessToken().expire();
        MocaaPluginUnity.login("FACEBOOK");
        answer(signInScreen(), Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "3141"));
        JSONObject again = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(1, again.getInt("ResultCode"));
        assertEquals(accountNo(first), accountNo(again));
    }

    @Test
    public void googleSignsInTheAccountTheHostSupplies() throws Exception {
        // The Google screen returns id and email as plain extras; the game account is keyed by
        // PTN004 and that id.
        MocaaPluginUnity.login("GOOGLE");
        answer(signInScreen(), Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-2718").putExtra("email", "jung@example.com"));
        JSONObject result = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(1, result.getInt("ResultCode"));
        assertEquals("g-2718", result.getString("thirdPartyUserId"));
        assertEquals("jung@example.com", result.getString("thirdPartyEmail"));
        assertEquals(host.server.accounts.gameAccount("PTN004", "g-2718").gameAccountNo, accountNo(result));
    }

    @Test
    public void cancelledSignInsGiveErrorsNotLogins() throws Exception {
        // NAVER with no account set, and the two cancelled screens, each give 100202; none reaches
        // /user/login and no provider is remembered.
        JSONObject naver = login("NAVER");
        MocaaPluginUnity.login("FACEBOOK");
        answer(signInScreen(), Activity.RESULT_CANCELED, null);
        JSONObject facebook = UnityHost.awaitJson("ReceivedCallBackLogin");
        MocaaPluginUnity.login("GOOGLE");
        answer(signInScreen(), Activity.RESULT_CANCELED, null);
        JSONObject google = UnityHost.awaitJson("ReceivedCallBackLogin");

        assertEquals(100202, naver.getInt("ResultCode"));
        assertEquals(100202, facebook.getInt("ResultCode"));
        assertEquals(100202, google.getInt("ResultCode"));
        assertTrue(host.server.served("/user/login").isEmpty());
        assertEquals("", MocaaPluginUnity.getLastLoginProvider());
    }

    @Test
    public void persistLoginNeedsAnEarlierLoginThenLogsInWithItsProvider() throws Exception {
        // With no earlier login, persistLogin answers 100204. After a NAVER login it logs in again
        // with NAVER even though the static Naver account was cleared, reaching the same game
        // account.
        MocaaPluginUnity.persistLogin();
        JSONObject none = UnityHost.awaitJson("ReceivedCallBackPersistLogin");
        OAuthLogin.setSignInAccount("naver-enc-9", "han@example.com");
        JSONObject login = login("NAVER");
        OAuthLogin.setSignInAccount(null, null);
        MocaaPluginUnity.persistLogin();
        JSONObject resumed = UnityHost.awaitJson("ReceivedCallBackPersistLogin");

        assertEquals(100204, none.getInt("ResultCode"));
        assertEquals(1, resumed.getInt("ResultCode"));
        assertEquals("naver-enc-9", resumed.getString("thirdPartyUserId"));
        assertEquals(accountNo(login), accountNo(resumed));
        assertEquals("NAVER", MocaaPluginUnity.getLastLoginProvider());
    }

    @Test
    public void accountInfoDisconnectAndLogoutAnswerTheirCallbacks() throws Exception {
        JSONObject login = login("GUEST");
        int no = accountNo(login);

        // Each call takes the game account number from the login. Logout comes after a fresh GUEST
        // login, and it empties the last login provider that was GUEST just before.
        MocaaPluginUnity.getAccountInfo(no);
        JSONObject info = UnityHost.awaitJson("ReceivedCallBackGetAccountInfo");
        MocaaPluginUnity.disconnect(no);
        JSONObject disconnected = UnityHost.awaitJson("ReceivedCallBackDisconnect");
        login("GUEST");
        String providerBeforeLogout = MocaaPluginUnity.getLastLoginProvider();
        MocaaPluginUnity.logout(no);
        JSONObject loggedOut = UnityHost.awaitJson("ReceivedCallBackLogout");

        assertEquals(1, info.getJSONObject("Response").getInt("return_code"));
        assertEquals(login.getJSONObject("Response").getString("pin_id"), info.getJSONObject("Response").getString("pin_id"));
        assertEquals(1, disconnected.getJSONObject("Response").getInt("return_code"));
        assertEquals(1, loggedOut.getJSONObject("Response").getInt("return_code"));
        assertEquals(no, host.server.served("/user/logout").get(0).body.getInt("game_account_no"));
        assertEquals("GUEST", providerBeforeLogout);
        assertEquals("", MocaaPluginUnity.getLastLoginProvider());
    }

    @Test
    public void aClientTokenAnswerTheSessionCannotStoreIsAnErrorNotTheRequestsAnswer() throws Exception {
        int no = accountNo(login("GUEST"));
        // The server stops returning refresh tokens in its client token answers and expires the
        // access tokens, so getAccountInfo needs a new token. That token answer can't be stored,
        // and the callback carries 100105 instead of the account info.
        host.server.clientRefreshTokens(false);
        host.server.expireAccessTokens();

        MocaaPluginUnity.getAccountInfo(no);
        JSONObject info = UnityHost.awaitJson("ReceivedCallBackGetAccountInfo");

        assertEquals(100105, info.getInt("ResultCode"));
    }

    @Test
    public void changePartnerLinksTheGameAccountToFacebook() throws Exception {
        int no = accountNo(login("GUEST"));

        // Changing to the provider in use gives 100201. Changing to FACEBOOK links the guest's
        // game account, so a later FACEBOOK login returns that account and a GUEST login gets a
        // different one.
        MocaaPluginUnity.changePartner("GUEST");
        JSONObject same = UnityHost.awaitJson("ReceivedCallBackChangePartner");
        MocaaPluginUnity.changePartner("FACEBOOK");
        answer(signInScreen(), Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_USER_ID, "1618"));
        JSONObject changed = UnityHost.awaitJson("ReceivedCallBackChangePartner");

        assertEquals(100201, same.getInt("ResultCode"));
        assertEquals(1, changed.getInt("ResultCode"));
        assertEquals("1618", changed.getString("thirdPartyUserId"));
        assertEquals("FACEBOOK", MocaaPluginUnity.getLastLoginProvider());
        assertEquals(no, accountNo(login("FACEBOOK")));
        assertNotEquals(no, accountNo(login("GUEST")));
    }
}
