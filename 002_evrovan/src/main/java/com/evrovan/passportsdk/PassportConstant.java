/*
 * Collects shared constants for the passport SDK: the SDK version, cache locations and keys of the
 * user-info JSON the passport server returns. It also holds scopes and redirect addresses for each
 * third-party login, and the numeric codes that login managers pass to onFail. The codes are
 * grouped by range: positive server and API codes, HTTP status numbers, and negative codes for
 * results decided on the client. Many codes are plain static ints rather than final, so their
 * values are read at runtime and any code can reassign them.
 */
package com.evrovan.passportsdk;

/**
 * 储存公用参数静态变量
 */
public class PassportConstant {

	/** SDK版本号 */
	public static final String SDK_VERSION = "1.4.21.0";

	/** SDK版本号的meta键名 */
	public static final String META_SDK_VERSION = "sg_passport_sdk_version";
	/** 缓存包名 目录名称 */
	public static final String CACHE_DIR_NAME = "/com.evrovan.passport";
	/** 缓存包名 文件名称 */
	public static final String CACHE_FILE_NAME = "packagecache.txt";

	/** 返回的Json串参数 */
	public static final String SGID = "sgid";
	/**
	 * Keys looked up in the passport response JSON; NubiaLoginManager reads SGID from its login
	 * result to save the session id.
	 */
	public static final String USERID = "userid";
	public static final String UNIQNAME = "uniqname";
	public static final String GENDER = "gender";
	public static final String LARGER_AVATAR = "large_avatar";
	public static final String MID_AVATAR = "mid_avatar";
	public static final String TINY_AVATAR = "tiny_avatar";


	/** QQ授权列表，all代表全部授权*/
	public static final String SCOPE_FOR_QQ = "all";
	/** 新浪微博获取code过程中的回调地址*/
	public static final String REDIRECT_URL_FOR_WEIBO = "https://api.weibo.com/oauth2/default.html";
	/** 所要获取的微博授权*/
	public static final String SCOPE_FOR_WEIBO = "allemail,direct_messages_read,direct_messages_write," +
			"friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," +
			"invitation_write";
	/** 所要获取的微信授权*/
	public static final String SCOPE_FOR_WEIXIN = "snsapi_userinfo,snsapi_friend,snsapi_message," +
			"snsapi_timeline";
	/** 微信授权过程中的状态，用于区分是本sdk发出*/
	public static final String STATE_FOR_WEIXIN = "sogou_sdk";
	/** 小米登录中的回调地址*/
	public static final String REDIRECT_URL_FOR_MI = "https://account.passport.example";
	/** Xiaomi Token接口*/
	public static final String ACCESS_TOKEN_FOR_MI = "https://account.xiaomi.com/oauth2/token?";
	/** FB 请求使用公开的权限*/
	public static final String PERMISSIONS_FOR_FB = "public_profile";

