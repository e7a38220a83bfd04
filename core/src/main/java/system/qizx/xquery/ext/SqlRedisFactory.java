package system.qizx.xquery.ext;

/**
 * Holds the Redis connection that the query functions use; the application registers it.
 */
public final class SqlRedisFactory
{
  /**
   * Volatile, so a connection registered on one thread is seen by queries running on other
   * threads.
   */
  private static volatile SqlRedisConnection connection;

  private SqlRedisFactory()
  {
  }

  public static void registryConnection(SqlRedisConnection redis)
  {
    connection = redis;
  }

  /** The registered connection, or null. */
  public static SqlRedisConnection getConnection()
  {
    return connection;
  }
}
