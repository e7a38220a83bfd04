/*
 * Loads INI-style text into a map from section name to Properties and writes it back. read feeds
 * lines to parseLine in order, and the transient currentSection and currentProperties fields carry
 * which section the following key lines belong to, so lines must be parsed in file order. Values
 * can then be read, changed or added by section and key, and save writes every section as UTF-8
 * with CRLF line ends.
 */
package net.obsavex.xbrl.excel.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.io.UnicodeReader;

public class IniReader {
  /**
   * ConcurrentHashMap keeps no insertion order, so getSections and save do not follow the file's
   * section order.
   */
  protected Map<String, Properties> sections = new ConcurrentHashMap<String, Properties>();
  private transient String currentSection;
  private transient Properties currentProperties;

  public IniReader() {
  }

  public IniReader(String filename) throws IOException {
    this(filename, "UTF-8");
  }

  public IniReader(String filename, String encoding) throws IOException {
    load(filename, encoding);
  }

  public boolean load(String fileName) throws IOException {
    return load(fileName, "UTF-8");
  }

  /**
   * An empty name or a file that does not exist gives false without reading; the input stream is
   * closed even when reading fails.
   */
  public boolean load(String filename, String encoding) throws IOException {
    boolean flag = false;
    if (!StringUtils.isEmpty(filename)) {
      File f = new File(filename);
      if (f.exists()) {
        FileInputStream fs = new FileInputStream(filename);
        try {
          BufferedReader _reader = new BufferedReader(new UnicodeReader(fs, encoding));
          read(_reader);
          flag = true;
        } finally {
          fs.close();
        }
      }
    }
    return flag;
  }

  /**
   * Returns the map's live key view, so later loads or setValue calls show through.
   */
  public Iterable<String> getSections() {
    return sections.keySet();
  }

  /**
   * An unknown section gives an empty list; key order follows the Properties table, not the file.
   */
  public List<String> getKeys(String section) {
    List<String> rs = new ArrayList<String>();
    Properties properties = sections.get(section);
    if (properties != null) {
      Enumeration e = properties.keys();
      while (e.hasMoreElements()) {
        Object k = e.nextElement();
        if (k != null) {
          rs.add(k.toString());
        }
      }
    }
    return rs;
  }

  /**
   * I/O failures are printed, not thrown; a section with no keys is still written as its header
   * line.
   */
  public void save(String fileName) {
    StringBuilder sb = new StringBuilder();
    try {
      for (Map.Entry<String, Properties> e : sections.entrySet()) {
        sb.append("[").append(e.getKey()).append("]\r\n");
        for (Map.Entry e2 : e.getValue().entrySet()) {
          if (e2.getKey() == null)
            continue;
          sb.append(e2.getKey().toString()).append("=");
          if (e2.getValue() != null)
            sb.append(e2.getValue().toString());
          sb.append("\r\n");
        }
      }
      IOHelper.saveAsFile(sb.toString().getBytes(Charset.forName("UTF-8")), fileName);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  protected void read(BufferedReader reader) throws IOException {
    String str;
    while ((str = reader.readLine()) != null) {
      parseLine(str);
    }
  }

  /**
   * Prints each section name read from a sample file.
   */
  public static void main(String[] args) throws IOException {
    IniReader reader =
        new IniReader("E:\\CoFiles\\Works\\Java\\NEEQ_CLOUD\\doc\\neeq\\template.ini", "UTF-8");
    for (String s : reader.getSections()) {
      System.out.println(s);
    }
  }

  protected void parseLine(String line) {
    line = line.trim();
    // BOM标识处理
    if ((line.length() > 0) && (line.charAt(0) == '\ufeff')) {
      line = line.substring(1);
    }
    // A [name] line starts a new section; a repeated name replaces the earlier section's
    // properties entirely.
    if (line.matches("\\[.*\\]")) {
      this.currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
      this.currentProperties = new Properties();
      this.sections.put(this.currentSection, this.currentProperties);
    } else if (line.matches(".*=.*")) {
      if (this.currentProperties != null) {
        int i = line.indexOf('=');
        String name = line.substring(0, i);
        String value = line.substring(i + 1);
        this.currentProperties.setProperty(name, value);
      }
    } else if (!StringUtils.isEmpty(line) && (this.currentProperties != null)) {
      this.currentProperties.setProperty(line, "");
    }
  }

  public String getValue(String section, String name) {
    Properties p = this.sections.get(section);
    if (p == null) {
      return null;
    }
    return p.getProperty(name);
  }

  /**
   * Creates the section on first use.
   */
  public void setValue(String section, String name, String value) {
    Properties p = this.sections.get(section);
    if (p == null) {
      p = new Properties();
      this.sections.put(section, p);
    }
    p.setProperty(name, value);
  }

  /**
   * Copies a section into a new HashMap; a null reader or a section without keys gives null, not
   * an empty map.
   */
  public static Map<String, Object> getSectionValues(IniReader ini, String section) {
    if (ini == null)
      return null;
    List<String> keys = ini.getKeys(section);
    if (keys == null || keys.size() == 0)
      return null;
    Map<String, Object> tableCfg = new HashMap<String, Object>();
    for (String domain : keys) {
      tableCfg.put(domain, ini.getValue(section, domain));
    }
    return tableCfg;
  }

}
