package net.obsavex.xbrl.excel.formula;

import java.io.InputStream;

import net.obsavex.xbrl.core.XbrlInstance;

class FormulaPackageStreamBuilder extends FormulaLinkbaseBuilder {

	FormulaPackageStreamBuilder(FormulaExecutor executor, XbrlInstance instance) {
		super(executor, instance);
	}

	/**
	 * Returns null in every case, whatever the package contains.
	 */
	InputStream openPackageStream(FormulaPackage pkg) {
		if (pkg.isFormulaCalculation() && pkg.getModelPackage().getModels().size() != 0) {
			return null;
		}
		return null;
	}
}
