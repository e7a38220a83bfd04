/*
 * Creates a resolver for one report that asks the report's storage first and then the storage's
 * base resolver. It returns the first InputSource that has a byte stream. Otherwise it returns a
 * source holding the last system id either one produced.
 */
package net.obsavex.xbrl.xpe;

import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.xml.sax.InputSource;

import system.xml.XmlUrlResolver;

/**
 * 组装资源解析器.
 * <p>
 * 先从报告存储解析资源，找不到内容时再用存储的公共解析器.
 */
class XpeResolverFactory {
  private static class StorageUrlResolver extends XbrlUrlResolver {
    private XpeStorage storage;
    private XpeReport report;
    private XmlUrlResolver xmlResolver = new XmlUrlResolver();

    private StorageUrlResolver(XpeReport report, XpeStorage storage) {
      this.storage = storage;
      this.report = report;
    }

    @Override
    public InputSource resolveEntity(String ns, String schemaLocation,
        String baseUri) {
      String last = null;

      // 报告存储优先
      InputSource inputSource = xmlResolver.resolveEntity(ns, schemaLocation,
          baseUri);
      inputSource = storage.resolve(report, inputSource.getSystemId());
      if (inputSource != null) {
        last = inputSource.getSystemId();
        // A storage hit without a byte stream only records its id, and resolution moves on to the
        // base resolver.
        if (inputSource.getByteStream() != null)
          return inputSource;
      }

      // public on next
      if (storage.getBaseResolver() != null) {
        InputSource public_resolved = storage.getBaseResolver().resolveEntity(
            ns, schemaLocation, baseUri);
        if (public_resolved != null) {
          last = public_resolved.getSystemId();
          if (public_resolved.getByteStream() != null)
            return public_resolved;
        }
      }

      // When neither source supplies content, the system id is the last one seen, or null if
      // neither returned a source.
      return new InputSource(last);
    }
  }

  static XbrlUrlResolver createResolver(XpeReport report, XpeStorage storage) {
    return new StorageUrlResolver(report, storage);
  }

}
