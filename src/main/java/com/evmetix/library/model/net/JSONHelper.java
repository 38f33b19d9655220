package com.evmetix.library.model.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Flat JSON objects to and from beans of String properties. A nested object or array is kept as
 * its JSON text.
 */
class JSONHelper {

	/**
	 * One member per public no-argument getter (getClass left out); an unreadable one is skipped.
	 */
	static String toJSON(Object bean) {
		JSONObject json = new JSONObject();
		for (Method m : bean.getClass().getMethods()) {
			String name = m.getName();
			if (!name.startsWith("get") || name.length() < 4 || name.equals("getClass")
					|| m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			try {
				Object value = m.invoke(bean);
				json.put(propertyName(name.substring(3)), value == null ? JSONObject.NULL : value);
			} catch (Exception e) {
			}
		}
		return json.toString();
	}

	/**
	 * Each member goes to the String setter "set" + name with its first letter upper-cased
	 * (resp_code: setResp_code). Members without a setter are ignored.
	 */
	static <T> T parseObject(String text, Class<T> clazz) throws JSONException {
		JSONObject json = new JSONObject(text);
		T bean;
		try {
			bean = clazz.getDeclaredConstructor().newInstance();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = json.isNull(key) ? null : json.getString(key);
				set(bean, key, value);
			}
		} catch (JSONException e) {
			throw e;
		} catch (Exception e) {
			throw new JSONException(e.toString());
		}
		return bean;
	}

	private static void set(Object bean, String key, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		try {
			bean.getClass().getMethod(setter, String.class).invoke(bean, value);
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * "Sign" gives "sign"; a name that starts with two capitals ("IMEI", "VERSION_SDK") is kept.
	 */
	private static String propertyName(String name) {
		if (name.length() > 1 && Character.isUpperCase(name.charAt(1))) {
			return name;
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
}
