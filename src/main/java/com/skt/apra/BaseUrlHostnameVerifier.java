package com.skt.apra;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class BaseUrlHostnameVerifier implements HostnameVerifier {
	
	@Override
	public boolean verify(String requestedHost, SSLSession session) {
		
		// 서버 주소가 https일 때 요청 호스트가 서버 주소의 호스트와 같은지 확인한다.
		
		boolean valid = false;
		// Any non-https server address makes every host fail.
		final String baseUrl = ApraApplication.getServerAddress();
		if (baseUrl.matches("https://.*")) {
			final String[] segments = baseUrl.split("/");
			valid = requestedHost.equals(segments[2]);
		}

		return valid;
	}
}
