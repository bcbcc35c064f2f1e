/*
 * Wraps Vert.x JSON parsing; invalid text throws a DecodeException instead of returning null.
 */
package com.galnovex.iuap.webpush.util;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * JSON 转换
 */
public class JsonConvertUtil {

	public static Map<String, Object> parseJSON2Map(String json) {
		return new JsonObject(json).getMap();
	}
}
