package system.qizx.api.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Finds the library modules a query imports: each location hint is resolved against the base
 * URI of the importing module, or against the base URL given here.
 */
public class DefaultModuleResolver implements ModuleURIResolver
{

  /**
   * May be null. Hints are then resolved against the importing module's base URI alone, or taken
   * as absolute URIs.
   */
  private final URL base;

  public DefaultModuleResolver(URL base)
  {
    this.base = base;
  }

  public URL getBase()
  {
    return base;
  }

  @Override
  public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations)
      throws XPathException
  {
    // Without location hints, the module URI itself is the only location tried.
    String[] hints = locations == null || locations.length == 0 ? new String[] { moduleURI }
        : locations;
    StreamSource[] sources = new StreamSource[hints.length];
    try
    {
      // The importing module's base URI wins, and the base given here is the fallback. With
      // neither, each hint must be an absolute URI.
      URI b = baseURI != null && baseURI.length() > 0 ? new URI(baseURI)
          : base != null ? base.toURI() : null;
      for (int i = 0; i < hints.length; i++)
        sources[i] = new StreamSource(b != null ? b.resolve(hints[i]).toString()
            : new URI(hints[i]).toString());
    }
    catch (URISyntaxException e)
    {
      // One malformed base or hint fails the whole import.
      throw new XPathException("cannot resolve module " + moduleURI + ": " + e.getMessage());
    }
    return sources;
  }
}
