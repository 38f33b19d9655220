/*
 * Stand-in for cn.com.infosec.mobile.android.InfosecAndroidSecurity, the vendor certificate and
 * signing SDK, as called by com.evmetix.library.CloudCard.loadCa and JsonRequestModel's signing.
 * Uses java.security only: CreateP10 makes an RSA key pair and a PKCS#10 request (DER written
 * here), ImportCert keeps the issued certificate with its key, DetachedSign signs with that key.
 * The signer (key + certificate) is static and is also kept in the app's preferences file
 * "infosec", so a restarted app keeps its DN. All texts are Base64.
 */
package cn.com.infosec.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public class InfosecAndroidSecurity {

	private static final String PREFS = "infosec";
	// AlgorithmIdentifier sha1WithRSAEncryption (1.2.840.113549.1.1.5), NULL parameters
	private static final byte[] SHA1_RSA = { 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xF7, 0x0D, 0x01, 0x01, 0x05, 0x05, 0x00 };

	private static KeyPair pending;
	private static PrivateKey signerKey;
	private static X509Certificate signerCert;

	public String getLastErrnum = "";

	private final SharedPreferences prefs;

	public InfosecAndroidSecurity(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (InfosecAndroidSecurity.class) {
			if (signerCert == null && prefs.contains("cert")) {
				try {
					signerKey = KeyFactory.getInstance("RSA").generatePrivate(
							new PKCS8EncodedKeySpec(Base64.decode(prefs.getString("key", ""), Base64.DEFAULT)));
					signerCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
							new ByteArrayInputStream(Base64.decode(prefs.getString("cert", ""), Base64.DEFAULT)));
				} catch (Exception e) {
					signerKey = null;
					signerCert = null;
				}
			}
		}
	}

	/**
	 * A new RSA key pair of the given size and the PKCS#10 request for dn, signed SHA1withRSA (the
	 * only algorithm the library asks for). The pin is not used. "" on failure.
	 */
	public String CreateP10(String dn, String alg, String bits, String pin) {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(Integer.parseInt(bits));
			KeyPair kp = gen.generateKeyPair();
			byte[] info = der(0x30, der(0x02, new byte[] { 0 }), new X500Principal(dn).getEncoded(),
					kp.getPublic().getEncoded(), der(0xA0));
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(kp.getPrivate());
			s.update(info);
			byte[] sig = s.sign();
			byte[] bitString = new byte[sig.length + 1];
			System.arraycopy(sig, 0, bitString, 1, sig.length);
			synchronized (InfosecAndroidSecurity.class) {
				pending = kp;
			}
			return Base64.encodeToString(der(0x30, info, SHA1_RSA, der(0x03, bitString)), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * p7: Base64 of a DER certificate (or PKCS#7 chain) holding the public key of the last
	 * CreateP10. Keeps that certificate and key as the signer: getLastErrnum "00000000", else
	 * "80000001".
	 */
	public void ImportCert(String p7, String pin) {
		getLastErrnum = "80000001";
		try {
			synchronized (InfosecAndroidSecurity.class) {
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(
						new ByteArrayInputStream(Base64.decode(p7, Base64.DEFAULT)))) {
					if (pending != null && Arrays.equals(c.getPublicKey().getEncoded(), pending.getPublic().getEncoded())) {
						signerKey = pending.getPrivate();
						signerCert = (X509Certificate) c;
						pending = null;
						prefs.edit().putString("key", Base64.encodeToString(signerKey.getEncoded(), Base64.NO_WRAP))
								.putString("cert", Base64.encodeToString(signerCert.getEncoded(), Base64.NO_WRAP)).commit();
						getLastErrnum = "00000000";
						return;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The subject DN of the signer certificate; "no signer" before one is imported (never "", the
	 * library's stored DN after a clean, or a new phone would skip the CA step).
	 */
	public String GetSignerCertInfo(int type) {
		synchronized (InfosecAndroidSecurity.class) {
			return signerCert == null ? "no signer" : signerCert.getSubjectX500Principal().getName();
		}
	}

	/**
	 * SHA1withRSA signature of data with the signer key, "" without a signer.
	 */
	public String DetachedSign(byte[] data, String pin) {
		try {
			synchronized (InfosecAndroidSecurity.class) {
				if (signerKey == null) {
					return "";
				}
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(signerKey);
				s.update(data);
				return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			return "";
		}
	}

	// DER: tag, definite length, the parts one after another
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			body.write(p, 0, p.length);
		}
		int len = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len);
		}
		out.write(body.toByteArray(), 0, len);
		return out.toByteArray();
	}
}
