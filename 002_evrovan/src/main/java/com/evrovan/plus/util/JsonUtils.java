/*
 * Converts between JSON text and plain Java values. toJson reflects only over fields declared by
 * the object's own class, not its superclasses, and skips static and synthetic fields. fromJson
 * parses one value, then fromJsonValue recursively turns JSONObject into LinkedHashMap, JSONArray
 * into ArrayList and JSON null into Java null. Strings, numbers and booleans are left as the
 * parser produced them.
 */
package com.evrovan.plus.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON与Java对象互转：JSON对象对应Map，数组对应List
 */
public final class JsonUtils {

	/**
	 * 对象转JSON文本：对象的非静态字段，字段名为键
	 */
	public static String toJson(Object object) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : object.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
				// Needed so private fields can be read.
				field.setAccessible(true);
				Object value = field.get(object);
				// JSONObject.put with a null value removes the key, so NULL keeps the field in the
				// output as null.
				json.put(field.getName(), value == null ? JSONObject.NULL : value);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	/**
	 * JSON文本转对象，JSON对象转成Map&lt;String,Object&gt;（嵌套对象同样为Map），数组转成List。
	 * 文本不是合法JSON或与clazz不符时抛出异常
	 */
	public static <T> T fromJson(String json, Class<T> clazz) throws JSONException {
		if (json == null) return null;
		// nextValue reads only the first value, so text after it is not checked; a top-level null
		// returns null.
		Object value = fromJsonValue(new JSONTokener(json).nextValue());
		if (value == null) return null;
		if (clazz.isInstance(value)) {
			return clazz.cast(value);
		}
		// Example: fromJson("[1,2]", Map.class) throws because the parsed value is a List; key
		// order in a Map follows the parsed object.
		throw new JSONException("cannot convert " + value.getClass().getName() + " to " + clazz.getName());
	}

	static Object fromJsonValue(Object value) throws JSONException {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, fromJsonValue(json.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJsonValue(array.get(i)));
			}
			return list;
		}
		return value;
	}
}
