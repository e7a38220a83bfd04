/*
 * Finds and adds the extended links, roleRefs and arcroleRefs of a link:linkbase. Look-ups filter
 * the child extended links by element name and then by role. A null role stands for the default
 * link role. addExtendedLink reuses the first match or appends a new link. New roleRefs and
 * arcroleRefs go through insertRef, which places them after the last existing reference. Removing
 * an extended link also unregisters it from the owning DTS, when there is one.
 */
package net.obsavex.xbrl.core;

import java.util.List;

import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

/**
 * A link:linkbase: roleRefs, arcroleRefs and extended links.
 */
public class Linkbase extends XbrlElement {

	public Linkbase(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public List<ExtendedLink> getExtendedLinks() {
		return children(ExtendedLink.class);
	}

	public List<ExtendedLink> getExtendedLinks(QName linkName) {
		List<ExtendedLink> list = getExtendedLinks();
		list.removeIf(l -> !linkName.equals(l.getNodeName()));
		return list;
	}

	public List<ExtendedLink> getExtendedLinks(QName linkName, String role) {
		List<ExtendedLink> list = getExtendedLinks(linkName);
		// A null role is compared as the default link role.
		list.removeIf(l -> !l.getRole().equals(role == null ? XbrlConstants.LinkRoleDefault : role));
		return list;
	}

	public ExtendedLink getExtendedLink(QName linkName, String role) {
		List<ExtendedLink> list = getExtendedLinks(linkName, role);
		// With several links of the same name and role, the first one listed is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/** A new extended link of this document (not attached). */
	public ExtendedLink createExtendedLink(QName linkName) {
		ExtendedLink link = (ExtendedLink) getOwnerDocument().createElement(linkName);
		link.setXlink("type", "extended");
		return link;
	}

	/** The extended link of a name and role, appended when there is none yet. */
	public ExtendedLink addExtendedLink(QName linkName, String role) {
		ExtendedLink link = getExtendedLink(linkName, role);
		if (link == null) {
			link = createExtendedLink(linkName);
			// Uses the same null-to-default rule as the look-up, so a second call with a null role
			// finds this link instead of adding another one.
			link.setRole(role == null ? XbrlConstants.LinkRoleDefault : role);
			appendChild(link);
			touch();
		}
		return link;
	}

	public List<RoleRef> getRoleRefs() {
		return children(XbrlConstants.Link, "roleRef", RoleRef.class);
	}

	public RoleRef getRoleRef(String roleURI) {
		for (RoleRef r : getRoleRefs())
			if (roleURI != null && roleURI.equals(r.getRoleURI()))
				return r;
		return null;
	}

	public RoleRef createRoleRef() {
		RoleRef ref = (RoleRef) getOwnerDocument().createElement(QNameConstants.roleRef);
		ref.setXlink("type", "simple");
		return ref;
	}

	public RoleRef createRoleRef(String roleURI, String href) {
		RoleRef ref = createRoleRef();
		ref.setRoleURI(roleURI);
		if (href != null)
			ref.setHref(href);
		return ref;
	}

	public RoleRef createRoleRef(RoleType roleType) {
		RoleRef ref = createRoleRef();
		ref.setRoleType(roleType);
		return ref;
	}

	/** Adds a roleRef for a role type unless there is one; it goes after the existing roleRefs. */
	public void addRoleRef(RoleType roleType) {
		// roleRefs are matched by role URI only, so a second role type with the same URI adds
		// nothing.
		if (roleType == null || getRoleRef(roleType.getRoleURI()) != null)
			return;
		RoleRef ref = createRoleRef(roleType);
		insertRef(ref);
	}

	private void insertRef(XbrlElement ref) {
		XdmNode after = null;
		// Scans every child and keeps the last roleRef, arcroleRef or schemaRef. For example, with
		// the children schemaRef, roleRef, presentationLink, the new ref goes after the roleRef
		// and before the link.
		for (XdmNode n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof RoleRef || n instanceof ArcroleRef || n instanceof SchemaRef)
				after = n;
		// When there is no reference yet, the new one becomes the first child.
		if (after != null)
			insertAfter(ref, after);
		else
			prependChild(ref);
		touch();
	}

	public List<ArcroleRef> getArcroleRefs() {
		return children(XbrlConstants.Link, "arcroleRef", ArcroleRef.class);
	}

	public ArcroleRef getArcroleRef(String arcroleURI) {
		for (ArcroleRef r : getArcroleRefs())
			if (arcroleURI != null && arcroleURI.equals(r.getArcroleURI()))
				return r;
		return null;
	}

	public ArcroleRef createArcroleRef() {
		ArcroleRef ref = (ArcroleRef) getOwnerDocument().createElement(QNameConstants.arcroleRef);
		ref.setXlink("type", "simple");
		return ref;
	}

	/** Adds an arcroleRef for the arcrole of an arc unless there is one (or the arcrole is standard). */
	public void addArcroleRef(Arc arc, ArcroleType arcroleType) {
		// The URI of an explicit arcrole type takes precedence over the arc's own arcrole.
		String arcrole = arcroleType != null ? arcroleType.getArcroleURI() : arc.getArcrole();
		if (arcrole == null || XbrlHelper.isStandardArcrole(arcrole) || getArcroleRef(arcrole) != null)
			return;
		// This runs after the checks above, so a custom arcrole given without its type adds no
		// arcroleRef.
		if (arcroleType == null)
			return;
		ArcroleRef ref = createArcroleRef();
		ref.setArcroleType(arcroleType);
		insertRef(ref);
	}

	/** True when the linkbase holds no extended link with content. */
	public boolean isEmpty() {
		// Each extended link is asked in turn; a linkbase with no extended links at all also
		// counts as empty.
		for (ExtendedLink l : getExtendedLinks())
			if (!l.isEmpty())
				return false;
		return true;
	}

	@Override
	public void removeChild(XdmNode child) {
		// The child leaves the tree first; an extended link is then also unregistered from the
		// owner DTS, if there is one.
		super.removeChild(child);
		if (child instanceof ExtendedLink) {
			TaxonomySet dts = getOwnerDTS();
			if (dts != null)
				dts.unregisterLink((ExtendedLink) child);
		}
		touch();
	}

}
