package system.qizx.xquery.ext;

/**
 * A Redis store that queries read through the redis functions of {@link SqlConnection}: hash
 * fields by key and name.
 */
public interface SqlRedisConnection
{
  /** Value of a field of the hash at a key, or null. */
  String get(String redisKey, String name);

  /**
   * True when the hash at redisKey has a field of that name, whatever its value.
   */
  boolean hasKey(String redisKey, String name);

  /** Time the hash at a key was cached (milliseconds), 0 when unknown. */
  long getCacheTimestamp(String redisKey);
}
