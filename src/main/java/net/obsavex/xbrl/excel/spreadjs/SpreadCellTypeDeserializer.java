/*
 * Turns JSON into a cell type in two passes. The value is first bound to the base class to read
 * its type name, then bound again to the subclass that name selects.
 */
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class SpreadCellTypeDeserializer extends JsonDeserializer<SpreadBaseCellType> {

	@Override
	public SpreadBaseCellType deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		// The value is read once as a tree so that the same content can be bound twice.
		TreeNode tree = jp.readValueAsTree();

		if (tree == null) {
			return null;
		}

		SpreadBaseCellType base = jp.getCodec().treeToValue(tree, SpreadBaseCellType.class);

		// Name "7" (SpreadComboBoxCellType.TYPE_NAME) yields a combo box type and "6" a button
		// type.
		if (SpreadComboBoxCellType.TYPE_NAME.equals(base.getTypeName())) {
			return jp.getCodec().treeToValue(tree, SpreadComboBoxCellType.class);
		} else if ("6".equals(base.getTypeName())) {
			return jp.getCodec().treeToValue(tree, ButtonCellType.class);
		} else {
			return base;
		}

	}
}
