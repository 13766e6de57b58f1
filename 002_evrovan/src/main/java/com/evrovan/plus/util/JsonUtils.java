package com.evrovan.plus.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON与Java对象互转：JSON对象对应Map，数组对应List
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * 对象转JSON文本。Map、集合、数组、基本类型按值转换，其他对象按其非静态字段转换
	 */
	public static String toJson(Object object) {
		Object value = toJsonValue(object);
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return value.toString();
		}
		// 单个值：用数组包一层得到合法的JSON文本再去掉括号
		String text = new JSONArray().put(value).toString();
		return text.substring(1, text.length() - 1);
	}

	/**
	 * JSON文本转对象，JSON对象转成Map&lt;String,Object&gt;（嵌套对象同样为Map），数组转成List。
	 * 文本不是合法JSON或与clazz不符时抛出异常
	 */
	public static <T> T fromJson(String json, Class<T> clazz) throws JSONException {
		if (json == null) return null;
		Object value = fromJsonValue(new JSONTokener(json).nextValue());
		if (value == null) return null;
		if (clazz.isInstance(value)) {
			return clazz.cast(value);
		}
		if (clazz == String.class) {
			return clazz.cast(String.valueOf(value));
		}
		throw new JSONException("cannot convert " + value.getClass().getName() + " to " + clazz.getName());
	}

	static Object toJsonValue(Object object) {
		if (object == null) {
			return JSONObject.NULL;
		}
		if (object instanceof JSONObject || object instanceof JSONArray
				|| object instanceof String || object instanceof Number || object instanceof Boolean) {
			return object;
		}
		if (object instanceof Character || object instanceof Enum) {
			return object.toString();
		}
		try {
			if (object instanceof Map) {
				JSONObject json = new JSONObject();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
					json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
				}
				return json;
			}
			if (object instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object item : (Collection<?>) object) {
					array.put(toJsonValue(item));
				}
				return array;
			}
			if (object.getClass().isArray()) {
				JSONArray array = new JSONArray();
				int length = Array.getLength(object);
				for (int i = 0; i < length; i++) {
					array.put(toJsonValue(Array.get(object, i)));
				}
				return array;
			}
			JSONObject json = new JSONObject();
			for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
						continue;
					}
					if (json.has(field.getName())) continue;
					field.setAccessible(true);
					json.put(field.getName(), toJsonValue(field.get(object)));
				}
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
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