	/** 账号不存在或密码错误 */
	public static final int ERR_CODE_ACOUNT_NOTEXIST_OR_ERROR = 10009;
	/**通用错误码**/
	public static final int ERR_CODE_NO_SUCH_ACCOUNT = 20205;
	/**
	 * Server codes in the 202xx range; a request listener that forwards errCode unchanged, as
	 * NubiaLoginManager's does, hands such values straight to the caller.
	 */
	public static final int ERR_CODE_LOGIN_OFTEN = 20257;
	public static final int ERR_CODE_ACCOUNT_USERNAME_PWD_ERROR  = 20206;
	public static final int ERR_CODE_ACCOUNT_BIND_NOTEXIST  = 20207;
	public static final int ERR_CODE_CHECKCODE_WRONG_OR_OVERDUE = 20216;
	public static final int ERR_CODE_ACCOUNT_PHONE_OBTAIN_FAILED = 20217;
	public static final int ERR_CODE_ACCOUNT_PHONE_REGISTERED = 20225;
	public static final int ERR_CODE_ACCOUNT_USERNAME_IP_INBLACKLIST = 20230;
	public static final int ERR_CODE_ACCOUNT_NO_ACTIVED_FAILED = 20231;
	public static final int ERR_CODE_ACCOUNT_KILLED = 20232;
	public static final int ERR_CODE_ACCOUNT_PHONE_UNBINDED = 20233;
	public static final int ERR_CODE_LOGIN_CHECKCODE = 20221;
	/**Http通用错误码**/
	public static final int ERR_CODE_HTTP_FAIL_SERVERUNAVAILABLE = 503; // 服务器不可用
	/**
	 * These equal the matching HTTP status numbers, so a status can be reported as is.
	 */
	public static final int ERR_CODE_HTTP_FAIL_SERVERERROR = 500; // 服务器错误
	public static final int ERR_CODE_HTTP_FAIL_LENGTHREQUIRED = 411; // 请求需要定义标头
	public static final int ERR_CODE_HTTP_FAIL_REQUESTTIMEOUT = 408; // 请求超时
	public static final int ERR_CODE_HTTP_FAIL_METHODNOTALLOWED = 405; // 不允许的方法
	public static final int ERR_CODE_HTTP_FAIL_NOTFOUND = 404; // 没有找到
	public static final int ERR_CODE_HTTP_FAIL_BADREQUEST = 400; // 错误的请求
	public static final int ERR_CODE_HTTP_FAIL_UNAUTHORIZED = 401; // 未授权
	/**
	 * Negative codes mark failures raised on the client before any HTTP status exists, keeping
	 * them apart from the positive status numbers above.
	 */
	public static final int ERR_CODE_HTTP_FAIL_CONNECTTIMEOUT = -15; //连接超时
	public static final int ERR_CODE_HTTP_FAIL_EXCEPTION_CLIENTPROTOCOL = -14; //协议异常
	public static final int ERR_CODE_HTTP_FAIL_EXCEPTION_IO = -13; //IO异常
	/** 结果错误码 */
	public static final int ERR_CODE_RESULT_CANCEL = -7;
	/**
	 * Values -3 to -7 are not declared in numeric order. -6 is ERR_CODE_RESULT_FORMAT further
	 * down, and -8 to -11 follow after it.
	 */
	public static final int ERR_CODE_RESULT_JSONEXCEPTION = -5;
	public static final int ERR_CODE_RESULT_GETRESPONSE = -3;
	public static final int ERR_CODE_RESULT_GETDATA = -4;
	/** 取消调用 */
	public static int ERR_CODE_LOGIN_CANCEL = -1;
	/** 网络质量不好 */
	public static int ERR_CODE_LOGIN_NETWORK_QUALITY = -30001;
	/** 应用未获得授权 */
	public static int ERR_CODE_LOGIN_NOT_AUTH_APP = 100030;
	/** 系统问题 */
	// 10001 系统故障
	// 10002 参数错误
	// 10003 加密参数错误
	// 10010 参数client_id不正确
	public static int ERR_CODE_LOGIN_SYSTEM = 10001;
	/**
	 * 10000, the fallback NubiaLoginManager uses for a non-numeric Nubia error type, sits just
	 * below this 10001 to 10010 block.
	 */
	public static int ERR_CODE_LOGIN_PARAM = 10002;
	public static int ERR_CODE_LOGIN_CANCEL_AUTH = 30016;
	public static int ERR_CODE_LOGIN_SIGN_CODE = 10003;
	public static int ERR_CODE_LOGIN_CLIENT_ID = 10010;
	/** qq，sina分享错误码*/
    public static final int ERR_CODE_BAD_PARAMS = -3001;
	/** 第三方开发应用不用传入oauth_url这个参数  */
	public static final int ERR_CODE_BAD_URL = -3002;

	/**
	 * Share results use -4000 to -4007, success included, so a share callback tests for -4000
	 * rather than ERR_CODE_OK.
	 */
	public static int ERR_CODE_USER_SHARE_SUCC = -4000;
	public static int ERR_CODE_USER_SHARE_CANCEL = -4001;
	public static int ERR_CODE_USER_SHARE_FAIL = -4002;
	public static int ERR_CODE_SHARE_TYPE_ERR = -4003;
	
