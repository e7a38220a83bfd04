package system.qizx.api;

import java.net.URL;

import system.qizx.api.util.DefaultModuleResolver;

/**
 * Creates query sessions that share a base location for the modules their queries import.
 */
public class XQuerySessionManager
{
  private final DefaultModuleResolver moduleResolver;

  public XQuerySessionManager(URL moduleBaseURL)
  {
    // -1 stands for the cache size, which the other constructor ignores.
    this(new DefaultModuleResolver(moduleBaseURL), -1);
  }

  /** The cache size is accepted for compatibility; compiled modules are not kept. */
  public XQuerySessionManager(DefaultModuleResolver moduleResolver, int moduleCacheSize)
  {
    // moduleCacheSize is not stored, and every session created here shares this one resolver.
    this.moduleResolver = moduleResolver;
  }

  public XQuerySession createSession()
  {
    return new XQuerySession(moduleResolver);
  }
}
