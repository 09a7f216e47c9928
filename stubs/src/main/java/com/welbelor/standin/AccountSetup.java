// Part of the platform server stand-in: the game accounts (/user/*) and the sign-in servers (/OAuth/*, /Account/GetInfo, Naver's profile call).
// Game accounts are made by the first /user/login of a partner identity. The Welbelor sign-in
// servers ([alpha-|dev-]apis.portal.example with account.portal.example, and
// [one-alpha-|dev-]apis.welbelor.com) know only what the setup gave them: oauthClient(id, secret)
// registers the game (and gives the provider block for the start response), signUp(email, password)
// makes an account, signIn(email, password) stands for the user typing those credentials on the
// login page, and tokenLifetime(seconds) is the expires_in of the tokens /OAuth/Token issues.
// rotateRefreshTokens(false) keeps a refresh token valid and leaves it out of refresh answers, as
// RFC 6749 allows; revokeTokens() is the user withdrawing the game's access.
package com.welbelor.standin;

import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One browser session is held for the whole server, so each successful signIn replaces the last
 * and every later Authorize, for any client, answers for that account at once, where a real
 * sign-in server keeps a separate session per browser.
 */
public class AccountSetup {
    private static final String kGUEST = "PTN007";
    private static final String kWELBELOR = "PTN001";
    private static final String kWELBELOR_GLOBAL = "PTN008";
    private static final String kNAVER = "PTN003";
    private static final String kFACEBOOK = "PTN002";
    private static final String kGOOGLE = "PTN004";

    /** An account of the Welbelor sign-in servers. */
    private static class SignInAccount {
        final String accountNo;
        final String email;
        final String password;

        SignInAccount(String accountNo, String email, String password) {
            this.accountNo = accountNo;
            this.email = email;
            this.password = password;
        }
    }

    /** What a code or token was issued for. */
    private static class Grant {
        final SignInAccount account;
        final String clientId;
        final String redirectUri;
        final long expireAt;

        Grant(SignInAccount account, String clientId, String redirectUri, long expireAt) {
            this.account = account;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expireAt = expireAt;
        }
    }

    /** A game account and the partner identity it is linked to. */
    public static class GameAccount {
        public final int gameAccountNo;
        public final String pinId;
        public volatile String partnerCode;
        public volatile String partnerUserId;
        public volatile String email;

        GameAccount(int gameAccountNo, String pinId) {
            this.gameAccountNo = gameAccountNo;
            this.pinId = pinId;
        }
    }

    private final Map<String, String> mClients = new ConcurrentHashMap<>();
    private final Map<String, SignInAccount> mSignInAccounts = new ConcurrentHashMap<>();
    private final Map<String, Grant> mCodes = new ConcurrentHashMap<>();
    private final Map<String, Grant> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> mRefreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger mLastSignInAccountNo = new AtomicInteger(10000);
    private volatile SignInAccount mBrowserSession;
    private volatile long mTokenLifetimeSeconds = 3600;
    private volatile boolean mRotateRefreshTokens = true;

    private final Map<String, GameAccount> mGameAccountsByIdentity = new ConcurrentHashMap<>();
    private final Map<Integer, GameAccount> mGameAccounts = new ConcurrentHashMap<>();
    private final AtomicInteger mLastGameAccountNo = new AtomicInteger();

    /** Registers the game with the sign-in servers; answers the start response's provider block. */
    public JSONObject oauthClient(String clientId, String clientSecret) throws Exception {
        mClients.put(clientId, clientSecret);
        return new JSONObject()
                .put("client_id", clientId)
                .put("client_secret", clientSecret)
                .put("client_callback_url", "");
    }

    /** Creates an account on the sign-in servers, as a user signing up would; answers its account_no. */
    public String signUp(String email, String password) {
        SignInAccount account = new SignInAccount(
                Integer.toString(mLastSignInAccountNo.incrementAndGet()), email, password);
        mSignInAccounts.put(email, account);
        return account.accountNo;
    }

    /** The user types credentials on the login page; Authorize then answers for that account. */
    public boolean signIn(String email, String password) {
        SignInAccount account = mSignInAccounts.get(email);
        if (account == null || !account.password.equals(password)) {
            return false;
        }
        mBrowserSession = account;
        return true;
    }

    public AccountSetup tokenLifetime(long seconds) {
        mTokenLifetimeSeconds = seconds;
        return this;
    }

    public AccountSetup rotateRefreshTokens(boolean rotate) {
        mRotateRefreshTokens = rotate;
        return this;
    }

