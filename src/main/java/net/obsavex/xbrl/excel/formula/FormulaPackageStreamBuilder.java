package net.obsavex.xbrl.excel.formula;

import java.io.IOException;
import java.io.InputStream;

import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlInstance;

import system.io.FastByteArrayOutputStream;

class FormulaPackageStreamBuilder extends FormulaLinkbaseBuilder {

	FormulaPackageStreamBuilder(FormulaExecutor executor, XbrlInstance instance) {
		super(executor, instance);
	}

	/**
	 * The package's model formula linkbase as a stream: the generic-link linkbase that the models'
	 * formulas go into. Null when formula calculation is off, the package has no models, or the
	 * linkbase cannot be built or saved.
	 */
	InputStream openPackageStream(FormulaPackage pkg) {
		if (pkg.isFormulaCalculation() && pkg.getModelPackage().getModels().size() != 0) {
			if (ensureLinkbase(null) == null)
				return null;
			ensureNamespace(QNameConstants.genericLink);
			addRoleRef(LINK_ROLE);
			try {
				FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
				linkbase.getOwnerDocument().save(fos);
				return fos.getInputStream();
			} catch (IOException e) {
				executor.calculateSession.error(e.getMessage());
			}
		}
		return null;
	}
}
