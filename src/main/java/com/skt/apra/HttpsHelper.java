/*
 * Sends GET requests to the configured server address and returns the result string of each one.
 * The requests cover registration, service-state reporting, policy-update acknowledgement, policy
 * download and policy-version lookup. Each public method builds its URL with a private builder and
 * passes it to fetch, which runs an UrlFetchTask on a single-thread executor and blocks until the
 * task finishes. openConnection prepares a connection: for https it installs a pinned TLS context
 * as the process-wide default and attaches the base-URL hostname verifier, and for any scheme it
 * adds device and state headers read from UserState. A malformed URL, an interrupt or an exception
 * inside the task is printed and leads to a null return.
 */
package com.skt.apra;

import android.content.Context;
import android.os.Build;

import com.skt.apra.log.AppLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Https Connection을 수행하는 Helper 클래스 입니다.
 */
public class HttpsHelper {
	
	/**
	 * One verifier shared by every instance. It accepts a host only when the server address is
	 * https and its host part equals the requested host.
	 */
	private static final HostnameVerifier hostnameVerifier = new BaseUrlHostnameVerifier();
	
	/**
	 * Read by the builders that need UserState (ack and policy version). openConnection uses its
	 * own context parameter instead.
	 */
	Context context = null;

	/**
	 * Https Connection을 수행하는 Helper 클래스의 생성자 입니다.
	 */
	public HttpsHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Https Connection을 수행하는 메소드
	 * 
	 * @param url Connection 주소
	 * @return Http Response 값
	 */
	private String fetch(URL url) {
		AppLog.logVerbose("bgcontrol HttpsHelper", "performHttpsConnection() " + url);

        UrlFetchTask task = new UrlFetchTask(this, url);
        // A new one-thread pool is made on every call. The request runs on that pool's thread
        // while the caller waits in future.get, so each call is still synchronous for the caller.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<String> future = executor.submit(task);
        String response = null;
        try {
            // Blocks until the task ends. An interrupt or an exception thrown by the task leaves
            // response null.
            response = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached after both success and caught failure, so the pool's thread is released on every
        // call.
        executor.shutdown();
		
		AppLog.logVerbose("bgcontrol HttpsHelper", "performHttpsConnection() response = " + response);

		return response;
	}

	/**
	 * Https Connection을 수행하기 위한 Helper 메소드
	 * 
	 * @param url	Connection 주소
	 * @return HttpUrlConnection 값 
	 * @throws IOException
	 */
	HttpURLConnection openConnection(Context context, URL url) throws IOException {
		HttpURLConnection urlConnection = null;
		String protocol = url.getProtocol().toLowerCase();
		if (protocol.equals("https")) {
		    // This replaces the default socket factory for every HttpsURLConnection in the
		    // process, not only this one. It runs before url.openConnection so that the new
		    // connection picks it up.
		    setupPinnedSsl();
		    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		    conn.setHostnameVerifier(hostnameVerifier);
			urlConnection = conn;
		} else {
			urlConnection = (HttpURLConnection) url.openConnection();
			AppLog.logVerbose("bgcontrol getHttpURLConnection", "http openConnection()");
		}
		if (urlConnection != null) {
		    UserState userState = new UserState(context);
			
			// Every connection gets a 10-second connect timeout, no caching and the GET method,
			// whatever the scheme.
			urlConnection.setConnectTimeout(10000);
	        urlConnection.setUseCaches(false);
	        urlConnection.setRequestMethod("GET");
	        
			// The headers carry the stored phone number and token, the device model and SDK level,
			// and the app version code. They also carry the four policy versions (types 0 to 3)
			// and the data usage state. Unset string values are sent as empty strings.
			urlConnection.setRequestProperty("x-verScm", "3");
			urlConnection.setRequestProperty("x-msisdn", userState.getPhoneNumber());
			urlConnection.setRequestProperty("x-aomTkn", userState.getAomToken());
			urlConnection.setRequestProperty("x-model", Build.MODEL);
			urlConnection.setRequestProperty("x-osVer", String.valueOf(Build.VERSION.SDK_INT));
			urlConnection.setRequestProperty("x-apaVer", String.valueOf(userState.getAppVersionCode()));
			urlConnection.setRequestProperty("x-pcVer", String.valueOf(userState.getPcVersion()));
			urlConnection.setRequestProperty("x-pclVer", String.valueOf(userState.getPclVersion()));
			urlConnection.setRequestProperty("x-pglVer", String.valueOf(userState.getPglVersion()));
			urlConnection.setRequestProperty("x-ccVer", String.valueOf(userState.getCcVersion()));
			urlConnection.setRequestProperty("x-limited", String.valueOf(userState.getDataUsageState()));
			int serviceState = userState.getServiceState();
			// All three option flags are "1" only when the stored service state is 3. Any other
			// state, for example 6 or the unset value -1, sends "0" for all three.
			urlConnection.setRequestProperty("x-optSvr", serviceState == 3 ? "1" : "0");
			urlConnection.setRequestProperty("x-optPc", serviceState == 3 ? "1" : "0");
			urlConnection.setRequestProperty("x-optLm", serviceState == 3 ? "1" : "0");
		}

		return urlConnection;
	}

	private URL buildRegisterUrl() throws MalformedURLException {
		// The server address is joined to the path with no separator check. An address that
		// already ends in "/" therefore yields "//request".
		String url = ApraApplication.getServerAddress() + "/request?cmd=register";
        URL registerUrl = new URL(url);

        AppLog.logVerbose("bgcontrol HttpsHelper", "getRegisterUrl() " + registerUrl);
        return registerUrl;
	}

	private URL buildSetServiceUrl(int serviceState) throws MalformedURLException {
        String url = ApraApplication.getServerAddress() + "/request?cmd=setService";
        // All three parameters use the same mapping, where 3 gives "1" and anything else gives
        // "0". For example, serviceState 6 gives "&service=0&common=0&limited=0".
        String function = "&service=" + (serviceState == 3 ? "1" : "0");
        String background = "&common=" + (serviceState == 3 ? "1" : "0");
        String foreground = "&limited=" + (serviceState == 3 ? "1" : "0");
        URL setServiceUrl = new URL(url + function + background + foreground);
        
        AppLog.logVerbose("bgcontrol HttpsHelper", "getSetServiceUrl() " + setServiceUrl);
        return setServiceUrl;
	}
	
	private URL buildUpdateAckUrl(int isUpdatedSuccessfully, int isDataExhausted, int isSessionInitialized, int isUserBlocked) throws MalformedURLException {
        UserState userState = new UserState(context);
        String url = ApraApplication.getServerAddress() + "/request?cmd=ackUpdatePolicy";
        String result = "&result=" + Integer.toString(isUpdatedSuccessfully);
        String limited = "&limited=" + Integer.toString(isDataExhausted);
        String init = "&init=" + Integer.toString(isSessionInitialized);
        String block = "&block=" + Integer.toString(isUserBlocked);
        // The session id is read fresh from preferences. If it was never set, the URL ends in
        // "&sid=".
        String sessionId = "&sid=" + userState.getSessionId();
        URL updateAckUrl = new URL(url + result + limited + init + block + sessionId);
        
        AppLog.logVerbose("bgcontrol HttpsHelper", "getUpdateAckUrl() " + updateAckUrl);
        return updateAckUrl;
	}
	
	private URL buildDownloadPolicyUrl(String url, boolean isDelta) throws MalformedURLException {
        URL downloadPolicyUrl = null;
        // A null path produces no URL, and null is returned to downloadPolicy as the URL.
        if(url == null) {
            AppLog.logVerbose("bgcontrol HttpsHelper", "policyUrl Empty!!");
        } else {
            String policyJsonString = "policy.json";
            // Paths longer than one character get a leading and a trailing slash. For example,
            // "p/v2" becomes "/p/v2/", giving server+"/p/v2/policy.json" for a delta and
            // server+"/p/v2/full/policy.json" for a full download. A path of "/" or "" is left as
            // is, so "" with isDelta yields server+"policy.json".
            if(url.length() > 1 && url.charAt(0) != '/') {
                url = "/" + url;
            }
            if(url.length() > 1 && !url.substring(url.length() - 1).equals("/")) {
                url += "/";
            }
            
            String downloadPolicyUrlString = isDelta ? ApraApplication
                    .getServerAddress()
                    + url + policyJsonString : ApraApplication
                    .getServerAddress()
                    + url + "full/" + policyJsonString;
            downloadPolicyUrl = new URL(downloadPolicyUrlString);
            AppLog.logVerbose("bgcontrol HttpsHelper", "getDownloadPolicyUrl() " + downloadPolicyUrl);
        }
        return downloadPolicyUrl;
	}

	private URL buildPolicyVersionUrl() throws MalformedURLException {
        UserState userState = new UserState(context);
        String url = ApraApplication.getServerAddress() + "/request?cmd=getPolicyVer";
        String sessionId = "&sid=" + userState.getSessionId();
        URL getPolicyVersionUrl = new URL(url + sessionId);
        
        AppLog.logVerbose("bgcontrol HttpsHelper", "getGetPolicyVersionUrl() " + getPolicyVersionUrl);
        return getPolicyVersionUrl;
	}
	
	/**
	 * PinnedTrustManager를 사용하는 SSLContext로 기본 SSLSocketFactory를 설정한다.
	 */
	private void setupPinnedSsl() {
	    // The trust manager receives this helper.
	    TrustManager trustManager = new PinnedTrustManager(this);
	    TrustManager[] trustManagers = {trustManager};
	    try {
	        // If getting or initialising the TLS context fails, the error is printed and the
	        // previous default socket factory stays in effect.
	        SSLContext sslContext = SSLContext.getInstance("TLS");
	        sslContext.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * 서버에 등록을 요청한다.
	 */
	public String register() {
        AppLog.logVerbose("bgcontrol HttpsHelper", "register()");

		String response = null;
		try {
            URL registerUrl = buildRegisterUrl();
            // The result is whatever fetch returns, or null when the URL could not be built.
            response = fetch(registerUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
		
		return response;
	}
	
	/**
	 * 서비스 상태를 서버에 전송한다.
	 */
	public String sendServiceState(int serviceState) {
        AppLog.logVerbose("bgcontrol HttpsHelper", "sendServiceState() serviceState = " + serviceState);

        String response = null;
        try {
            // Both URL building and fetch failures end up as a null response.
            URL setServiceUrl = buildSetServiceUrl(serviceState);
            response = fetch(setServiceUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
		
		return response;
	}
	
	/**
	 * 정책 업데이트 결과를 서버에 전송한다.
	 */
	public String sendUpdateAck(int isUpdatedSuccessfully, int isDataExhausted, int isReset, int isUserBlocked) {
        AppLog.logVerbose("bgcontrol HttpsHelper", "sendUpdateAck() updateResult = " + isUpdatedSuccessfully + ", isDataExhausted = " + isDataExhausted + ", isReset = " + isReset + ", isExcluded = " + isUserBlocked);

        String response = null;
        try {
            // The parameters are copied into the URL as plain integers, and the stored session id
            // is appended.
            URL updateAckUrl = buildUpdateAckUrl(isUpdatedSuccessfully, isDataExhausted, isReset, isUserBlocked);
            response = fetch(updateAckUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

		return response;
	}
	
	/**
	 * 정책 파일을 내려받는다.
	 */
	public String downloadPolicy(String url, boolean isDelta) {
        AppLog.logVerbose("bgcontrol HttpsHelper", "downloadPolicy() url = " + url + ", isDelta = " + isDelta);

        String response = null;
        try {
            // A null path gives a null URL, which is still handed to fetch.
            URL downloadPolicyUrl = buildDownloadPolicyUrl(url, isDelta);
            response = fetch(downloadPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

		return response;
	}
	
    /**
     * 정책 버전 조회 URL로 요청하여 응답을 받는다.
     */
    public String getAomPushMessage() {
        AppLog.logVerbose("bgcontrol HttpsHelper", "getAomPushMessage()");

        String response = null;
        try {
            // This sends the getPolicyVer request with the stored session id.
            URL getPolicyVersionUrl = buildPolicyVersionUrl();
            response = fetch(getPolicyVersionUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return response;
    }
}