    /** The user withdraws the game's access: every token issued so far is refused. */
    public void revokeTokens() {
        mAccessTokens.clear();
        mRefreshTokens.clear();
    }

    /** The game account linked to a partner identity, or null. */
    public GameAccount gameAccount(String partnerCode, String partnerUserId) {
        return mGameAccountsByIdentity.get(identity(partnerCode, partnerUserId));
    }

    void register(StandInServer server) {
        server.mapiRoute("/user/login", this::login);
        server.mapiRoute("/user/me", call -> {
            GameAccount account = mGameAccounts.get(call.body.optInt("game_account_no"));
            return account == null ? ContentSetup.refused("unknown game account") : describe(account);
        });
        server.mapiRoute("/user/logout", this::knownAccount);
        server.mapiRoute("/user/disconnect", this::knownAccount);
        server.mapiRoute("/user/change-partner", this::changePartner);

        server.route("/OAuth/Authorize", this::authorize);
        server.route("/OAuth/Token", this::token);
        server.route("/Account/GetInfo", call -> {
            Grant grant = live(mAccessTokens, call.bearer());
            if (grant == null) {
                return StandInServer.Reply.status(401);
            }
            return StandInServer.Reply.json(new JSONObject()
                    .put("account_no", grant.account.accountNo)
                    .put("email", grant.account.email));
        });
        server.route("/nidlogin/nid/getUserProfile.xml", this::naverProfile);
    }

    private JSONObject login(StandInServer.Call call) throws Exception {
        JSONObject body = call.body;
        String partnerCode = body.optString("partner_code");
        String partnerUserId = body.optString("partner_user_id");
        JSONObject params = body.optJSONObject("params");
        String email = params == null ? "" : params.optString("email");
        if (!verifies(partnerCode, partnerUserId, body.optString("partner_user_token"), email)) {
            return ContentSetup.refused("partner sign-in not verified");
        }
        GameAccount account;
        synchronized (this) {
            account = gameAccount(partnerCode, partnerUserId);
            if (account == null) {
                account = new GameAccount(mLastGameAccountNo.incrementAndGet(), UUID.randomUUID().toString());
                link(account, partnerCode, partnerUserId);
                mGameAccounts.put(account.gameAccountNo, account);
            }
        }
        account.email = email;
        return describe(account);
    }

    private JSONObject knownAccount(StandInServer.Call call) throws Exception {
        return mGameAccounts.containsKey(call.body.optInt("game_account_no"))
                ? ContentSetup.ok() : ContentSetup.refused("unknown game account");
    }

    private synchronized JSONObject changePartner(StandInServer.Call call) throws Exception {
        JSONObject body = call.body;
        GameAccount account = gameAccount(body.optString("partner_code"), body.optString("partner_user_id"));
        if (account == null) {
            return ContentSetup.refused("unknown partner account");
        }
        String newCode = body.optString("new_partner_code");
        String newUserId = body.optString("new_partner_user_id");
        JSONObject params = body.optJSONObject("params");
        String email = params == null ? "" : params.optString("email");
        if (!verifies(newCode, newUserId, body.optString("new_partner_user_token"), email)) {
            return ContentSetup.refused("new partner sign-in not verified");
        }
        if (gameAccount(newCode, newUserId) != null) {
            return ContentSetup.refused("new partner account already linked");
        }
        mGameAccountsByIdentity.remove(identity(account.partnerCode, account.partnerUserId));
        link(account, newCode, newUserId);
        account.email = email;
        return describe(account);
    }

    private void link(GameAccount account, String partnerCode, String partnerUserId) {
        account.partnerCode = partnerCode;
        account.partnerUserId = partnerUserId;
        mGameAccountsByIdentity.put(identity(partnerCode, partnerUserId), account);
    }

    private static String identity(String partnerCode, String partnerUserId) {
        return partnerCode + " " + partnerUserId;
    }

    private static JSONObject describe(GameAccount account) throws Exception {
        return ContentSetup.ok()
                .put("game_account_no", account.gameAccountNo)
                .put("pin_id", account.pinId)
                .put("partner_code", account.partnerCode)
                .put("partner_user_id", account.partnerUserId)
                .put("email", account.email == null ? "" : account.email);
    }

