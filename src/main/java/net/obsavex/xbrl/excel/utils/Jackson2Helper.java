/*
 * Wraps one shared Jackson ObjectMapper for converting between JSON text and objects; each failure
 * is printed and turned into a null result. Unknown JSON properties are ignored while reading.
 * readValue also dumps the failing JSON into an eson folder under the system temp directory, while
 * parseObject does not.
 */
package net.obsavex.xbrl.excel.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import system.io.IOHelper;

public class Jackson2Helper {

	private static ObjectMapper mapper;
	private static SimpleDateFormat dateFormat;
	static {
		synchronized (Jackson2Helper.class) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			mapper = new ObjectMapper();
			mapper.getSerializationConfig().with(dateFormat);
			try {
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The cast to T is unchecked, so a cls that does not match the caller's variable type fails
	 * with ClassCastException at the caller.
	 */
	public static <T> T readValue(String json, Class<?> cls) {
		try {
			return (T) mapper.readValue(json, cls);
		} catch (JsonParseException e) {
			e.printStackTrace();
			saveToTempFile(json, cls);
		} catch (JsonMappingException e) {
			e.printStackTrace();
			saveToTempFile(json, cls);
		} catch (IOException e) {
			e.printStackTrace();
			saveToTempFile(json, cls);
		}
		return null;
	}

	private static void saveToTempFile(String json, Class<?> cls) {
		String temp = System.getProperty("java.io.tmpdir");
		// The file is named by the current epoch milliseconds, inside an eson subfolder of
		// java.io.tmpdir.
		temp += File.separator + "eson" + File.separator + new Date().getTime() + ".json";
		try {
			IOHelper.saveAsFile(json.getBytes("UTF-8"), temp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null rather than throwing when serialization fails.
	 */
	public static String fromObject(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> T parseObject(String json, Class<?> cls) {
		try {
			return (T) mapper.readValue(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
