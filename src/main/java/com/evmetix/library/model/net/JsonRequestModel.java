/*
 * Serializes a request object's public String fields in two ways. The first is sorted, skips empty
 * values and is not encoded; it is the text signed by InfosecAndroidSecurity. The second is a
 * URL-encoded form body that carries that sign. Subclasses add their own public fields, and
 * getFields picks these up together with the common ones. HandInfo separately gathers device and
 * SIM details from Build and TelephonyManager for JSON output.
 */
package com.evmetix.library.model.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.com.infosec.mobile.android.InfosecAndroidSecurity;

import com.evmetix.library.CardUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Every public field, including those in subclasses, must be a String. Both serializers cast each
 * value, and any other type throws ClassCastException, which neither method catches.
 */
public abstract  class JsonRequestModel {

	public String sign;

	/**
	 * This is a method, not a field, so it plays no part in signing or in the form; the sign field
	 * is the one that gets filled.
	 */
	public  String getSign(){
		return null;
	}

	public String api_name;
	public String ver = "1.0";

	public String terminal_no;

	public String app_id;

	/**
	 * Set when the object is created, not when it is sent, using the device's default time zone.
	 */
	public String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
	.format(new Date());
	public String format = "json";
	public String device_type = "mobile";
	public String lang = "CN";

	// ==================para-end=====================================
	public String auth_token;