    /** Checks the partner token against the partner's own records where the partner has any. */
    private boolean verifies(String partnerCode, String userId, String token, String email) {
        if (userId.isEmpty() || token.isEmpty()) {
            return false;
        }
        switch (partnerCode) {
            case kGUEST:
                return userId.equals(token);
            case kWELBELOR:
            case kWELBELOR_GLOBAL:
                Grant grant = live(mAccessTokens, token);
                return grant != null && grant.account.accountNo.equals(userId);
            case kNAVER:
                String[] naver = OAuthLogin.accountForToken(token);
                return naver != null && naver[0].equals(userId);
            case kGOOGLE:
                if (!token.startsWith("gtoken-")) {
                    return false;
                }
                String named = new String(Base64.getUrlDecoder().decode(token.substring(7)), StandardCharsets.UTF_8);
                return named.startsWith(email + " ");
            case kFACEBOOK:
                return token.startsWith("fb-" + userId.split(",")[0] + "-");
            default:
                return false;
        }
    }

    private StandInServer.Reply authorize(StandInServer.Call call) throws Exception {
        String clientId = call.param("client_id");
        String redirectUri = call.param("redirect_uri");
        // A wrong response_type answers 400 here, where OAuth 2.0 sends unsupported_response_type
        // back to a valid redirect_uri.
        if (clientId == null || !mClients.containsKey(clientId) || redirectUri == null
                || !"code".equals(call.param("response_type"))) {
            return StandInServer.Reply.error(400, "invalid_request");
        }
        SignInAccount account = mBrowserSession;
        // The page is a bare form that nothing reads: authorize never looks at email or password,
        // so only signIn sets the session, unlike a login page that accepts the credentials posted
        // to it.
        if (account == null) {
            return new StandInServer.Reply(200, "text/html; charset=utf-8",
                    "<html><body><form method=\"post\">email <input name=\"email\"> password <input name=\"password\" type=\"password\"></form></body></html>");
        }
        String code = UUID.randomUUID().toString();
        // Codes never expire, unlike the short code lifetime OAuth 2.0 recommends, so each stays
        // redeemable until /OAuth/Token exchanges it.
        mCodes.put(code, new Grant(account, clientId, redirectUri, Long.MAX_VALUE));
        String state = call.param("state");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (state == null ? "" : "&state=" + encode(state));
        return StandInServer.Reply.status(302).header("Location", location);
    }

    private StandInServer.Reply token(StandInServer.Call call) throws Exception {
        String clientId = call.param("client_id");
        String secret = clientId == null ? null : mClients.get(clientId);
        if (secret == null || !secret.equals(call.param("client_secret"))) {
            return StandInServer.Reply.error(401, "invalid_client");
        }
        Grant grant;
        String grantType = call.param("grant_type");
        if ("authorization_code".equals(grantType)) {
            String code = call.param("code");
            grant = code == null ? null : mCodes.remove(code);
            if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(call.param("redirect_uri"))) {
                return StandInServer.Reply.error(400, "invalid_grant");
            }
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = call.param("refresh_token");
            grant = refreshToken == null ? null : mRefreshTokens.get(refreshToken);
            if (grant == null || !grant.clientId.equals(clientId)) {
                return StandInServer.Reply.error(400, "invalid_grant");
            }
            if (mRotateRefreshTokens) {
                mRefreshTokens.remove(refreshToken);
            }
        } else {
            return StandInServer.Reply.error(400, "unsupported_grant_type");
        }
        long lifetime = mTokenLifetimeSeconds;
        Grant issued = new Grant(grant.account, clientId, grant.redirectUri, System.currentTimeMillis() + lifetime * 1000);
        String accessToken = UUID.randomUUID().toString();
        mAccessTokens.put(accessToken, issued);
        JSONObject answer = new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "bearer")
                .put("expires_in", lifetime);
        if (mRotateRefreshTokens || "authorization_code".equals(grantType)) {
            String refreshToken = UUID.randomUUID().toString();
            mRefreshTokens.put(refreshToken, issued);
            answer.put("refresh_token", refreshToken);
        }
        return StandInServer.Reply.json(answer);
    }

    /**
     * Answers only enc_id and email, where Naver's profile also carries fields such as the
     * nickname.
     */
    private StandInServer.Reply naverProfile(StandInServer.Call call) {
        String[] account = OAuthLogin.accountForToken(call.bearer());
        if (account == null) {
            return new StandInServer.Reply(401, "text/xml; charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>024</resultcode>"
                            + "<message>Authentication failed</message></result></data>");
        }
        return new StandInServer.Reply(200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>00</resultcode>"
                        + "<message>success</message></result><response><enc_id>" + xml(account[0])
                        + "</enc_id><email>" + xml(account[1]) + "</email></response></data>");
    }

    private static Grant live(Map<String, Grant> grants, String token) {
        Grant grant = token == null ? null : grants.get(token);
        return grant != null && grant.expireAt > System.currentTimeMillis() ? grant : null;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
