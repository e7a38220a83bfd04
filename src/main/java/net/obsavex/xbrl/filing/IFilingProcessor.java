/*
 * Contract for a filing processor: it takes a handler context, options, extend mode and a fund id,
 * determines an instance's extend mode, and processes either a taxonomy set or an instance.
 * DisclosureSystemType.createProcessor returns its implementations.
 */
package net.obsavex.xbrl.filing;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

public interface IFilingProcessor {
    void setHandlerContext(HandlerContext context);

    HandlerContext getHandlerContext();

    ExtendMode checkExtendMode(XbrlInstance instance);

    void setOptions(FilingProcessOptions options);

    FilingProcessOptions getOptions();

    void process(TaxonomySet taxonomy);

    void process(XbrlInstance instance, boolean checkRecusive);

    ExtendMode getExtendMode();

    void setExtendMode(ExtendMode mode);

    void setFundid(String fundid);

    String getFunid();
}
