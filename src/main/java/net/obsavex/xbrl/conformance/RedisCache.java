/*
 * Serves string values from Redis hashes to the query engine. The constructor reads connection
 * settings, opens a Jedis client and registers with SqlRedisFactory. get fetches a hash field as
 * bytes, and decode first tries Java deserialization of a few basic types, then falls back to
 * UTF-8 text.
 */
package net.obsavex.xbrl.conformance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;

import system.io.FastByteArrayInputStream;
import system.qizx.xquery.ext.SqlRedisConnection;
import system.qizx.xquery.ext.SqlRedisFactory;

class RedisCache implements SqlRedisConnection {
	/**
	 * Class names accepted while deserializing; java.lang.Number is listed because reading a boxed
	 * number also resolves its superclass.
	 */
	private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList("java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
			"java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character"));

	Jedis jedis;
	private Charset charset;

	RedisCache() {
		try {
			charset = Charset.forName("UTF8");
			String host = "localhost";
			int port = 6379;
			String password = "";
			// Without redis.properties the client uses the local host on port 6379 with no
			// password; with it, missing keys fall back to defaults.
			InputStream is = RedisCache.class.getResourceAsStream("/redis.properties");
			if (is != null) {
				ConfigProperties p = new ConfigProperties();
				try {
					p.load(is);
					// 读取Redis配置
					host = p.getString("redis.hostName", "127.0.0.1");
					port = p.getInt32("redis.port", 6379);
					password = p.getString("redis.password", "");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			jedis = new Jedis(host, port);
			// Authentication is sent only for a non-empty password.
			if (!StringUtils.isEmpty(password))
				jedis.auth(password);

			SqlRedisFactory.registryConnection(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public String decode(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new FastByteArrayInputStream(data)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!ALLOWED_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "class not allowed");
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy class not allowed");
				}
			};
			Object o = ois.readObject();
			return o != null ? o.toString() : null;
		} catch (Throwable ex) {
			// Data that is not a serialized object of an allowed type is read as UTF-8 text; null
			// data gives null.
			return data == null ? null : new String(data, charset);
		}
	}

	public byte[] encode(String v) {
		return v == null ? null : v.getBytes(charset);
	}

	@Override
	public String get(String redisKey, String name) {
		return decode(jedis.hget(encode(redisKey), encode(name)));
	}

	@Override
	public boolean hasKey(String redisKey, String name) {
		return jedis.hexists(redisKey, name);
	}

	@Override
	public long getCacheTimestamp(String redisKey) {
		// Always 0; no timestamp is tracked.
		return 0;
	}

}
