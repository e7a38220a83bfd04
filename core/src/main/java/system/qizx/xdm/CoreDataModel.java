package system.qizx.xdm;

import java.io.Serializable;

/**
 * Settings shared by the documents made with it: the base URI given to a new document.
 */
public class CoreDataModel implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String baseURI;

  public CoreDataModel(String baseURI)
  {
    // Kept as given, null included; nothing here checks or resolves the URI.
    this.baseURI = baseURI;
  }

  public String getBaseURI()
  {
    return baseURI;
  }
}
