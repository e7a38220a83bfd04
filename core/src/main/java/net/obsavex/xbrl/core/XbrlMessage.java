package net.obsavex.xbrl.core;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * A message of the processor: an id within a catalog, a text, a level, and optionally the fact it is about and a
 * tag carrying details (a calculation detail, a duplicate item, a rule ...).
 */
public class XbrlMessage implements Cloneable {
	private String id;
	private String catalog;
	private String component;
	private String message;
	private MsgLevel level;
	private Fact targetFact;
	private Object tag;
	private BigDecimal radius;

	public XbrlMessage() {
		this(null, null, MsgLevel.Info, null);
	}

	public XbrlMessage(String id, String message, MsgLevel level, Fact targetFact) {
		this.id = id;
		this.message = message;
		this.level = level;
		this.targetFact = targetFact;
	}

	public XbrlMessage(String catalog, String component, String id, String message, MsgLevel level) {
		this(id, message, level, null);
		this.catalog = catalog;
		this.component = component;
	}

	/**
	 * A copy of this message whose text is the template text with {0}, {1} ... replaced by the arguments.
	 */
	public XbrlMessage CloneMessage(Object... args) {
		XbrlMessage m;
		try {
			m = (XbrlMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		if (args != null && args.length != 0 && message != null) {
			if (message.indexOf('{') >= 0) {
				try {
					m.message = new MessageFormat(message.replace("'", "''")).format(args);
				} catch (IllegalArgumentException e) {
					m.message = message + " " + java.util.Arrays.toString(args);
				}
			} else {
				StringBuilder sb = new StringBuilder(message);
				for (Object a : args)
					sb.append(' ').append(a);
				m.message = sb.toString();
			}
		}
		return m;
	}

	/**
	 * One argument, wrapped so that it fills {0}.
	 */
	public XbrlMessage CloneMessage(Object arg) {
		return CloneMessage(new Object[] { arg });
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/** Which part of the processor raised the message ("instance", "taxonomy", "formula" ...). */
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	/** The id qualified by its catalog, for example XBRL-129. */
	public String getQualifiedId() {
		return catalog == null || catalog.length() == 0 ? id : catalog + "-" + id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public MsgLevel getLevel() {
		return level;
	}

	public void setLevel(MsgLevel level) {
		this.level = level;
	}

	public Fact getTargetFact() {
		return targetFact;
	}

	public void setTargetFact(Fact targetFact) {
		this.targetFact = targetFact;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** The acceptance radius of a consistency check the message reports on. */
	public BigDecimal getRadius() {
		return radius;
	}

	public void setRadius(BigDecimal radius) {
		this.radius = radius;
	}

	@Override
	public String toString() {
		return "[" + level + "] " + getQualifiedId() + ": " + message;
	}
}
