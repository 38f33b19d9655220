/*
 * Robolectric tests of the cloud message format: RequestCloudRecord turns its fields into a
 * form-encoded body with a detached signature, and JsonResponseModel reads Base64 text of
 * gzip-compressed JSON back into fields. The request test first runs card initialisation, on which
 * the signature check depends.
 */
package com.evmetix.library.model.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordano.metrol.AndroidHost;
import com.tordano.metrol.CloudCardTest.Calls;
import com.tordano.metrol.GlobalAppliction;

import cn.com.infosec.mobile.android.InfosecAndroidSecurity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud server's wire format: signed form requests out, zipped JSON envelopes in. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessageTest {

	@Test
	public void requestSignsSortedNonEmptyRawFieldsAndSendsThemFormEncoded() throws Exception {
		Context app = AndroidHost.phone();
		// initialisation gives the device its signing certificate
		Calls init = new Calls("c1001");
		GlobalAppliction.instance.getCloudCard().Initialization(init);
		assertEquals("[]", init.done().errors.toString());
		RequestCloudRecord r = new RequestCloudRecord("898440358120001", "58120001");
		// An empty auth_token is still sent but stays out of the signed text; page, never set, is
		// not sent at all.
		r.setAuth_token("");
		// A space and an ampersand in a value check that the form body encodes values so they
		// survive splitting on & and =, while the signed text keeps them raw.
		r.setCard_id("8800 01&x");
		r.setCount("10");
		r.setUser_id("用户");
		String form = r.toFormString(app);

		Map<String, String> sent = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", -1);
			assertEquals(pair, 2, kv.length);
			sent.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals("8800 01&x", sent.get("card_id"));
		assertEquals("用户", sent.get("user_id"));
		// The timestamp comes from the request object's field, so every form built from it carries
		// the same one.
		assertEquals(r.timestamp, sent.get("timestamp"));
		assertEquals("", sent.get("auth_token"));
		assertFalse(sent.containsKey("page"));
		// The signed text lists every non-empty field except sign, sorted by key and joined with
		// raw, unencoded values.
		String signed = "api_name=cloud.record&app_id=898440358120001&card_id=8800 01&x&count=10&device_type=mobile"
				+ "&format=json&lang=CN&terminal_no=58120001&timestamp=" + r.timestamp + "&user_id=用户&ver=1.0";
		String expected = new InfosecAndroidSecurity(app).DetachedSign(signed.getBytes(), "11111111");
		assertFalse("no signer: initialisation did not get the certificate", expected.isEmpty());
		assertEquals(expected, sent.get("sign"));
		// sent again, the same request carries the same sign
		assertEquals(form, r.toFormString(app));
	}

	/**
	 * Builds a reply as the server sends it: the UTF-8 JSON gzip-compressed, then Base64 with MIME
	 * line breaks.
	 */
	private static String envelope(String json) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getMimeEncoder().encodeToString(zipped.toByteArray());
	}

	@Test
	public void responseEnvelopeIsUnzippedAndItsMessageUnescaped() throws Exception {
		AndroidHost.phone();
		// resp_msg arrives as escaped unicode text that getObject unescapes; response_detail is
		// itself a JSON string parsed into the requested class.
		JsonResponseModel ok = JsonResponseModel.getObject(envelope("{\"resp_code\":\"0000\",\"resp_msg\":\"\\\\u6210\\\\u529f\","
				+ "\"auth_token\":\"T1\",\"response_detail\":\"{\\\"card_id\\\":\\\"8800000000000001\\\"}\"}"));
		// Code 0000 counts as success; 1002 and a missing resp_code do not.
		assertTrue(JsonResponseModel.isSuccess(ok));
		assertEquals("成功", ok.getResp_msg());
		assertEquals("T1", ok.getAuth_token());
		assertEquals("8800000000000001", ok.getResponse_detail(ResponseCloudOpenAccount.class).getCard_id());

		JsonResponseModel refused = JsonResponseModel.getObject(envelope("{\"resp_code\":\"1002\",\"resp_msg\":\"\\\\u4ee4\\\\u724c\"}"));
		assertFalse(JsonResponseModel.isSuccess(refused));
		assertEquals("令牌", refused.getResp_msg());

		assertFalse(JsonResponseModel.isSuccess(JsonResponseModel.getObject(envelope("{\"resp_msg\":\"\\\\u6210\"}"))));
		// getObject returns null, not an exception, for text outside this envelope format.
		assertNull(JsonResponseModel.getObject("MDAwMA=="));
	}
}
