package system.xml.schema;

import system.qizx.api.QName;

/** The ref attribute of a declaration: the name of the global declaration it stands for. */
public class XmlSchemaRef {
	/**
	 * Null until set; the ref is only a name here, not a link to the declaration.
	 */
	private QName targetQName;

	public QName getTargetQName() {
		return targetQName;
	}

	public void setTargetQName(QName targetQName) {
		this.targetQName = targetQName;
	}
}
