/*
 * Navigation helpers over the qizx XDM tree that find child elements by local name or QName,
 * follow a path of names, test ancestry and collect descendants. Most methods walk
 * getFirstChild/getNextSibling chains by hand and return the first match in document order or
 * null. The getDescendants/getChildren variants instead drive a qizx node sequence through
 * QNameFilter. GetTypedChildren and its collect helpers gather every match but stop descending at
 * a matched element, and they swallow exceptions so a partial list comes back.
 */
package net.obsavex.xbrl.excel.utils;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.NodeFilter;
import system.qizx.xdm.NodeSequenceBase;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class XdmHelper {
	/**
	 * 按本地名称获取第一个直接子元素
	 */
	public static XdmElement element(XdmNode curr, String localName) {
		// A null name or null node gives null; only direct children are checked, by local name
		// alone, and the first match is returned.
		if (localName == null)
			return null;

		if (curr != null) {
			for (XdmNode child = curr.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeNature() == Node.ELEMENT) {
					if (localName.equals(child.getLocalName())) {
						return (XdmElement) child;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 按两级本地名称获取子元素
	 */
	public static XdmElement element(XdmNode curr, String localName1, String localName2) {
		if (localName1 == null)
			return null;

		if (curr != null) {
			XdmElement ele1 = null;
			// Only the first child named localName1 is searched; if it lacks a localName2 child,
			// later siblings with the same first name are not tried.
			for (XdmNode child = curr.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeNature() == Node.ELEMENT) {
					if (localName1.equals(child.getLocalName())) {
						ele1 = (XdmElement) child;
						break;
					}
				}
			}
			if (ele1 != null) {
				for (XdmNode child = ele1.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeNature() == Node.ELEMENT) {
						if (localName2.equals(child.getLocalName())) {
							return (XdmElement) child;
						}
					}
				}
				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 第一个元素
	 */
	public static XdmElement firstElement(XdmNode curr) {
		if (curr != null) {
			// Text, comment and other non-element children are skipped.
			for (XdmNode child = curr.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeNature() == Node.ELEMENT) {
					return (XdmElement) child;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * 判断child是否为parent的后代元素
	 */
	public static boolean isDecedantOf(XdmElement child, XdmElement parent) {
		// The walk starts at the parent, so an element is not its own descendant, and ancestors
		// are compared by reference.
		XdmElement ele = child.getParent();
		while (ele != null) {
			if (ele == parent) {
				return true;
			}
			ele = ele.getParent();
		}
		return false;
	}

	/**
	 * Node filter accepting only elements whose full QName equals the one given; a
	 * DataModelException while checking a node prints its trace and rejects the node.
	 */
	static class QNameFilter implements NodeFilter {
		public QNameFilter(QName qn) {
			name = qn;
		}

		public int getNodeKind() {
			return Node.ELEMENT;
		}

		public boolean accepts(Node node) {
			try {
				if (!node.isElement()) {
					return false;
				}
				if (!node.getNodeName().equals(name)) {
					return false;
				}
				return true;
			} catch (DataModelException e) {
				e.printStackTrace();
				return false;
			}
		}

		public boolean accepts(int nodeKind, QName qName) {
			if (nodeKind != Node.ELEMENT) {
				return false;
			}
			if (name.equals(qName)) {
				return true;
			}
			return false;
		}

		public boolean needsNode() {
			return true;
		}

		public boolean staticallyCheckable() {
			return false;
		}

		private QName name;
	}

	/**
	 * 获取直接子元素与间接子元素的列表
	 */
	public static List<XdmElement> descendants(XdmElement thisElement, QName ename) {
		List<XdmElement> al = new ArrayList<XdmElement>();
		// Every matching descendant is collected in sequence order; an EvaluationException prints
		// its trace and returns whatever was gathered so far.
		NodeSequenceBase desc = thisElement.getDescendants(new QNameFilter(ename));
		try {
			while (desc.next()) {
				if (desc.isNode()) {
					XdmElement xde = (XdmElement) desc.getNode();
					if (xde != null) {
						al.add(xde);
					}
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return al;
	}

	/**
	 * 获得第一个匹配的后代元素
	 */
	public static XdmElement descendantAny(XdmElement thisElement, QName ename) {
		// Stops at the first matching descendant; null when none matches or evaluation fails.
		NodeSequenceBase desc = thisElement.getDescendants(new QNameFilter(ename));
		try {
			while (desc.next()) {
				if (desc.isNode()) {
					XdmElement xde = (XdmElement) desc.getNode();
					if (xde != null) {
						return xde;
					}
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获得第一个匹配的直接子元素
	 */
	public static XdmElement childrenAny(XdmElement thisElement, QName ename) {
		// Same as descendantAny, but over direct children only.
		NodeSequenceBase desc = thisElement.getChildren(new QNameFilter(ename));
		try {
			while (desc.next()) {
				if (desc.isNode()) {
					XdmElement xde = (XdmElement) desc.getNode();
					if (xde != null) {
						return xde;
					}
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 递归查找第一个匹配的后代元素
	 */
	public static XdmElement findAnyDescendant(XdmNode thisElement, QName ename) {
		// Depth-first in document order: each child is compared before its own subtree is
		// searched, and that subtree is searched before the next sibling. Recursion depth follows
		// tree depth.
		for (XdmNode xn = thisElement.getFirstChild(); xn != null; xn = xn.getNextSibling()) {
			if (xn.isElement()) {
				if (xn.getNodeName().equals(ename)) {
					return (XdmElement) xn;
				}
				// 看看当前项的子项里面有没有 有就直接返回
				XdmElement tmp = XdmHelper.findAnyDescendant(xn, ename);
				if (tmp != null) {
					return tmp;
				}
			}
		}
		return null;
	}

	/**
	 * 按本地名称路径逐级获取子元素，任一级不存在时返回null
	 */
	public static XdmElement Element(XdmNode curr, String[] localNames) {
		// The node must be an element; an empty path returns it unchanged, and each step takes the
		// first direct child with that local name.
		if (curr != null && curr.isElement()) {
			XdmElement ele = (XdmElement) curr;
			for (String localName : localNames) {
				ele = XdmHelper.element(ele, localName);
				if (ele == null)
					return null;
			}
			return ele;
		}
		return null;
	}

	public static XdmElement element(XdmNode curr, QName[] localNames) {
		// QName counterpart of the path walk; each step goes through XdmElement.element, and an
		// empty array returns curr itself.
		if (curr != null && curr.isElement()) {
			XdmElement ele = (XdmElement) curr;
			for (QName localName : localNames) {
				ele = ele.element(localName);
				if (ele == null)
					return null;
			}
			return ele;
		}
		return null;
	}

	/**
	 * 获取名称匹配的所有直接子元素
	 */
	public static List<XdmElement> getElementsByTagName(XdmNode curr, QName childName) {
		List<XdmElement> elements = new ArrayList<XdmElement>();
		// A null or non-element node yields an empty list rather than null; only direct children
		// are considered.
		if (curr != null && curr.isElement()) {
			for (XdmNode ele = curr.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
				// Text and other non-element nodes are skipped; only elements are checked by name
				// and added.
				if (ele != null && ele.isElement() && ele.getNodeName().equals(childName)) {
					if (ele instanceof XdmElement)
						elements.add((XdmElement) ele);
				}
			}
			return elements;
		}
		return elements;
	}

	/**
	 * 取当前元素所有子孙元素中本地名称为<code>localName</code>的元素，
	 * 匹配的元素不再向下查找。不会返回null，但可能为空列表。
	 */
	public static <T extends XdmElement> List<T> GetTypedChildren(XdmElement curr, String localName) {
		List<T> elements = new ArrayList<T>();
		try {
			// Each child element either matches and is added without looking inside, or its
			// children are checked and unmatched ones are handed to collectByLocalName, which
			// repeats the same two-level step. For example, searching "b" in a>b>c adds b and
			// never visits c.
			for (XdmNode ele = curr.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
				if (ele.isElement()) {
					if (localName.equals(ele.getLocalName())) {
						// The cast to T is unchecked, so a wrong element type surfaces only where
						// the caller uses the list.
						elements.add((T) ele);
					} else {
						for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
							if (child.isElement()) {
								if (localName.equals(child.getLocalName())) {
									elements.add((T) child);
								} else {
									collectByLocalName(child, localName, elements);
								}
							}
						}
						continue;
					}
				}
			}
		} catch (Exception ex) {
		}
		return elements;
	}

	/**
	 * 深度遍历子项寻找所有本地名称相同的元素并加入到参数list中去,仅在GetTypedChildren()中使用
	 */
	static <T extends XdmElement> void collectByLocalName(XdmNode curr, String localName, List<T> elements) throws DataModelException {
		// Declares DataModelException, which GetTypedChildren catches together with every other
		// exception.
		for (XdmNode ele = curr.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
			if (ele.isElement()) {
				if (localName.equals(ele.getLocalName())) {
					elements.add((T) ele);
				} else {
					for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.isElement()) {
							if (localName.equals(child.getLocalName())) {
								elements.add((T) child);
							} else {
								collectByLocalName(child, localName, elements);
							}
						}
					}
					continue;
				}
			}
		}
	}

	/**
	 * 取当前元素所有子孙元素中名称为<code>name</code>的元素，匹配的元素不再向下查找
	 */
	public static List<XdmElement> GetTypedChildren(XdmElement curr, QName name) {
		// Same traversal as the local-name version, but a match needs the full QName to be equal,
		// so the namespace counts.
		List<XdmElement> elements = new ArrayList<XdmElement>();
		try {
			for (XdmNode ele = curr.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
				if (ele.isElement()) {
					if (name.equals(ele.getNodeName())) {
						elements.add((XdmElement) ele);
					} else {
						for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
							if (child.isElement()) {
								if (name.equals(child.getNodeName())) {
									elements.add((XdmElement) child);
								} else {
									collectByName(child, name, elements);
								}
							}
						}
						continue;
					}
				}
			}
		} catch (Exception ex) {
		}
		return elements;
	}

	/**
	 * Recursive helper for the QName version, mirroring collectByLocalName.
	 */
	static <T extends XdmElement> void collectByName(XdmNode curr, QName name, List<T> elements) throws DataModelException {
		for (XdmNode ele = curr.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
			if (ele.isElement()) {
				if (name.equals(ele.getNodeName())) {
					elements.add((T) ele);
				} else {
					for (XdmNode child = ele.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.isElement()) {
							if (name.equals(child.getNodeName())) {
								elements.add((T) child);
							} else {
								collectByName(child, name, elements);
							}
						}
					}
					continue;
				}
			}
		}
	}

	/**
	 * 获取祖先节点项中满足条件的第一项
	 */
	public static XdmElement getAncestorElement(XdmNode curr, String localName) {
		XdmElement parent = curr.getParent();
		// Starts at the parent, so curr itself is never returned, and stops at the document node
		// or at a node with no parent.
		while (parent != null && parent.getNodeType() != XdmNodeType.Document) {
			if (parent.getLocalName().equals(localName))
				return parent;
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * 取第一个子元素，本地名称匹配时返回该元素，否则返回null
	 */
	public static XdmElement propertyElement(BasicNode curr, String localName) {
		try {
			if (curr == null) {
				return null;
			}
			// Only the first element child is examined: a different local name gives null instead
			// of moving on. A null node, a match that is not an XdmElement, or any exception,
			// including one from a null localName, also gives null.
			for (BasicNode ele = curr.firstChild(); ele != null; ele = ele.nextSibling()) {
				if (ele.isElement()) {
					if (localName.equals(ele.getLocalName())) {
						return (ele instanceof XdmElement) ? (XdmElement) ele : null;
					} else {
						return null;
					}
				}
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

}