	public static int ERR_CODE_WB_PARAM_ERR = -4004;
	public static int ERR_CODE_QQ_PARAM_ERR = -4005;
	public static int ERR_CODE_WECHAT_PARAM_ERR = -4006;
	public static int ERR_CODE_FACEBOOK_PARAM_ERR = -4007;
	/** 用户信息格式不正确 */
	public static int ERR_CODE_RESULT_FORMAT = -6;
	/**
	 * These 2025x and 10002x values fall in the same ranges as the final codes above without
	 * repeating any of them.
	 */
	public static int ERR_CODE_LOGIN_SSO_AFTER_AUTH = 20256;
	public static int ERR_CODE_LOGIN_SENT_FAILED = 100021;
	public static int ERR_CODE_REQUEST_CODE_FAILED = 100022;
	public static int ERR_CODE_STATE_FAILED = 100023;
	/** 微信不支持SSO登录*/
	public static int ERR_CODE_WEIXIN_NOT_SUPPORT_SSO = 100024;
	public static int ERR_CODE_QQ_UNINSTALL = 100025;
	public static int ERR_CODE_QQ_INFO_NULL = 100026;
	/**API相关的错误码：100000起始*/
	public static int ERR_CODE_LOGIN_TOKEN_EXPIRE = 100014;
	/**
	 * API codes run from 100014 to 100030. 100030, ERR_CODE_LOGIN_NOT_AUTH_APP, is what
	 * NubiaLoginManager reports when permissions are denied.
	 */
	public static int ERR_CODE_LOGIN_TOKEN_INVALIDATE = 100015;
	public static int ERR_CODE_LOGIN_TOKEN_CHECK_FAIL = 100016;
	public static int ERR_CODE_SIGN_ERROR = 100017;
	public static int ERR_CODE_AUTH_EXCEPTION = 100018;
	public static int ERR_CODE_NOT_INSTALL = 100019;
	public static int ERR_CODE_AUTH_DENIED = 100020;
	/** 用户信息未登录 */
	public static int ERR_CODE_USERINFO_NOT_LOGIN = -2001;
	/** 用户信息无内容 */
	public static int ERR_CODE_USERINFO_NO_CONTENT = -2002;
	/**
	 * ERR_CODE_USERINFO_NO_CONTENT above is what NubiaLoginManager.getUserInfo reports when no
	 * user info is stored.
	 */
	public static int ERR_CODE_WEIBO_ASSIT_ERR = 100027;
	/** Json解析异常*/
	public static final int ERR_CODE_JSON_ERR = -8;
	/** 无效上下文*/
	public static final int ERR_CODE_INVALID_CONTEXT = -9;
	/** Http请求 抛出异常*/
	public static final int ERR_CODE_HTTP_REQUEST_THROWABLE = -10;
	/** 未知异常*/
	public static final int ERR_CODE_UNKNOWN_ERR = -11;
	/** 用户权限不足*/
	public static final int ERR_CODE_FACEBOOK_ERR = -30;	
	/**联通认证提示码 */
	public static int ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP = -10086;
	/**
	 * -10086 to -10089 form one consecutive block for this authentication flow.
	 */
	public static int ERR_CODE_UNIONPHONE_AUTH_NO_TOKEN = -10087;
	public static int ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT = -10088;
	public static int ERR_CODE_UNIONPHONE_AUTH_FAIL = -10089;

	/**
	 * Not final, like ERR_CODE_OK below, so readers get whatever value the field holds at the time
	 * of reading.
	 */
	public static int ERR_CODE_NO_NETWORK = -2;

    /** 密码最大位数 */
    public static final int LIMIT_SIZE_PSW = 16;

    /** 手机号码位数 */
    public static final int LIMIT_SIZE_NUM = 11;

	/** 执行成功 */
	public static int ERR_CODE_OK = 0;

	/** 默认错误提示语句 */
	public static String ERROR_MSG_DEFAULT = "登录失败";
	
	

}
