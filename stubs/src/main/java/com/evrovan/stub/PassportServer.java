/*
 * Stand-in for the passport server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver, bound to 127.0.0.1 only) that answers every endpoint the SDK calls, at the
 * paths the SDK builds from PassportInternalConstant (base URL + path), in the envelope the SDK parses:
 * {"status":"0","statusText":"...","data":{...}}; a non-zero status is an error code from
 * PassportConstant. Accounts, sessions (sgid), SMS codes and captchas are kept in memory only.
 * Signatures (code=MD5(...)) are not verified. Its only dependency is org.json.
 *
 * Start: java com.evrovan.stub.PassportServer PORT [ACCOUNT PASSWORD]... [-client ID SECRET]...
 * Tests: new PassportServer().start(0) gives the bound port; set passport.base.url to
 * "http://127.0.0.1:PORT/".
 */
package com.evrovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportServer {

    private static final String TAG = "PassportServer";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Error codes, as PassportConstant names them.
    static final int ERR_NO_SUCH_ACCOUNT = 20205;            // ERR_CODE_NO_SUCH_ACCOUNT
    static final int ERR_USERNAME_PWD = 20206;               // ERR_CODE_ACCOUNT_USERNAME_PWD_ERROR
    static final int ERR_SMS_CODE = 20216;                   // ERR_CODE_CHECKCODE_WRONG_OR_OVERDUE
    static final int ERR_CAPTCHA = 20221;                    // ERR_CODE_LOGIN_CHECKCODE
    static final int ERR_PHONE_REGISTERED = 20225;           // ERR_CODE_ACCOUNT_PHONE_REGISTERED
    static final int ERR_CAPTCHA_REQUIRED = 20257;           // ERR_CODE_LOGIN_OFTEN
    static final int ERR_PARAM = 10002;                      // ERR_CODE_LOGIN_PARAM
    static final int ERR_CLIENT_ID = 10010;                  // ERR_CODE_LOGIN_CLIENT_ID
    static final int ERR_SIGN = 100017;                      // ERR_CODE_SIGN_ERROR
    static final int ERR_SGID = 100015;                      // ERR_CODE_LOGIN_TOKEN_INVALIDATE

    // Paths, relative to the base URL; they match PassportInternalConstant.
    static final String P_CONFIG = "mapp/config";
    static final String P_LOGIN = "wap/login";
    static final String P_SMS_LOGIN = "wap/smslogin";
    static final String P_CAPTCHA = "captcha";
    static final String P_SEND_SMS = "web/sendsms";
    static final String P_REGIST = "wap/reguser";
    static final String P_FINDPSW = "wap/findpwd";
    static final String P_LOGOUT = "mapp/logout";
    static final String P_GETUSERINFO = "mapp/userinfo/getuserinfo";
    static final String P_VERIFY_SGID = "mapp/verifysgid";
    static final String P_UPDATE_USERINFO = "mapp/userinfo/updateuserinfo";
    static final String P_AFTERAUTH = "connect/sso/afterauth/";
    static final String P_WAP_LOGIN = "connect/login";
    static final String P_WAP_RESULT = "connect/login/result";
    static final String P_UNIONPHONE_AUTH = "unionphone";     // under P_AFTERAUTH
    static final String P_UNIONPHONE_BIND = "mapp/unionphone/bindmobile";
    static final String P_SSO_CHECKAPP = "mapp/sso/checkapp";
    static final String P_SSO_SWAPSGID = "mapp/sso/swapsgid";
    static final String P_REPORT = "mapp/stat/report";
    static final String P_AVATAR = "avatar/";
    static final String P_PLUS = "plus/";
    static final String P_PLUS_UDID = "udid";
    static final String P_PLUS_UPLOAD = "upload";
    static final String P_PLUS_DNS = "dns";

    /** One account, own (password / phone) or made by a provider on first sight. */
    static class Account {
        String passportId;
        String userid;
        String password;
        String mobile;
        String openid = "";
        String accountType;
        JSONObject fields = new JSONObject();
    }

    /** A pending SSO exchange: the token handed out by checkapp, found again by its shared part. */
    static class SsoTicket {
        String clientId;
        String token;
    }

    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private int passportSeq = 1000;

    private final Map<String, Account> accountsByName = new HashMap<String, Account>();
    private final Map<String, Account> accountsByThird = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Map<String, String> clients = new HashMap<String, String>();
    private final Map<String, SsoTicket> ssoTickets = new HashMap<String, SsoTicket>();
    private final List<JSONObject> reports = new ArrayList<JSONObject>();
    private final List<JSONObject> plusRequests = new ArrayList<JSONObject>();
    private String lastCaptchaCode;
    private boolean captchaOnNextLogin;
    private boolean captchaOnNextSms;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PassportServer passportServer = new PassportServer();
        for (int i = 1; i < args.length; i++) {
            if ("-client".equals(args[i]) && i + 2 < args.length) {
                passportServer.addClient(args[i + 1], args[i + 2]);
                i += 2;
            } else if (i + 1 < args.length) {
                passportServer.addAccount(args[i], args[i + 1]);
                i += 1;
            }
        }
        int bound = passportServer.start(port);
        System.out.println(TAG + " listening on http://127.0.0.1:" + bound + "/");
        System.out.flush();
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free port. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(exchange, 500, envelope(-11, "server error: " + e, null));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The base URL the SDK is pointed at (system property passport.base.url). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---------------------------------------------------------------- API for tests

    /** Adds an own account (login name: a phone number, an e-mail or any name). */
    public synchronized void addAccount(String account, String password) {
        Account a = newAccount("sogou", account);
        a.password = password;
        if (isPhone(account)) {
            a.mobile = account;
        }
        accountsByName.put(account, a);
    }

    /** Registers an app's client secret: SSO checkapp/swapsgid encrypt with it. */
    public synchronized void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** The last SMS code "sent" to the phone, or null. */
    public synchronized String getLastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The next password login (or SMS login) answers 20257 until a right captcha comes with it. */
    public synchronized void requireCaptchaOnNextLogin() {
        captchaOnNextLogin = true;
    }

    /** The next SMS code request answers 20257 until a right captcha comes with it. */
    public synchronized void requireCaptchaOnNextSms() {
        captchaOnNextSms = true;
    }

    public synchronized String getLastCaptchaCode() {
        return lastCaptchaCode;
    }

    public synchronized boolean isSgidValid(String sgid) {
        return sgid != null && sessions.containsKey(sgid);
    }

    /** The user fields of the account that owns the login name, or null. */
    public synchronized JSONObject getAccountInfo(String account) {
        Account a = accountsByName.get(account);
        return a == null ? null : userInfo(a, null);
    }

    /** Log reports received at mapp/stat/report: {type, data, client_id}. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(reports);
    }

    /** Statistics requests received under plus/: {path, method, params, body}. */
    public synchronized List<JSONObject> getPlusRequests() {
        return new ArrayList<JSONObject>(plusRequests);
    }

    // ---------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getRawPath();
        if (path == null) {
            path = "/";
        }
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (contentType == null
                || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            parseQuery(new String(body, UTF8), params);
        }
        System.out.println(TAG + " " + ex.getRequestMethod() + " " + path + " " + maskParams(params));

        int plus = path.indexOf("/" + P_PLUS);
        if (plus >= 0) {
            handlePlus(ex, path.substring(plus + P_PLUS.length() + 1), params, body);
            return;
        }
        int afterauth = path.indexOf("/" + P_AFTERAUTH);
        if (afterauth >= 0) {
            handleAfterAuth(ex, path.substring(afterauth + P_AFTERAUTH.length() + 1), params);
            return;
        }
        int avatar = path.indexOf("/" + P_AVATAR);
        if (avatar >= 0) {
            sendBytes(ex, 200, "image/png", png(AVATAR_PIXELS, "8"));
            return;
        }
        if (is(path, P_CONFIG)) {
            handleConfig(ex, path.substring(0, path.length() - P_CONFIG.length()));
        } else if (is(path, P_LOGIN)) {
            handleLogin(ex, params);
        } else if (is(path, P_SMS_LOGIN)) {
            handleSmsLogin(ex, params);
        } else if (is(path, P_CAPTCHA)) {
            handleCaptcha(ex, params);
        } else if (is(path, P_SEND_SMS)) {
            handleSendSms(ex, params);
        } else if (is(path, P_REGIST)) {
            handleRegist(ex, params);
        } else if (is(path, P_FINDPSW) || is(path, P_FINDPSW + "/done")) {
            handleFindPassword(ex, path, params);
        } else if (is(path, P_LOGOUT)) {
            handleLogout(ex, params);
        } else if (is(path, P_GETUSERINFO)) {
            handleGetUserInfo(ex, params);
        } else if (is(path, P_VERIFY_SGID)) {
            handleVerifySgid(ex, params);
        } else if (is(path, P_UPDATE_USERINFO)) {
            handleUpdateUserInfo(ex, params);
        } else if (is(path, P_WAP_RESULT)) {
            sendHtml(ex, 200, page("登录成功", "<p>登录成功</p>"));
        } else if (is(path, P_WAP_LOGIN)) {
            handleWapLogin(ex, path.substring(0, path.length() - P_WAP_LOGIN.length()), params);
        } else if (is(path, P_UNIONPHONE_BIND)) {
            handleUnionPhone(ex, params, true);
        } else if (is(path, P_SSO_CHECKAPP)) {
            handleSsoCheckApp(ex, params);
        } else if (is(path, P_SSO_SWAPSGID)) {
            handleSsoSwapSgid(ex, params);
        } else if (is(path, P_REPORT)) {
            handleReport(ex, params);
        } else {
            sendJson(ex, 404, envelope(404, "no such endpoint: " + path, null));
        }
    }

    private static boolean is(String path, String route) {
        return path.equals("/" + route) || path.endsWith("/" + route);
    }

    // ---------------------------------------------------------------- config

    /** Remote config: the keys LoginManagerFactory.parseJson / DynasticConfigPreferences read. */
    private void handleConfig(HttpExchange ex, String prefix) throws IOException, JSONException {
        String base = baseOf(ex, prefix);
        JSONObject data = new JSONObject();
        data.put("connectSSOLoginUrl", base + P_AFTERAUTH);
        data.put("connectWapLoginUrl", base + P_WAP_LOGIN);
        data.put("statReportUrl", base + P_REPORT);
        // in the units the SDK reads: characters of HTTP traffic a day, and milliseconds (4 hours)
        data.put("statReportSizeWifi", 10000000);
        data.put("statReportSizeMobile", 100000);
        data.put("statReportTimeSpace", 4 * 60 * 60 * 1000);
        data.put("httpRetryTimes", 3);
        data.put("httpReadTimeout", 10);
        data.put("ssoCheckAppUrl", base + P_SSO_CHECKAPP);
        data.put("ssoSwapSgidUrl", base + P_SSO_SWAPSGID);
        data.put("sinaSSOLoginUrl", base + P_AFTERAUTH + "sina");
        data.put("qqSSOLoginUrl", base + P_AFTERAUTH + "qq");
        data.put("wxSSOLoginUrl", base + P_AFTERAUTH + "weixin");
        data.put("getSmsCodeUrl", base + P_SEND_SMS);
        data.put("getloginCaptchaUrl", base + P_CAPTCHA);
        data.put("logoutUrl", base + P_LOGOUT);
        data.put("registUrl", base + P_REGIST);
        data.put("findPswUrl", base + P_FINDPSW);
        data.put("wapLoginUrl", base + P_LOGIN);
        data.put("getUserInfoUrl", base + P_GETUSERINFO);
        data.put("isDebugLog", false);
        data.put("isExceptionLog", true);
        data.put("isErrorLog", true);
        data.put("isNetFlowStatistics", true);
        data.put("isInterfaceStatistics", true);
        data.put("isProductStatistics", true);
        sendOk(ex, data);
    }

    // ---------------------------------------------------------------- own accounts

    private void handleLogin(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String name = first(params, "username", "account", "userid", "mobile", "phone", "user");
        String password = first(params, "password", "passwd", "pwd");
        String smsCode = first(params, "smscode", "sms_code", "mcode", "verifycode");
        if (isEmpty(password) && !isEmpty(smsCode)) {
            handleSmsLogin(ex, params);
            return;
        }
        if (isEmpty(name) || isEmpty(password)) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        synchronized (this) {
            int captcha = checkCaptcha(params, captchaOnNextLogin);
            if (captcha != 0) {
                sendError(ex, captcha, captchaText(captcha));
                return;
            }
            captchaOnNextLogin = false;
            Account a = accountsByName.get(name);
            if (a == null || a.password == null) {
                sendError(ex, ERR_NO_SUCH_ACCOUNT, "账号不存在");
                return;
            }
            if (!password.equals(a.password) && !password.equalsIgnoreCase(md5(a.password))) {
                sendError(ex, ERR_USERNAME_PWD, "账号或密码错误");
                return;
            }
            sendOk(ex, loginData(a));
        }
    }

    /** Phone + SMS code; a phone seen for the first time gets an account. */
    private void handleSmsLogin(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String phone = first(params, "mobile", "phone", "username", "account");
        String smsCode = first(params, "smscode", "sms_code", "mcode", "verifycode", "captcha");
        if (isEmpty(phone) || isEmpty(smsCode)) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        synchronized (this) {
            if (!smsCode.equals(smsCodes.get(phone))) {
                sendError(ex, ERR_SMS_CODE, "验证码错误或已过期");
                return;
            }
            smsCodes.remove(phone);
            Account a = accountsByName.get(phone);
            if (a == null) {
                a = newAccount("sogou", phone);
                a.mobile = phone;
                accountsByName.put(phone, a);
            }
            sendOk(ex, loginData(a));
        }
    }

    /** A PNG with the digits of a new code, remembered under the token. */
    private void handleCaptcha(HttpExchange ex, Map<String, String> params) throws IOException {
        String token = captchaToken(params);
        String code;
        synchronized (this) {
            code = String.valueOf(1000 + random.nextInt(9000));
            captchas.put(token, code);
            lastCaptchaCode = code;
        }
        sendBytes(ex, 200, "image/png", png(null, code));
    }

    private void handleSendSms(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String phone = first(params, "mobile", "phone", "account", "username");
        if (!isPhone(phone)) {
            sendError(ex, ERR_PARAM, "手机号格式不正确");
            return;
        }
        synchronized (this) {
            int captcha = checkCaptcha(params, captchaOnNextSms);
            if (captcha != 0) {
                sendError(ex, captcha, captchaText(captcha));
                return;
            }
            captchaOnNextSms = false;
            String code = String.valueOf(100000 + random.nextInt(900000));
            smsCodes.put(phone, code);
            System.out.println(TAG + " SMS to " + phone + ": " + code);
        }
        JSONObject data = new JSONObject();
        data.put("mobile", phone);
        data.put("expire", 600);
        sendOk(ex, data);
    }

    private void handleRegist(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String phone = first(params, "mobile", "phone", "username", "account");
        String password = first(params, "password", "passwd", "pwd");
        String smsCode = first(params, "smscode", "sms_code", "mcode", "verifycode", "captcha");
        if (!isPhone(phone) || isEmpty(password)) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        synchronized (this) {
            if (accountsByName.containsKey(phone)) {
                sendError(ex, ERR_PHONE_REGISTERED, "手机号已注册");
                return;
            }
            if (isEmpty(smsCode) || !smsCode.equals(smsCodes.get(phone))) {
                sendError(ex, ERR_SMS_CODE, "验证码错误或已过期");
                return;
            }
            smsCodes.remove(phone);
            Account a = newAccount("sogou", phone);
            a.mobile = phone;
            a.password = password;
            accountsByName.put(phone, a);
            sendOk(ex, loginData(a));
        }
    }

    /**
     * Password recovery pages. GET: a form for the phone; its POST sends an SMS code and shows the
     * second form (code + new password); that POST sets the password and redirects to the return URL
     * (ru), which the SDK's screen watches for.
     */
    private void handleFindPassword(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String ru = first(params, "ru", "return_url", "returnUrl", "redirect_uri", "redirect_url");
        String prefix = path.substring(0, path.lastIndexOf("/" + P_FINDPSW) + 1);
        if (isEmpty(ru)) {
            ru = baseOf(ex, prefix) + P_FINDPSW + "/done";
        }
        String clientId = valueOf(params.get("client_id"));
        String phone = first(params, "mobile", "phone");
        String step = valueOf(params.get("step"));
        String hidden = hidden("ru", ru) + hidden("client_id", clientId);
        String action = prefix + P_FINDPSW;
        if ("sendsms".equals(step)) {
            String code = null;
            synchronized (this) {
                if (isPhone(phone) && accountsByName.containsKey(phone)) {
                    code = String.valueOf(100000 + random.nextInt(900000));
                    smsCodes.put(phone, code);
                    System.out.println(TAG + " SMS to " + phone + ": " + code);
                }
            }
            if (code == null) {
                sendHtml(ex, 200, findPasswordPhonePage(action, hidden, "该手机号未注册"));
                return;
            }
            sendHtml(ex, 200, findPasswordResetPage(action, hidden, phone, ""));
        } else if ("reset".equals(step)) {
            String smsCode = first(params, "smscode", "sms_code", "mcode");
            String password = first(params, "password", "passwd", "pwd");
            synchronized (this) {
                Account a = accountsByName.get(phone);
                if (a == null || isEmpty(smsCode) || !smsCode.equals(smsCodes.get(phone))) {
                    sendHtml(ex, 200, findPasswordResetPage(action, hidden, phone, "验证码错误或已过期"));
                    return;
                }
                if (isEmpty(password)) {
                    sendHtml(ex, 200, findPasswordResetPage(action, hidden, phone, "请输入新密码"));
                    return;
                }
                smsCodes.remove(phone);
                a.password = password;
                // Sessions of the account end with the old password.
                Iterator<Map.Entry<String, Account>> it = sessions.entrySet().iterator();
                while (it.hasNext()) {
                    if (it.next().getValue() == a) {
                        it.remove();
                    }
                }
            }
            redirect(ex, ru + (ru.indexOf('?') >= 0 ? "&" : "?") + "status=0");
        } else if (path.endsWith("/done")) {
            sendHtml(ex, 200, page("找回密码", "<p>密码已重置</p>"));
        } else {
            sendHtml(ex, 200, findPasswordPhonePage(action, hidden, ""));
        }
    }

    private String findPasswordPhonePage(String action, String hidden, String error) {
        return page("找回密码", (isEmpty(error) ? "" : "<p class=\"error\">" + html(error) + "</p>")
                + "<form id=\"findpwd\" method=\"post\" action=\"" + html(action) + "\">"
                + hidden + hidden("step", "sendsms")
                + "<label>手机号 <input type=\"tel\" name=\"mobile\"/></label>"
                + "<input type=\"submit\" value=\"获取验证码\"/></form>");
    }

    private String findPasswordResetPage(String action, String hidden, String phone, String error) {
        return page("找回密码", (isEmpty(error) ? "" : "<p class=\"error\">" + html(error) + "</p>")
                + "<form id=\"resetpwd\" method=\"post\" action=\"" + html(action) + "\">"
                + hidden + hidden("step", "reset") + hidden("mobile", phone)
                + "<label>验证码 <input type=\"text\" name=\"smscode\"/></label>"
                + "<label>新密码 <input type=\"password\" name=\"password\"/></label>"
                + "<input type=\"submit\" value=\"重置密码\"/></form>");
    }

    // ---------------------------------------------------------------- sessions and user info

    private void handleLogout(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String sgid = params.get("sgid");
        synchronized (this) {
            if (sgid != null) {
                sessions.remove(sgid);
            }
        }
        sendOk(ex, new JSONObject());
    }

    /** User info; "fields" (comma-joined) picks the fields, else the usual set. */
    private void handleGetUserInfo(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        synchronized (this) {
            Account a = sessions.get(valueOf(params.get("sgid")));
            if (a == null) {
                sendError(ex, ERR_SGID, "sgid无效或已过期");
                return;
            }
            JSONObject data = userInfo(a, params.get("fields"));
            data.put("sgid", params.get("sgid"));
            sendOk(ex, data);
        }
    }

    private void handleVerifySgid(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String sgid = valueOf(params.get("sgid"));
        synchronized (this) {
            Account a = sessions.get(sgid);
            if (a == null) {
                sendError(ex, ERR_SGID, "sgid无效或已过期");
                return;
            }
            JSONObject data = new JSONObject();
            data.put("sgid", sgid);
            data.put("userid", a.userid);
            data.put("passport_id", a.passportId);
            data.put("valid", true);
            sendOk(ex, data);
        }
    }

    // Not user fields: the signing ones and the device ids PassportRequest adds to every request.
    private static final String[] RESERVED = {"client_id", "sgid", "ct", "code", "instance_id",
            "plus_udid", "plus_token"};

    /** Stores the sent fields (uniqname and the caller's others) on the sgid's account. */
    private void handleUpdateUserInfo(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        synchronized (this) {
            Account a = sessions.get(valueOf(params.get("sgid")));
            if (a == null) {
                sendError(ex, ERR_SGID, "sgid无效或已过期");
                return;
            }
            for (Map.Entry<String, String> e : params.entrySet()) {
                boolean reserved = false;
                for (String r : RESERVED) {
                    reserved |= r.equals(e.getKey());
                }
                if (!reserved) {
                    a.fields.put(e.getKey(), e.getValue());
                }
            }
            sendOk(ex, userInfo(a, null));
        }
    }

    // ---------------------------------------------------------------- providers

    /**
     * connect/sso/afterauth/PROVIDER: a provider's token or code (openid/access_token, tcode,
     * token) to an account, made on first sight.
     */
    private void handleAfterAuth(HttpExchange ex, String provider, Map<String, String> params)
            throws IOException, JSONException {
        if (P_UNIONPHONE_AUTH.equals(provider)) {
            handleUnionPhone(ex, params, false);
            return;
        }
        String openid = first(params, "openid", "uid");
        String key = openid;
        if (isEmpty(key)) {
            key = first(params, "tcode", "access_token", "token", "auth_code");
        }
        if (isEmpty(provider) || isEmpty(key)) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        if (isEmpty(openid)) {
            // a code that names its user does so after its first "." (the vivo and Nubia stand-ins')
            int dot = key.indexOf('.');
            openid = dot >= 0 ? key.substring(dot + 1) : md5(provider + "|" + key).substring(0, 16);
        }
        synchronized (this) {
            Account a = thirdAccount(provider, openid, params.get("uniqname"));
            JSONObject data = loginData(a);
            data.put("openid", a.openid);
            sendOk(ex, data);
        }
    }

    /**
     * connect/login?provider=P&client_id=...: the provider's web login page. The user accepts at
     * once: it redirects to the result URL whose query carries sgid, userid, uniqname, gender and
     * avatarLarge/Middle/Small, which WebViewLoginActivity reads. "openid" picks the provider user
     * (else one per provider and client). For the own web account (provider sogou/sogouweb) it shows
     * an account/password form first.
     */
    private void handleWapLogin(HttpExchange ex, String prefix, Map<String, String> params)
            throws IOException, JSONException {
        String base = baseOf(ex, prefix);
        String provider = valueOf(params.get("provider")).toLowerCase();
        if (isEmpty(provider)) {
            provider = "web";
        }
        // Not redirect_uri: that one is the provider's own OAuth redirect (MI sends it).
        String ru = first(params, "ru");
        if (isEmpty(ru)) {
            ru = base + P_WAP_RESULT;
        }
        Account a;
        synchronized (this) {
            if (provider.startsWith("sogou")) {
                String name = first(params, "username", "account");
                String password = first(params, "password", "passwd", "pwd");
                String error = "";
                a = null;
                if (!isEmpty(name)) {
                    a = accountsByName.get(name);
                    if (a == null || a.password == null || !a.password.equals(password)) {
                        a = null;
                        error = "账号或密码错误";
                    }
                }
                if (a == null) {
                    StringBuilder hidden = new StringBuilder();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (!"username".equals(e.getKey()) && !"password".equals(e.getKey())) {
                            hidden.append(hidden(e.getKey(), e.getValue()));
                        }
                    }
                    sendHtml(ex, 200, page("登录", (isEmpty(error) ? "" : "<p class=\"error\">" + error + "</p>")
                            + "<form id=\"login\" method=\"post\" action=\"" + html(base + P_WAP_LOGIN) + "\">"
                            + hidden
                            + "<label>账号 <input type=\"text\" name=\"username\"/></label>"
                            + "<label>密码 <input type=\"password\" name=\"password\"/></label>"
                            + "<input type=\"submit\" value=\"登录\"/></form>"));
                    return;
                }
            } else {
                String openid = first(params, "openid", "uid");
                if (isEmpty(openid)) {
                    openid = md5(provider + "|" + valueOf(params.get("client_id"))).substring(0, 16);
                }
                a = thirdAccount(provider, openid, null);
            }
            JSONObject data = loginData(a);
            StringBuilder url = new StringBuilder(ru);
            url.append(ru.indexOf('?') >= 0 ? "&" : "?");
            url.append("sgid=").append(enc(data.getString("sgid")));
            url.append("&userid=").append(enc(a.userid));
            url.append("&uniqname=").append(enc(data.optString("uniqname")));
            url.append("&gender=").append(enc(data.optString("gender")));
            url.append("&avatarLarge=").append(enc(data.optString("large_avatar")));
            url.append("&avatarMiddle=").append(enc(data.optString("mid_avatar")));
            url.append("&avatarSmall=").append(enc(data.optString("tiny_avatar")));
            redirect(ex, url.toString());
        }
    }

    /**
     * Union-phone auth (login) and bind: the carrier token stands for the line's phone number;
     * auth logs that phone's account in (made on first sight), bind puts the phone on the sgid's
     * account.
     */
    private void handleUnionPhone(HttpExchange ex, Map<String, String> params, boolean bind)
            throws IOException, JSONException {
        String phone = phoneOf(valueOf(params.get("token")));
        if (!isPhone(phone)) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        synchronized (this) {
            if (bind) {
                Account a = sessions.get(valueOf(params.get("sgid")));
                if (a == null) {
                    sendError(ex, ERR_SGID, "sgid无效或已过期");
                    return;
                }
                Account owner = accountsByName.get(phone);
                if (owner != null && owner != a) {
                    sendError(ex, ERR_PHONE_REGISTERED, "手机号已绑定其他账号");
                    return;
                }
                a.mobile = phone;
                accountsByName.put(phone, a);
                JSONObject data = userInfo(a, null);
                data.put("mobile", phone);
                data.put("sgid", params.get("sgid"));
                sendOk(ex, data);
                return;
            }
            Account a = accountsByName.get(phone);
            if (a == null) {
                a = newAccount("sogou", phone);
                a.mobile = phone;
                accountsByName.put(phone, a);
            }
            JSONObject data = loginData(a);
            data.put("mobile", phone);
            sendOk(ex, data);
        }
    }

    // ---------------------------------------------------------------- SSO

    /**
     * sign = encryptSSO("clientId|package|signature|ct", clientSecret); answers voucher =
     * encryptSSO(token, clientSecret) + "|" + shared.
     */
    private void handleSsoCheckApp(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String clientId = valueOf(params.get("client_id"));
        String secret;
        synchronized (this) {
            secret = clients.get(clientId);
        }
        if (secret == null) {
            sendError(ex, ERR_CLIENT_ID, "参数client_id不正确");
            return;
        }
        String plain;
        try {
            plain = decryptSSO(valueOf(params.get("sign")), secret);
        } catch (Exception e) {
            sendError(ex, ERR_SIGN, "签名错误");
            return;
        }
        String[] parts = plain.split("\\|");
        if (parts.length < 4 || !clientId.equals(parts[0]) || !parts[3].equals(params.get("ct"))) {
            sendError(ex, ERR_SIGN, "签名错误");
            return;
        }
        SsoTicket ticket = new SsoTicket();
        ticket.clientId = clientId;
        ticket.token = randomHex(16);
        String shared = randomHex(16);
        synchronized (this) {
            ssoTickets.put(shared, ticket);
        }
        JSONObject data = new JSONObject();
        try {
            data.put("voucher", encryptSSO(ticket.token, secret) + "|" + shared);
        } catch (Exception e) {
            sendError(ex, -11, e.toString());
            return;
        }
        sendOk(ex, data);
    }

    /**
     * stoken = encryptSSO("clientId|instanceId|sgid|ct", token) + "|" + shared, from a voucher
     * checkapp gave the same client and not yet used; answers newsgid =
     * encryptSSO(a new sgid of the same account, token).
     */
    private void handleSsoSwapSgid(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        String stoken = valueOf(params.get("stoken"));
        int bar = stoken.lastIndexOf('|');
        if (bar < 0) {
            sendError(ex, ERR_PARAM, "参数错误");
            return;
        }
        SsoTicket ticket;
        synchronized (this) {
            ticket = ssoTickets.get(stoken.substring(bar + 1));
        }
        if (ticket == null) {
            sendError(ex, ERR_SIGN, "token无效");
            return;
        }
        String plain;
        try {
            plain = decryptSSO(stoken.substring(0, bar), ticket.token);
        } catch (Exception e) {
            sendError(ex, ERR_SIGN, "签名错误");
            return;
        }
        String[] parts = plain.split("\\|");
        if (parts.length < 4 || !parts[0].equals(params.get("client_id")) || !parts[0].equals(ticket.clientId)) {
            sendError(ex, ERR_SIGN, "签名错误");
            return;
        }
        String newSgid;
        synchronized (this) {
            Account a = sessions.get(parts[2]);
            if (a == null) {
                sendError(ex, ERR_SGID, "sgid无效或已过期");
                return;
            }
            newSgid = newSession(a);
            ssoTickets.remove(stoken.substring(bar + 1));
        }
        JSONObject data = new JSONObject();
        try {
            data.put("newsgid", encryptSSO(newSgid, ticket.token));
        } catch (Exception e) {
            sendError(ex, -11, e.toString());
            return;
        }
        sendOk(ex, data);
    }

    // ---------------------------------------------------------------- logs and statistics

    private void handleReport(HttpExchange ex, Map<String, String> params) throws IOException, JSONException {
        JSONObject report = new JSONObject();
        report.put("type", valueOf(params.get("type")));
        report.put("data", valueOf(params.get("data")));
        report.put("client_id", valueOf(params.get("client_id")));
        synchronized (this) {
            reports.add(report);
        }
        sendOk(ex, new JSONObject());
    }

    /**
     * Statistics (com.evrovan.plus.core.HttpClient, plus.dns.DnsResolver): plus/udid (form) gives
     * {udid, token}; plus/upload (JSON body of records) is kept; plus/dns?host=H gives {ips, ttl}.
     */
    private void handlePlus(HttpExchange ex, String sub, Map<String, String> params, byte[] body)
            throws IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("path", sub);
        request.put("method", ex.getRequestMethod());
        request.put("params", new JSONObject(params));
        request.put("body", new String(body, UTF8));
        synchronized (this) {
            plusRequests.add(request);
        }
        JSONObject data = new JSONObject();
        if (P_PLUS_UDID.equals(sub)) {
            String seed = valueOf(params.get("androidId")) + "|" + valueOf(params.get("packageName"));
            data.put("udid", md5("udid|" + seed));
            data.put("token", randomHex(16));
        } else if (P_PLUS_UPLOAD.equals(sub)) {
            try {
                new JSONObject(new String(body, UTF8));
            } catch (JSONException e) {
                sendError(ex, ERR_PARAM, "bad upload body");
                return;
            }
        } else if (P_PLUS_DNS.equals(sub)) {
            String host = valueOf(params.get("host"));
            org.json.JSONArray ips = new org.json.JSONArray();
            if ("localhost".equalsIgnoreCase(host)) {
                ips.put("127.0.0.1");
            } else if (host.matches("[0-9.]+")) {
                ips.put(host);
            }
            if (ips.length() == 0) {
                // Only loopback names resolve here; the client then falls back to the system DNS.
                sendError(ex, ERR_PARAM, "unknown host: " + host);
                return;
            }
            data.put("ips", ips);
            data.put("ttl", 600);
        } else {
            sendJson(ex, 404, envelope(404, "no such endpoint: plus/" + sub, null));
            return;
        }
        sendOk(ex, data);
    }

    // ---------------------------------------------------------------- accounts

    private Account newAccount(String provider, String name) {
        Account a = new Account();
        a.passportId = String.valueOf(++passportSeq);
        if ("sogou".equals(provider)) {
            a.userid = name.indexOf('@') >= 0 ? name : name + "@passport.example";
            a.accountType = isPhone(name) ? "mobile" : "sogou";
        } else {
            a.userid = name + "@" + provider + ".passport.example";
            a.accountType = provider;
        }
        try {
            a.fields.put("uniqname", "user" + a.passportId);
            a.fields.put("gender", 0);
            a.fields.put("birthday", "");
            a.fields.put("province", "");
            a.fields.put("city", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    private Account thirdAccount(String provider, String openid, String uniqname) throws JSONException {
        String key = provider + ":" + openid;
        Account a = accountsByThird.get(key);
        if (a == null) {
            a = newAccount(provider, openid);
            a.openid = openid;
            if (!isEmpty(uniqname)) {
                a.fields.put("uniqname", uniqname);
            } else {
                a.fields.put("uniqname", provider + "_" + openid.substring(0, Math.min(6, openid.length())));
            }
            accountsByThird.put(key, a);
        }
        return a;
    }

    private String newSession(Account a) {
        String sgid = randomHex(16);
        sessions.put(sgid, a);
        return sgid;
    }

    /** The login answer: a new sgid plus the user fields. */
    private JSONObject loginData(Account a) throws JSONException {
        JSONObject data = userInfo(a, null);
        data.put("sgid", newSession(a));
        data.put("passport_id", a.passportId);
        data.put("accouttype", a.accountType);
        return data;
    }

    private JSONObject userInfo(Account a, String fieldList) {
        try {
            JSONObject all = new JSONObject(a.fields.toString());
            String avatar = "avatar/" + a.passportId;
            all.put("userid", a.userid);
            all.put("large_avatar", avatarUrl(avatar + "/large.png"));
            all.put("mid_avatar", avatarUrl(avatar + "/mid.png"));
            all.put("tiny_avatar", avatarUrl(avatar + "/tiny.png"));
            if (a.mobile != null) {
                all.put("mobile", a.mobile);
            }
            if (isEmpty(fieldList)) {
                all.remove("birthday");
                all.remove("province");
                all.remove("city");
                return all;
            }
            JSONObject picked = new JSONObject();
            picked.put("userid", a.userid);
            for (String f : fieldList.split(",")) {
                f = f.trim();
                if (f.length() > 0) {
                    picked.put(f, all.has(f) ? all.get(f) : "");
                }
            }
            return picked;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String avatarUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * The phone number a carrier token stands for, as the carrier's gateway would tell it: the
     * carrier stand-ins end each token with "_" and the line's number.
     */
    private static String phoneOf(String token) {
        return token.substring(token.lastIndexOf('_') + 1);
    }

    // ---------------------------------------------------------------- captcha

    private String captchaToken(Map<String, String> params) {
        String token = first(params, "token", "checkcode_token", "captcha_token", "vcode_token", "t");
        return token == null ? "" : token;
    }

    /** 0 when fine, else 20257 (a captcha is wanted and none came) or 20221 (wrong captcha). */
    private int checkCaptcha(Map<String, String> params, boolean required) {
        String answer = first(params, "captcha", "checkcode", "check_code", "vcode");
        if (isEmpty(answer)) {
            return required ? ERR_CAPTCHA_REQUIRED : 0;
        }
        String token = captchaToken(params);
        String expected = captchas.containsKey(token) ? captchas.get(token) : lastCaptchaCode;
        if (expected == null || !expected.equalsIgnoreCase(answer.trim())) {
            return ERR_CAPTCHA;
        }
        captchas.remove(token);
        return 0;
    }

    private static String captchaText(int code) {
        return code == ERR_CAPTCHA ? "验证码错误" : "请输入验证码";
    }

    private static final String AVATAR_PIXELS = "avatar";

    /** A PNG (RGB, no AWT) showing the digits as seven-segment figures, or a plain avatar tile. */
    static byte[] png(String kind, String digits) {
        int scale = 3;
        int w = AVATAR_PIXELS.equals(kind) ? 48 : (digits.length() * 8 + 4) * scale;
        int h = AVATAR_PIXELS.equals(kind) ? 48 : 16 * scale;
        boolean[][] ink = new boolean[h][w];
        if (!AVATAR_PIXELS.equals(kind)) {
            // segments a b c d e f g of each 6x12 digit cell
            int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
            for (int i = 0; i < digits.length(); i++) {
                int d = Character.digit(digits.charAt(i), 10);
                int m = d < 0 ? 0x40 : masks[d];
                int x0 = 3 + i * 8;
                int y0 = 2;
                if ((m & 0x01) != 0) fill(ink, x0, y0, 6, 1, scale);
                if ((m & 0x02) != 0) fill(ink, x0 + 5, y0, 1, 6, scale);
                if ((m & 0x04) != 0) fill(ink, x0 + 5, y0 + 6, 1, 6, scale);
                if ((m & 0x08) != 0) fill(ink, x0, y0 + 11, 6, 1, scale);
                if ((m & 0x10) != 0) fill(ink, x0, y0 + 6, 1, 6, scale);
                if ((m & 0x20) != 0) fill(ink, x0, y0, 1, 6, scale);
                if ((m & 0x40) != 0) fill(ink, x0, y0 + 5, 6, 1, scale);
            }
        } else {
            fill(ink, 4, 4, 8, 8, 3);
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int v = ink[y][x] ? 0x20 : 0xf0;
                raw.write(v);
                raw.write(v);
                raw.write(ink[y][x] ? 0x60 : 0xf0);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                z.write(buf, 0, n);
            }
            deflater.end();
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(boolean[][] ink, int x, int y, int w, int h, int scale) {
        for (int j = y * scale; j < (y + h) * scale && j < ink.length; j++) {
            for (int i = x * scale; i < (x + w) * scale && i < ink[j].length; i++) {
                ink[j][i] = true;
            }
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(UTF8);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }

    // ---------------------------------------------------------------- SSO cipher (util.EnOrDecryped)

    /**
     * As util.EnOrDecryped: key = MD5 of the key string's UTF-8 bytes (AES-128), AES/CBC/PKCS5 with
     * a random 16-byte IV; out = Base64 (standard, padded) of IV + cipher text.
     */
    static String encryptSSO(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5Bytes(key), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return java.util.Base64.getEncoder().encodeToString(out);
    }

    static String decryptSSO(String text, String key) throws Exception {
        byte[] data = java.util.Base64.getDecoder().decode(text);
        if (data.length < 32 || data.length % 16 != 0) {
            throw new IllegalArgumentException("bad cipher text length");
        }
        byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5Bytes(key), "AES"), new IvParameterSpec(iv));
        return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static JSONObject envelope(int status, String statusText, JSONObject data) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", String.valueOf(status));
            json.put("statusText", statusText);
            json.put("data", data == null ? new JSONObject() : data);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendOk(HttpExchange ex, JSONObject data) throws IOException {
        sendJson(ex, 200, envelope(0, "操作成功", data));
    }

    private static void sendError(HttpExchange ex, int status, String statusText) throws IOException {
        sendJson(ex, 200, envelope(status, statusText, null));
    }

    private static void sendJson(HttpExchange ex, int http, JSONObject json) throws IOException {
        sendBytes(ex, http, "application/json;charset=UTF-8", json.toString().getBytes(UTF8));
    }

    private static void sendHtml(HttpExchange ex, int http, String html) throws IOException {
        sendBytes(ex, http, "text/html;charset=UTF-8", html.getBytes(UTF8));
    }

    private static void sendBytes(HttpExchange ex, int http, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(http, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        sendHtml(ex, 302, page("", "<a href=\"" + html(location) + "\">" + html(location) + "</a>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + html(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + html(name) + "\" value=\"" + html(valueOf(value)) + "\"/>";
    }

    /** The base URL as the client reached it: http://HOST + the path prefix before the route. */
    private static String baseOf(HttpExchange ex, String prefix) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (isEmpty(host)) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return "http://" + host + prefix;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** Params for the console, with secrets masked. */
    private static Map<String, String> maskParams(Map<String, String> params) {
        Map<String, String> shown = new LinkedHashMap<String, String>(params);
        for (String k : new String[]{"password", "passwd", "pwd"}) {
            if (shown.containsKey(k)) {
                shown.put(k, "***");
            }
        }
        return Collections.unmodifiableMap(shown);
    }

    private static String first(Map<String, String> params, String... keys) {
        for (String k : keys) {
            String v = params.get(k);
            if (!isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String valueOf(String s) {
        return s == null ? "" : s;
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static byte[] md5Bytes(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(valueOf(s).getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        return hex(md5Bytes(s));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >>> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