	/**
	 * Inner class, so it needs an enclosing request to be built. Each telephony read has its own
	 * try, so a value that fails becomes "" and the others are kept. IMEI is not filled here and
	 * stays null unless setIMEI is called, and PHONE_TYPE is always empty.
	 */
	public class HandInfo {
		public HandInfo(Context context) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				VERSION_RELEASE = Build.VERSION.RELEASE;
				VERSION_SDK = "" + Build.VERSION.SDK_INT;
				MANUFACTURER = Build.MANUFACTURER;
				CC_MODEL = Build.MODEL;
				try{
					DEVICEID = telephonyManager.getDeviceId();
				}catch(Exception e){
					DEVICEID="";
				}
				try{
					SIM_SERIAL_NUMBER = telephonyManager.getSimSerialNumber();

				}catch(Exception e){
					SIM_SERIAL_NUMBER="";
				}
				try{
					SIM_COUNTRY_ISO = telephonyManager.getSimCountryIso();
				}catch(Exception e){
					SIM_COUNTRY_ISO="";
				}
				try{
					SIM_STATE = telephonyManager.getSimState() + "";
				}catch(Exception e){
					SIM_STATE="";
				}
				try{
					PHONE_TYPE = "";
				}catch(Exception e){
					PHONE_TYPE="";
				}
				try{
					NETWORK_OPERATOR_NAME = telephonyManager
					.getNetworkOperatorName();
				}catch(Exception e){
					NETWORK_OPERATOR_NAME="";
				}
				try{
					DEVICE_SOFTWARE_VERSION = telephonyManager
					.getDeviceSoftwareVersion();
				}catch(Exception e){
					DEVICE_SOFTWARE_VERSION="";
				}
				try{
					NETWORK_TYPE = telephonyManager.getNetworkType() + "";
				}catch(Exception e){
					NETWORK_TYPE="";
				}
			} catch (Exception e) {

			}

		}

		public String toJson() {
			return JSONHelper.toJSON(this);
		}

		public String getSign() {
			return "not sign data";
		}

		public String getIMEI() {
			return IMEI;
		}

		public void setIMEI(String iMEI) {
			IMEI = iMEI;
		}

		public String getVERSION_RELEASE() {
			return VERSION_RELEASE;
		}

		public void setVERSION_RELEASE(String vERSION_RELEASE) {
			VERSION_RELEASE = vERSION_RELEASE;
		}

		public String getVERSION_SDK() {
			return VERSION_SDK;
		}

		public void setVERSION_SDK(String vERSION_SDK) {
			VERSION_SDK = vERSION_SDK;
		}

		public String getMANUFACTURER() {
			return MANUFACTURER;
		}

		public void setMANUFACTURER(String mANUFACTURER) {
			MANUFACTURER = mANUFACTURER;
		}

		public String getCC_MODEL() {
			return CC_MODEL;
		}

		public void setCC_MODEL(String cC_MODEL) {
			CC_MODEL = cC_MODEL;
		}

		public String getDEVICEID() {
			return DEVICEID;
		}

		public void setDEVICEID(String dEVICEID) {
			DEVICEID = dEVICEID;
		}

		public String getSIM_SERIAL_NUMBER() {
			return SIM_SERIAL_NUMBER;
		}

		public void setSIM_SERIAL_NUMBER(String sIM_SERIAL_NUMBER) {
			SIM_SERIAL_NUMBER = sIM_SERIAL_NUMBER;
		}

		public String getSIM_STATE() {
			return SIM_STATE;
		}

		public void setSIM_STATE(String sIM_STATE) {
			SIM_STATE = sIM_STATE;
		}

		public String getSIM_COUNTRY_ISO() {
			return SIM_COUNTRY_ISO;
		}

		public void setSIM_COUNTRY_ISO(String sIM_COUNTRY_ISO) {
			SIM_COUNTRY_ISO = sIM_COUNTRY_ISO;
		}

		public String getPHONE_TYPE() {
			return PHONE_TYPE;
		}

		public void setPHONE_TYPE(String pHONE_TYPE) {
			PHONE_TYPE = pHONE_TYPE;
		}

		public String getNETWORK_OPERATOR_NAME() {
			return NETWORK_OPERATOR_NAME;
		}

		public void setNETWORK_OPERATOR_NAME(String nETWORK_OPERATOR_NAME) {
			NETWORK_OPERATOR_NAME = nETWORK_OPERATOR_NAME;
		}

		public String getDEVICE_SOFTWARE_VERSION() {
			return DEVICE_SOFTWARE_VERSION;
		}

		public void setDEVICE_SOFTWARE_VERSION(String dEVICE_SOFTWARE_VERSION) {
			DEVICE_SOFTWARE_VERSION = dEVICE_SOFTWARE_VERSION;
		}

		public String getNETWORK_TYPE() {
			return NETWORK_TYPE;
		}

		public void setNETWORK_TYPE(String nETWORK_TYPE) {
			NETWORK_TYPE = nETWORK_TYPE;
		}

		private String IMEI, VERSION_RELEASE, VERSION_SDK, MANUFACTURER,
		CC_MODEL, DEVICEID;
		private String SIM_SERIAL_NUMBER, SIM_COUNTRY_ISO, SIM_STATE,
		PHONE_TYPE, NETWORK_OPERATOR_NAME, DEVICE_SOFTWARE_VERSION;
		private String NETWORK_TYPE;
	}

	/**
	 * 返回签名数据
	 */
	private String getParamSign(Context context) {
		// Names are sorted with String.compareTo, so uppercase sorts before lowercase, and fields
		// that are null or "" are dropped. For example, api_name="login", ver="1.0" and sign=null
		// give "api_name=login&ver=1.0". Values are joined as they are, with no URL encoding.
		StringBuilder params = new StringBuilder();
		Field[] fs = this.getClass().getFields();
		String fieldNames[] = new String[fs.length];

		try {

			for (int i = 0; i < fs.length; i++) {
				fieldNames[i] = fs[i].getName();
			}

			Arrays.sort(fieldNames);
			for (int i = 0; i < fs.length; i++) {
				String name = fieldNames[i];
				// Looks each field up again by name, because the sorted array holds names only.
				Field field = this.getClass().getField(name);
				String value = (String) field.get(this);
				if (value == null || value.equals("")) {
					continue;
				}
				if (params.length() == 0)
					params.append(fieldNames[i] + "=" + value);
				else
					params.append("&" + fieldNames[i] + "=" + value);
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The joined text is turned into bytes with the platform default charset and signed with a
		// fixed second argument.
		InfosecAndroidSecurity ssl = new InfosecAndroidSecurity(context);
		CardUtils.print("params: " + params.toString());
		return ssl.DetachedSign(params.toString().getBytes(), "11111111");
	}

	public void setAuth_token(String auth_token) {
		this.auth_token = auth_token;
	}

	public String toFormString(Context context) {
		// The sign is computed first so that it is sent as a field. Form order follows getFields,
		// which Java leaves unspecified. Empty values are sent as "name=", unlike in the signed
		// string. A sign from an earlier send is cleared first, so it is not signed itself.
		this.sign = null;
		this.sign = getParamSign(context);

		StringBuilder params = new StringBuilder();
		Field[] fs = this.getClass().getFields();
		try {
			for (Field f : fs) {
				// Only null is skipped, so an empty field is still sent. URLEncoder with UTF-8
				// turns the space in timestamp into "+" and its colons into "%3A".
				String value = (String) f.get(this);

				if (value == null) {
					continue;
				}

				if (params.length() == 0)
					params.append(f.getName()
							+ "="
							+ URLEncoder.encode((String) f.get(this), "UTF-8"));
				else
					params.append("&"
							+ f.getName()
							+ "="
							+ URLEncoder.encode((String) f.get(this), "UTF-8"));
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return params.toString();
	}

}
