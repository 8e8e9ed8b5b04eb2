/*
 * Builds JSON requests for account setup from a session's user data, sends them to setup endpoints
 * through the GLS context, and turns each reply into a GLSUser.Status. The session's mUserData map
 * is the shared state: it supplies request fields and receives results such as detail, strength,
 * suggestions and captcha data, all keyed by Key wire strings. Each Sync method blocks until the
 * server answers. JSON and argument errors come back as BAD_REQUEST and I/O failures as
 * NETWORK_ERROR. getOAuthRequestTokenSync instead fetches a form-encoded OAuth request token with
 * a signed GET.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.loginservice.GLSUser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BackendStub {

	/**
	 * Used by createAccountSync to look up the local user, rather than the context passed to that
	 * call.
	 */
	private Context mContext;

	/**
	 * The bound login service, when an activity has one; null otherwise.
	 */
	private IGoogleLoginService mGls;

	public BackendStub(Context context) {
		mContext = context;
	}

	public void setGls(IGoogleLoginService gls) {
		mGls = gls;
	}

	/**
	 * Field names exchanged with the server. A wire string serves both as the JSON key in requests
	 * and responses and as the key into session user-data maps, so changing one changes both.
	 */
	public static enum Key {
		ACCOUNTS("accounts"),
		ACCOUNTS_LEFT("accountsLeft"),
		ACCOUNT_ID("accountId"),
		ANDROID_ID("androidId"),
		APPS("apps"),
		ARCHIVE("archive"),
		AUTH_TOKEN("authToken"),
		CAPTCHA_ANSWER("captchaAnswer"),
		CAPTCHA_DATA("captchaData"),
		CAPTCHA_MIME_TYPE("captchaMime"),
		CAPTCHA_TOKEN("captchaToken"),
		DETAIL("detail"),
		DOMAIN("domain"),
		EMAIL("email"),
		ERROR_CODE("errorCode"),
		FIRST_NAME("firstName"),
		FLAGS("flags"),
		FRIENDLY_NAME("friendlyName"),
		HARDWARE("hardware"),
		HOST("host"),
		IMEI("imei"),
		LABEL("label"),
		LAST_FETCH("lastFetch"),
		LAST_NAME("lastName"),
		LEAVE_MESSAGES("leaveMessages"),
		LOCALE("locale"),
		MIN_SECONDS("minSeconds"),
		NEW_PASSWORD("newPassword"),
		NICKNAME("nickname"),
		OPERATOR_COUNTRY("operatorCountry"),
		OTHER_SID("otherSID"),
		PASSWORD("password"),
		PORT("port"),
		PROTOCOL("protocol"),
		SECONDARY_EMAIL("secondaryEmail"),
		SECURITY_ANSWER("securityAnswer"),
		SECURITY_QUESTION("securityQuestion"),
		SID("SID"),
		SIM_COUNTRY("simCountry"),
		STATUS("status"),
		STRENGTH("strength"),
		SUGGESTIONS("suggestions"),
		TIME_ZONE("timeZone"),
		USERNAME("username"),
		USER_ID("userId"),
		USE_GOOGLE_MAIL("useGoogleMail"),
		USE_SSL("useSsl"),
		WEB_LOGIN("webLogin"),
		PLUS_SIGNUP("plusSignup"),
		AGREE_WEB_HISTORY("agreeWebHistory"),
		AGREE_PERSONALIZED_CONTENT("agreePersonalizedContent"),
		PHOTO("photo"),
		GENDER("gender"),
		CAPTCHA_BITMAP("captchaBitmap"),
		ACCOUNT_TYPE("accountType"),
		ACCOUNT_TYPE_GAIA("GAIA"),
		ACCOUNT_TYPE_GMAIL("GMAIL"),
		ACCOUNT_TYPE_ENTERPRISE("enterprise"),
		/** Shared prefs tag to ensure that our prefs are unique */
		SHARED_PREFS("SetupWizardAccountInfoSharedPrefs"),

		/**
		 * The URL at which the SAML processing should start.
		 */
		SAML_LOGIN_START_URL("SAMLStartUrl"),
		
		/**
		 * The SAML authentication cookie.
		 */
		SAML_LOGIN_COOKIE("SAMLCookie"),
		LOCATION("location"),
		EXTERNAL_USERNAME("externalUsername"),
		EXTERNAL_PASSWORD("externalPassword"),
		EXTERNAL_FLAGS("externalFlags"),
		
		/**
		 * The user's MSISDN
		 */
		MSISDN("msisdn"),

		OLD_USERNAME("old_username"), 
		VERSION("version"),
		OAUTH_TOKEN_URL_PARAM("oauth_token"),
		OAUTH_TOKEN_SECRET_URL_PARAM("oauth_token_secret"),
		OAUTH_VERIFIER_URL_PARAM("oauth_verifier"),
		OAUTH_REQUEST_TOKEN("oauthRequestToken"),
		OAUTH_REQUEST_TOKEN_SECRET("oauthRequestTokenSecret"),
		OAUTH_REQUEST_TOKEN_VERIFIER("oauthRequestTokenVerifier"),
		OAUTH_ACCESS_TOKEN("oauthAccessToken"),
		OAUTH_ACCESS_TOKEN_SECRET("oauthAccessTokenSecret");

		private final String wireKey;

		private Key(String wireKey) {
			this.wireKey = wireKey;
		}

		public String getWire() {
			return wireKey;
		}
	}

	/**
	 * Returns just the username of an email address.
	 */
	public static String usernameOnly(String email) {
		// A null email is returned as null, and one without '@' comes back unchanged. Otherwise
		// only the text before the first '@' is kept, so "ab@cd" gives "ab".
		if (email != null) {
			int pos = email.indexOf('@');
			if (pos != -1) {
				email = email.substring(0, pos);
			}
		}
		return email;
	}

	/**
	 * Reasons a proposed username can be refused, each tied to a hint string resource. TOO_SMALL
	 * and TOO_BIG share the size hint, and most of the others share the generic not-available
	 * message.
	 */
	public static enum Detail {
		TOO_SMALL(R.string.hint_size),
		TOO_BIG(R.string.hint_size),
		NUMBERS_ONLY(R.string.hint_numbers_only),
		ILLEGAL_CHARS(R.string.hint_illegal_chars),
		ADDRESS_NOT_AVAILABLE(R.string.is_not_available),
		NOT_GMAIL_DOMAIN(R.string.is_not_available),
		SEPARATOR_FIRST(R.string.is_not_available),
		SEPARATOR_LAST(R.string.is_not_available),
		CONSECUTIVE_SEPARATORS(R.string.is_not_available),
		INVALID_DOMAIN(R.string.is_not_available),
		EMPTY(R.string.is_not_available),
		NO_AT_SIGN(R.string.is_not_available),
		NO_USER(R.string.is_not_available),
		NO_DOMAIN(R.string.is_not_available),
		TOO_MANY_AT_SIGNS(R.string.is_not_available);

		private final int mResId;

		private Detail(int resId) {
			mResId = resId;
		}

		public int getMessageId() {
			return mResId;
		}

		/**
		 * Fallback for a detail that matches no constant; it is the same resource most entries
		 * use.
		 */
		public static int defaultMessageId() {
			return R.string.is_not_available;
		}
	}

	/**
	 *  Ask the server for a strength rating
	 */
	public GLSUser.Status ratePasswordSync(Context context,
			GLSUser.GLSSession session, Message reply) {
		GLSUser.Status status = GLSUser.Status.BAD_REQUEST;

		try {
			JSONStringer req = new JSONStringer();
			HashMap<String, Object> userData = session.mUserData;
			req.object();
			req.key(Key.USERNAME.getWire()).value(session.mUsername);
			// copyData also writes version "3" and skips empty values, so the body holds the
			// username, the version and whichever of password, first and last name are non-empty.
			copyData(userData, req, new Key[] {
				Key.PASSWORD, Key.FIRST_NAME, Key.LAST_NAME });
			req.endObject();

			// Blocks until the server answers; an IOException from here becomes NETWORK_ERROR
			// below.
			String res = GLSUser.getGLSContext(context).requestJson(
					"https://android.clients.google.com/setup/ratepw", req, "ratePassword");

			// The request carries the password, so only the response is logged
			GLSUser.getGLSContext(context).log("Res:" + res);

			JSONObject result = new JSONObject(res);
			status = GLSUser.Status.fromJSON(result);

			// Only copy if we succeeded
			if (GLSUser.Status.SUCCESS == status) {
				// Strength and detail are stored as strings in the session's user data for the
				// caller to read after this returns.
				copyData(result, userData, new Key[]{
					Key.DETAIL, Key.STRENGTH } );
			}
			
		} catch (JSONException e) {
			Log.e("GLSActivity", Log.getStackTraceString(e));
			// JSON and argument errors are both logged and mapped to BAD_REQUEST; network failures
			// are not logged.
			status = GLSUser.Status.BAD_REQUEST;
		} catch (IllegalArgumentException e) {
			Log.e("GLSActivity", Log.getStackTraceString(e));
			status = GLSUser.Status.BAD_REQUEST;
		} catch (IOException e) {
			status = GLSUser.Status.NETWORK_ERROR;
		}
		return status;
	}

	/**
	 *  Add information about the country the phone is in.
	 */
	 private void addCountryInfo(Context context, JSONStringer req)
			throws JSONException {
		// The operator country comes from the registered network and the SIM country from the
		// card, both as ISO country codes.
		TelephonyManager telephonyManager =
			(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		req.key(Key.OPERATOR_COUNTRY.getWire())
			.value(telephonyManager.getNetworkCountryIso())
			.key(Key.SIM_COUNTRY.getWire())
			.value(telephonyManager.getSimCountryIso());
	}

	 /**
	  * Creates a new account on the server and stores it locally on success.
	  */
	 public GLSUser.Status createAccountSync(Context context, GLSUser.GLSSession session) {
		 GLSUser.Status status = GLSUser.Status.BAD_REQUEST;

		 try {
			 JSONStringer req = new JSONStringer();
			 req.object();

			String androidIdHex = GLSUser.getGLSContext(context).getAndroidIdHex();
			// The Android ID is added only when the GLS context has one.
			if(androidIdHex != null){
				 req.key(Key.ANDROID_ID.getWire()).value(androidIdHex);
			 }
			 
			 req.key(Key.USERNAME.getWire()).value(session.mUsername);
			 req.key(Key.SECURITY_ANSWER.getWire()).value(session.mSecurityAnswer);
			 req.key(Key.SECURITY_QUESTION.getWire()).value(session.mSecurityQuestion);
			 req.key(Key.SECONDARY_EMAIL.getWire()).value(session.mSecondaryEmail);
			 // The captcha answer and token are sent only after an earlier captcha round has set
			 // them in the session.
			 if (session.mCaptchaAnswer != null) {
				 req.key(Key.CAPTCHA_ANSWER.getWire()).value(
						 session.mCaptchaAnswer);
			 }
			 if (session.mCaptchaToken != null) {
				 req.key(Key.CAPTCHA_TOKEN.getWire()).value(session.mCaptchaToken);
			 }
			 HashMap<String, Object> userData = session.mUserData;
			 // Empty or missing values are skipped, so the agreement flags only go out when they
			 // are set as non-empty strings.
			 copyData(userData, req, new Key[]{
					 Key.PASSWORD, Key.SID,
					 Key.FIRST_NAME, Key.LAST_NAME,
					 Key.AGREE_WEB_HISTORY, Key.AGREE_PERSONALIZED_CONTENT });
			 // Locale.toString joins language and country with an underscore, for example en_US.
			 String locale = Locale.getDefault().toString();
			 Log.v("GLSActivity", "Creating account with locale '" + locale + "'");
			 req.key(Key.LOCALE.getWire()).value(locale);
			 addCountryInfo(context, req);
			 req.endObject();
			 String res = GLSUser.getGLSContext(context).requestJson(
					 "https://android.clients.google.com/setup/create", req, "createAccount");
			 JSONObject result = new JSONObject(res);

			 status = GLSUser.Status.fromJSON(result);
			 // ALREADY_HAS_GMAIL is handled like success: the password is stored on the local user
			 // and the account is recorded, so callers only see SUCCESS.
			 if ((GLSUser.Status.SUCCESS == status) ||
					 (GLSUser.Status.ALREADY_HAS_GMAIL == status)) {
				 GLSUser user = GLSUser.get(mContext, session.mUsername);
				 user.setPassword((String) userData.get(Key.PASSWORD.getWire()));
				 user.addCreatedAccount(session);
				 status = GLSUser.Status.SUCCESS;
			 } else if (GLSUser.Status.CAPTCHA == status) {
				 // The challenge image and token go into the session so the next attempt can send
				 // back the answer and token.
				 copyCaptchaData(result, session);
			 } else if (GLSUser.Status.BAD_REQUEST == status) {
				 // Pick up detail code
				 try {
					 String detail = result.getString(Key.DETAIL.getWire());
					 userData.put(Key.DETAIL.getWire(), detail);
				 } catch (JSONException e) {
				 }
			 }
		 } catch (JSONException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 } catch (IllegalArgumentException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 } catch (IOException e) {
			 status = GLSUser.Status.NETWORK_ERROR;
		 }

		 return status;
	 }

	 /**
	  * Asks the server whether the new username is available and stores any
	  * suggested alternatives in the session.
	  */
	 public GLSUser.Status checkLoginNameSync(Context context,
			 GLSUser.GLSSession session, Message reply, AtomicBoolean cancelled) {
		 GLSUser.Status status = GLSUser.Status.BAD_REQUEST;

		 try {
			 JSONStringer req = new JSONStringer();
			 HashMap<String, Object> userData = session.mUserData;
			 req.object();
			 req.key(Key.USERNAME.getWire()).value(session.mUsername);
			 // Here the captcha token and answer come from user data rather than from the session
			 // fields createAccountSync reads.
			 copyData(userData, req, new Key[]{
					 Key.FIRST_NAME, Key.LAST_NAME,
					 Key.CAPTCHA_TOKEN, Key.CAPTCHA_ANSWER } );
			 req.endObject();
			 String res = null;
			 // Retry server requests three times
			 for (int i = 0; i < 3; i++) {
				 try {
					 if (!cancelled.get()) {
						 res = GLSUser.getGLSContext(context).requestJson(
								 "https://android.clients.google.com/setup/checkavail", req,
								 "checkLoginName");
						 GLSUser.getGLSContext(context).log("Req: " + req.toString() + " Res:" + res);
						 break;
					 }
				 } catch (IOException e) {
					 // Try again
				 }
			 }
			 if (res == null) {
				 return GLSUser.Status.NETWORK_ERROR ;
			 }
			 JSONObject result = new JSONObject(res);
			 
			 // Copy list of suggestions into the session, if any.
			 if(result.has(Key.SUGGESTIONS.getWire())){
				 JSONArray jsonSuggestions = result.getJSONArray(Key.SUGGESTIONS.getWire());
				 int length = jsonSuggestions.length();
				 String[] suggestions = new String[length];
				 for(int i = 0; i < length; i++){
					 suggestions[i] = jsonSuggestions.getString(i);
				 }
				 userData.put(Key.SUGGESTIONS.getWire(), suggestions);
			 }
			 
			 String reason = null;
			 status = GLSUser.Status.fromJSON(result);
			 // Only USERNAME_UNAVAILABLE carries a reason. For any other status the stored detail
			 // is overwritten with null.
			 if (status == GLSUser.Status.USERNAME_UNAVAILABLE &&
					 result.has(Key.DETAIL.getWire())){
				 reason = (String) result.get(Key.DETAIL.getWire());
			 }
			 
			 // Store the detail reason for username availability failure or null if username is available
			 userData.put(Key.DETAIL.getWire(), reason);
			 // Captcha data is copied whatever the status, so a challenge sent with an
			 // availability answer still reaches the session.
			 copyCaptchaData(result, session);
		 } catch (JSONException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 } catch (IllegalArgumentException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 }

		 return status;
	 }

	 /**
	  * Fetches an OAuth request token for the login scope, signed as the anonymous consumer, and
	  * puts it and its secret into userData. The status also goes into reply when there is one.
	  */
	 public GLSUser.Status getOAuthRequestTokenSync(Context context,
			 HashMap<String, Object> userData, Message reply) {
		 // SERVER_ERROR remains when the HTTP status is not 200, or when the response lacks a
		 // non-empty token or has no secret.
		 GLSUser.Status status = GLSUser.Status.SERVER_ERROR;
		 try {
			 Map<String, String> params = new HashMap<String, String>();
			 params.put("scope", "https://www.google.com/accounts/OAuthLogin");
			 params.put("xoauth_display_name", "Login Service");
			 params.put("oauth_callback", "oauth://gls/callback");
			 // Both the consumer key and the secret are "anonymous", with no callback URL or
			 // service provider.
			 OAuthAccessor accessor = new OAuthAccessor(
					 new OAuthConsumer(null, "anonymous", "anonymous", null));
			 // newRequestMessage signs the request and adds the oauth_* parameters to the three
			 // given here.
			 OAuthMessage message = accessor.newRequestMessage("GET",
					 "https://www.google.com/accounts/OAuthGetRequestToken", params.entrySet());
			 // The signed parameters all travel in the query string of a GET.
			 HttpResponse resp = HttpHelper.getInstance(context).requestUrl(
					 OAuth.addParameters(message.URL, message.getParameters()));
			 if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				 Map<String, String> result =
						 OAuth.newMap(OAuth.decodeForm(EntityUtils.toString(resp.getEntity())));
				 String token = result.get(Key.OAUTH_TOKEN_URL_PARAM.getWire());
				 String secret = result.get(Key.OAUTH_TOKEN_SECRET_URL_PARAM.getWire());
				 // The token must be non-empty, but the secret only has to be present, so an empty
				 // secret is accepted.
				 if (!TextUtils.isEmpty(token) && secret != null) {
					 userData.put(Key.OAUTH_REQUEST_TOKEN.getWire(), token);
					 userData.put(Key.OAUTH_REQUEST_TOKEN_SECRET.getWire(), secret);
					 status = GLSUser.Status.SUCCESS;
				 }
			 }
		 } catch (SocketTimeoutException e) {
			 // SocketTimeoutException is an IOException subclass, so it is caught first to get its
			 // own SOCKET_TIMEOUT status.
			 status = GLSUser.Status.SOCKET_TIMEOUT;
		 } catch (IOException e) {
			 status = GLSUser.Status.NETWORK_ERROR;
		 } catch (HttpHelperException e) {
			 status = GLSUser.Status.NETWORK_ERROR;
		 } catch (OAuthException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 } catch (URISyntaxException e) {
			 Log.e("GLSActivity", Log.getStackTraceString(e));
			 status = GLSUser.Status.BAD_REQUEST;
		 }
		 // reply may be null for callers that only use the return value; otherwise the status is
		 // written into it with toMessage.
		 if (reply != null) {
			 status.toMessage(reply);
		 }
		 return status;
	 }

	 // -------------------------------------------------- Utility methods

	 private static void copyCaptchaData(JSONObject result, GLSUser.GLSSession session)
			 throws JSONException {
		 HashMap<String, Object> userData = session.mUserData;
		 copyData(result, userData, new Key[]{Key.CAPTCHA_DATA, Key.CAPTCHA_MIME_TYPE });
		 // The token is replaced only when the new one is non-empty, so an earlier token survives
		 // a response without one.
		 if (result.has(Key.CAPTCHA_TOKEN.getWire())) {
			 String token = result.get(Key.CAPTCHA_TOKEN.getWire()).toString();
			 if (!TextUtils.isEmpty(token)) {
				 session.mCaptchaToken = token;
			 }
		 }
		 // The data is read back from user data, so if this response carried none, a value left by
		 // an earlier response is decoded again.
		 String encodedBytes = (String)userData.get(Key.CAPTCHA_DATA.getWire());
		 if (encodedBytes != null) {
			 // Base64.decode throws IllegalArgumentException on malformed input, which the calling
			 // methods turn into BAD_REQUEST.
			 byte[] data = Base64.decode(encodedBytes, Base64.DEFAULT);
			 Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			 // Image data that cannot be decoded stores null under captchaBitmap, replacing any
			 // earlier bitmap; the failure is only logged.
			 if (bitmap == null) {
				 Log.e("GLSActivity", "Failed to read bitmap");
			 }
			 userData.put(Key.CAPTCHA_BITMAP.getWire(), bitmap);
		 }
	 }

	 private static void copyData(HashMap<String, Object> userData,
			 JSONStringer req, Key[] keys) throws JSONException {
		 try {
			 // Every call writes version "3" ahead of the copied fields.
			 req.key(Key.VERSION.getWire()).value("3");
			 for (Key key : keys)  {
				 String keyOnWire = key.getWire();
				 // Null and empty values are skipped, so absent fields are left out of the request
				 // instead of being sent as null.
				 String val = (String)userData.get(keyOnWire);
				 if (!TextUtils.isEmpty(val)) {
					 req.key(keyOnWire).value(val);
				 }
			 }
		 } catch (JSONException e) {
			 throw e;
		 }
	 }

	 /**
	  * Copy the keys described by the JSONObject into the userData structure.
	  */
	 private static void copyData(JSONObject result,
			 HashMap<String, Object> userData, Key[] keys) throws JSONException {
		 for (Key key : keys)  {
			 String keyOnWire = key.getWire();
			 if (result.has(keyOnWire)) {
				 // Non-string JSON values are stored as text, so a numeric strength of 3 becomes
				 // "3". Empty strings are skipped, leaving any earlier value in place.
				 String val = result.get(keyOnWire).toString();
				 if (!TextUtils.isEmpty(val)) {
					 userData.put(keyOnWire, val);
				 }
			 }
		 }
	 }
}
