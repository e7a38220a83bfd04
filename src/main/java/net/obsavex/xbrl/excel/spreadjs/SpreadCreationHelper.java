/*
 * Implements the POI creation factory for this spreadsheet model. Only rich text strings are built
 * here; every other factory method returns null, so callers must check results before use.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.ExtendedColor;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

public class SpreadCreationHelper implements CreationHelper {

	/**
	 * The text is wrapped as given in a SpreadRichTextString.
	 */
	@Override
	public RichTextString createRichTextString(String text) {
		return new SpreadRichTextString(text);
	}

	@Override
	public DataFormat createDataFormat() {
		return null;
	}

	@Override
	public Hyperlink createHyperlink(int type) {
		return null;
	}

	@Override
	public Hyperlink createHyperlink(HyperlinkType type) {
		return null;
	}

	@Override
	public FormulaEvaluator createFormulaEvaluator() {
		return null;
	}

	@Override
	public ExtendedColor createExtendedColor() {
		return null;
	}

	@Override
	public ClientAnchor createClientAnchor() {
		return null;
	}

	/**
	 * Area references are not parsed; both overloads return null whatever the input.
	 */
	public AreaReference createAreaReference(String reference) {
		return null;
	}

	public AreaReference createAreaReference(CellReference topLeft, CellReference bottomRight) {
		return null;
	}

}
