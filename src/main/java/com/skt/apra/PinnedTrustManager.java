package com.skt.apra;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server chain only if a certificate in it, reached from the first one through valid
 * issuer links, is signed by the CA read from the "public.pem" asset. Each certificate walked must
 * be within its validity period.
 */
class PinnedTrustManager implements X509TrustManager {
	final HttpsHelper httpsHelper;

	PinnedTrustManager(HttpsHelper httpsHelper) {
		this.httpsHelper = httpsHelper;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		boolean untrusted = true;

		try {
			InputStream cert = httpsHelper.context.getAssets().open("public.pem");
			
			X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cert);
			
			// The chain must lead from the server certificate, link by link, to a certificate signed by the pinned CA
			if (chain != null) {
				for (int i = 0; i < chain.length; i++) {
					// An expired or not yet valid certificate throws CertificateException here.
					chain[i].checkValidity();
					if (isSignedBy(chain[i], ca.getPublicKey())) {
						untrusted = false;
						break;
					}
					// Stop walking when there is no next certificate, the next one is not a CA
					// (basic constraints -1), or it did not sign the current one.
					if (i + 1 >= chain.length || chain[i + 1].getBasicConstraints() == -1 || !isSignedBy(chain[i], chain[i + 1].getPublicKey())) {
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Also thrown when chain is null or the asset cannot be read, since untrusted then stays
		// true.
		if (untrusted) throw new CertificateException();
	}

	/**
	 * A key that does not verify the signature gives false; a CertificateException from verify
	 * propagates.
	 */
	private static boolean isSignedBy(X509Certificate certificate, PublicKey key) throws CertificateException {
		try {
			certificate.verify(key);
			return true;
		} catch (InvalidKeyException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return false;
		} catch (SignatureException e) {
			return false;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
