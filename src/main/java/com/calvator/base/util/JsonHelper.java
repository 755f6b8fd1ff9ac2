/*
 * Serializes any object to indented JSON, so callers get a string without handling a checked
 * exception.
 */
package com.calvator.base.util;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;

/**
 * The Class JsonHelper
 */
public class JsonHelper {

	/**
	 * Pretty-printed JSON from swagger-core's own mapper, which writes OpenAPI 3.0 models as the
	 * specification has them.
	 */
	public static String toJSONString(Object object) {
		try {
			return Json.pretty().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// JsonProcessingException is an IOException, which is what allows it to be wrapped in
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}
}
