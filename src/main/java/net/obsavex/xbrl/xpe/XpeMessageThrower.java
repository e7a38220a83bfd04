/*
 * Abstract base that fetches message templates from the "Xpe" group under a prefix chosen by the
 * subclass and throws them as XpeException. The throwMessage methods fill a template with the
 * offending value or use a key directly, and cloneMessage formats a message without throwing.
 * Subclasses supply the taxonomy set that getConcept2 searches by prefixed name.
 */
package net.obsavex.xbrl.xpe;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.messages.MessageGroup;
import net.obsavex.xbrl.core.messages.MessageManager;
import net.obsavex.xbrl.xpe.model.MetaConcept;

/**
 * 提供错误消息抛出抽像类.
 */
abstract class XpeMessageThrower {
  private MessageGroup messages;

  abstract TaxonomySet getTaxonomySet();

  XpeMessageThrower(String messagePrifix) {
    // The message group is looked up once per instance, when the object is constructed.
    messages = MessageManager.getMessageGroup("Xpe", messagePrifix);
  }

  /**
   * Fills template "10" with the offending value and never returns normally; the methods for keys
   * 16, 17, 14 and 15 work the same way.
   */
  void throwMessage10(String bad) throws XpeException {
    XbrlMessage msg = messages.getMessage("10").CloneMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  void throwMessage16(String bad) throws XpeException {
    XbrlMessage msg = messages.getMessage("16").CloneMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  void throwMessage17(String bad) throws XpeException {
    XbrlMessage msg = messages.getMessage("17").CloneMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  void throwMessage14(String bad) throws XpeException {
    XbrlMessage msg = messages.getMessage("14").CloneMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  void throwMessage15(String bad) throws XpeException {
    XbrlMessage msg = messages.getMessage("15").CloneMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  void throwMessageByKey(String bad) throws XpeException {
    // The argument is the message key itself, and the template is used without parameters.
    XbrlMessage msg = messages.getMessage(bad);
    throw new XpeException(msg.getMessage());
  }

  XbrlMessage cloneMessage(String key, Object[] params) {
    return messages.getMessage(key).CloneMessage(params);
  }

  void throwMessageWithArg(String key, Object param0) throws XpeException {
    XbrlMessage msg = messages.getMessage(key).CloneMessage(param0);
    throw new XpeException(msg.getMessage());
  }

  XbrlConcept getConcept2(MetaConcept meta) {
    return getTaxonomySet().getConcept(meta.getPrefixedName());
  }

}
