/*
 * Base of the request models: tranCode, plus flattening of public String fields into JSON.
 */
package com.tordano.metrol.RequestModel;

import com.tordano.metrol.Utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求报文的公共部分：交易码，以及把所有已赋值的公有字符串字段放进一个平铺的JSON对象
 */
public class BaseRequest {
	public String tranCode;

	public JSONObject getJsonParams() {
		JSONObject params = new JSONObject();
		// getFields includes inherited public fields, so tranCode appears together with each
		// subclass's fields. Null fields are left out rather than written as JSON null.
		for (Field field : getClass().getFields()) {
			if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				Object value = field.get(this);
				if (value != null) {
					params.put(field.getName(), value);
				}
			} catch (IllegalAccessException e) {
				Utils.printException(e);
			} catch (JSONException e) {
				Utils.printException(e);
			}
		}
		return params;
	}
}
