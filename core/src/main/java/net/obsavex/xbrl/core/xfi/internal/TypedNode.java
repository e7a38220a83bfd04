package net.obsavex.xbrl.core.xfi.internal;

import java.math.BigDecimal;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;

/**
 * The engine's view of a numeric fact as a schema-valid instance has it: the same node, whose typed value is its
 * xs:decimal (or xs:date) value, so that $a eq $b and $a + $b compare and add numbers, not text. Queries see it as the fact
 * (it unwraps to the same tree node).
 */
final class TypedNode extends net.sf.saxon.tree.wrapper.AbstractVirtualNode {
	private final AtomicValue value;

	/**
	 * The wrapped node keeps the tree; value only changes what atomizing gives.
	 */
	TypedNode(NodeInfo node, AtomicValue value) {
		this.node = node;
		this.docWrapper = node.getTreeInfo();
		this.value = value;
	}

	TypedNode(NodeInfo node, BigDecimal value) {
		this(node, new BigDecimalValue(value));
	}

	@Override
	public AtomicSequence atomize() throws XPathException {
		// Atomizes to the decimal or date rather than the node's text, so arithmetic and eq see
		// numbers.
		return value;
	}

	@Override
	public SchemaType getSchemaType() {
		return value.getPrimitiveType();
	}

	@Override
	public NodeInfo getParent() {
		return node.getParent();
	}

	@Override
	public AxisIterator iterateAxis(int axisNumber) {
		return node.iterateAxis(axisNumber);
	}

	@Override
	public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
		node.copy(out, copyOptions, locationId);
	}

	private static NodeInfo base(NodeInfo n) {
		// Unwrapping lets a typed view and its plain node compare equal and order as the same
		// node.
		return n instanceof TypedNode ? ((TypedNode) n).node : n;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NodeInfo && node.equals(base((NodeInfo) other));
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals, which goes by the wrapped node only.
		return node.hashCode();
	}

	@Override
	public int compareOrder(NodeInfo other) {
		return node.compareOrder(base(other));
	}
}
