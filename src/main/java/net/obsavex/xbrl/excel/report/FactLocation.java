/*
 * Moves an XBRL fact node within its XML tree, using comment nodes as position markers.
 * SaveCreateLocation or setCreateLocation sets where the fact should go. GotoCreateLocation first
 * marks the fact's current spot, then inserts the fact after the create marker. GotoTarget inserts
 * the fact back after that first marker.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.Fact;

import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class FactLocation {
	private Fact targetFact;
	private XdmNode createLocation;
	private XdmNode targetLocation;
	public Fact getTargetFact() {
		return this.targetFact;
	}
	public void setTargetFact(Fact value) {
		this.targetFact = value;
	}
	public XdmNode getCreateLocation() {
		return this.createLocation;
	}
	public void setCreateLocation(XdmNode value) {
		this.createLocation = value;
	}
	public XdmNode getTargetLocation() {
		return this.targetLocation;
	}

	/**
	 * The marker is a comment holding the fact's local name, placed right after the fact; nothing
	 * happens when the fact has no parent.
	 */
	public void SaveCreateLocation() {
		XdmElement parent = this.getTargetFact().getParent();
		if (parent != null) {
			XdmComment comment = targetFact.getOwnerDocument().createComment(targetFact.getLocalName());
			parent.insertAfter(comment, targetFact);
			this.createLocation = comment;
		}
	}

	public void GotoCreateLocation() {
		// Only the first call marks the fact's original spot, so later calls to GotoTarget all
		// return to the same place.
		if (targetLocation == null) {
			XdmElement parent = targetFact.getParent();
			if (parent != null) {
				XdmComment comment = targetFact.getOwnerDocument().createComment(targetFact.getLocalName());
				parent.insertAfter(comment, targetFact);
				this.targetLocation = comment;
			}
		}

		if (createLocation != null) {
			XdmElement parent = createLocation.getParent();
			if (parent != null) {
				parent.insertAfter(targetFact, createLocation);
			}
		}
	}

	public void GotoTarget() {
		if (targetLocation != null) {
			XdmElement parent = targetLocation.getParent();
			if (parent != null) {
				parent.insertAfter(targetFact, targetLocation);
			}
		}
	}
}
