/*
 * loadBytes reads a whole file into memory in one call, and saveString replaces a file's content
 * with UTF-8 text.
 */
package system.qizx.util.basic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file reads and writes.
 */
public final class FileUtil
{
  private FileUtil()
  {
  }

  public static byte[] loadBytes(String path) throws IOException
  {
    return Files.readAllBytes(new File(path).toPath());
  }

  /** Writes text as UTF-8 to a file, replacing it. */
  public static void saveString(String text, String path) throws IOException
  {
    File f = new File(path);
    // Missing parent directories are made first; a null text writes an empty file.
    if (f.getAbsoluteFile().getParentFile() != null)
      f.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(f.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
  }
}
