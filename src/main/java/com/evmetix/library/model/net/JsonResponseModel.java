package com.evmetix.library.model.net;

import android.text.TextUtils;
import android.util.Base64;

import com.evmetix.library.CardUtils;
import com.evmetix.library.model.ZipUtil;

import org.json.JSONException;

public class JsonResponseModel {

	/**
	 * Only the exact code "0000" counts; a null model or empty code is a failure.
	 */
	public static boolean isSuccess(JsonResponseModel model) {
		if (model == null)
			return false;
		if (TextUtils.isEmpty(model.resp_code))
			return false;

		if (model.resp_code.equals("0000")) {
			return true;
		}
		return false;
	}

	/**
	 * Strings under 10 characters are rejected. ISO-8859-1 maps each decoded byte to one char, so
	 * the compressed bytes reach ZipUtil unchanged. Any exception yields null, including a null
	 * input, a parsed model whose resp_code is null, and a message piece that is not hex.
	 */
	public static JsonResponseModel getObject(String json) {
		JsonResponseModel model = null;
		try {
			if (json.length() < 10) {
				return null;
			}
			byte[] compressed = Base64.decode(json, Base64.DEFAULT);
			String iso8859 = new String(compressed, "ISO8859-1");
			String json_end = ZipUtil.uncompress(iso8859);
			CardUtils.print("json_end:" + json_end);
			CardUtils.print("json_end_length:" + json_end.length());
			model = JSONHelper.parseObject(json_end,
					JsonResponseModel.class);
			if (model != null) {
				String msg = unicode2String(model.getResp_msg());
				model.setResp_msg(msg);
				if (!model.resp_code.equals("0000")) {
					System.err.println(model.getResp_msg());
				}
			}
		} catch (Exception e) {
			model = null;
		}
		return model;
	}

	public String string2Unicode(String string) {

		StringBuffer unicode = new StringBuffer();

		for (int i = 0; i < string.length(); i++) {

			// 取出每一个字符
			char c = string.charAt(i);

			// 转换为unicode
			unicode.append("\\u" + Integer.toHexString(c));
		}

		return unicode.toString();
	}

	public static String unicode2String(String unicode) {

		StringBuffer string = new StringBuffer();

		String[] hex = unicode.split("\\\\u");

		for (int i = 1; i < hex.length; i++) {

			// 转换出每一个代码点
			int data = Integer.parseInt(hex[i], 16);

			// 追加成string
			string.append((char) data);
		}

		return string.toString();
	}

	public String getApi_name() {
		return api_name;
	}

	public void setApi_name(String api_name) {
		this.api_name = api_name;
	}

	public String getResp_msg() {
		return resp_msg == null ? "" : resp_msg;
	}

	public void setResp_msg(String resp_msg) {
		this.resp_msg = resp_msg;
	}

	public String getResp_code() {
		return resp_code == null ? "" : resp_code;
	}

	public void setResp_code(String resp_code) {
		this.resp_code = resp_code;
	}

	public String getResponse_detail() {
		return response_detail == null ? "" : response_detail;
	}

	public <T> T getResponse_detail(Class<T> clazz) {
		if (response_detail != null) {
			try {
				return JSONHelper.parseObject(response_detail, clazz);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public void setResponse_detail(String response_detail) {
		this.response_detail = response_detail;
	}

	public String getAuth_token() {
		return auth_token;
	}

	public void setAuth_token(String auth_token) {
		this.auth_token = auth_token;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	private String api_name;
	private String resp_msg;
	private String resp_code;
	private String response_detail;

	private String auth_token;
	private String sign;

}
