/*
 * Holds bytes as given, with null replaced by an empty array; getBytes returns that same array,
 * not a copy.
 */
package system.qizx.util;

import java.io.Serializable;

/**
 * Binary content held as bytes.
 */
public class Binary implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final byte[] bytes;

  public Binary(byte[] bytes)
  {
    this.bytes = bytes == null ? new byte[0] : bytes;
  }

  public byte[] getBytes()
  {
    return bytes;
  }
}
