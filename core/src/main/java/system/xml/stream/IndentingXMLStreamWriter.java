/*
 * Wraps an XMLStreamWriter and adds line breaks and indentation. Start tags, empty elements,
 * comments, processing instructions and the DTD go through beforeMarkup, which writes a newline
 * and depth copies of the indent unless the enclosing element already has text. Text, CDATA and
 * entity references only mark the enclosing element as holding text. A stack of one-int flag
 * arrays tracks this per open element: start elements push an entry and end elements pop it, and
 * depth moves with them. An end tag goes on its own line only when its element had child markup
 * and no text.
 */
package system.xml.stream;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes through another {@link XMLStreamWriter}, putting each element, comment and processing
 * instruction on its own line, indented by its depth. An element that holds text is left as it is,
 * so mixed content is not changed.
 */
public class IndentingXMLStreamWriter implements XMLStreamWriter {
	private final XMLStreamWriter out;
	/**
	 * Both settings map null to "", and setting both to "" turns every break into a no-op.
	 */
	private String indent = "  ";
	private String newLine = "\n";
	private int depth;
	/** One entry per open element: bit 1 = has child markup, bit 2 = has text. */
	private final Deque<int[]> open = new ArrayDeque<int[]>();
	/**
	 * Stays false until the first markup or XML declaration, so the first root-level node gets no
	 * leading newline.
	 */
	private boolean wroteSomething;

	public IndentingXMLStreamWriter(XMLStreamWriter out) {
		this.out = out;
	}

	public void setIndent(String indent) {
		this.indent = indent == null ? "" : indent;
	}

	public void setNewLine(String newLine) {
		this.newLine = newLine == null ? "" : newLine;
	}

	/** Line break and indentation before a child node, unless the parent holds text. */
	private void beforeMarkup() throws XMLStreamException {
		int[] parent = open.peek();
		if (parent != null) {
			// Set before the text check, so an element with both markup and text ends up with the
			// value 3.
			parent[0] |= 1;
			// Once the parent holds text, added whitespace would become part of its content, so
			// none is written.
			if ((parent[0] & 2) != 0)
				return;
		}
		if (wroteSomething)
			writeBreak(depth);
		wroteSomething = true;
	}

	private void writeBreak(int level) throws XMLStreamException {
		StringBuilder sb = new StringBuilder(newLine);
		for (int i = 0; i < level; i++)
			sb.append(indent);
		if (sb.length() > 0)
			out.writeCharacters(sb.toString());
	}

	private void beforeStart() throws XMLStreamException {
		beforeMarkup();
		// Pushed after beforeMarkup, so the break before this tag is decided by the parent's
		// flags, not its own.
		open.push(new int[1]);
		depth++;
	}

	private void beforeEnd() throws XMLStreamException {
		depth--;
		int[] state = open.poll();
		// Only the value 1 gets a break. For example, <a><b/></a> with no XML declaration writes
		// <a> with no break, then a newline and one indent before <b/>, then a newline at depth 0
		// before </a>. An element with no children (0) stays on one line, and text (2 or 3) is
		// left untouched.
		if (state != null && state[0] == 1)
			writeBreak(depth);
	}

	private void onText() {
		int[] parent = open.peek();
		if (parent != null)
			parent[0] |= 2;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		beforeStart();
		out.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		beforeStart();
		out.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		beforeStart();
		out.writeStartElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		// Empty elements push no entry and leave depth alone, since nothing can be nested in them.
		beforeMarkup();
		out.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		beforeMarkup();
		out.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		beforeMarkup();
		out.writeEmptyElement(localName);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		beforeEnd();
		out.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		// Closes the open elements through writeEndElement, so their end tags are broken and
		// indented like the others.
		while (depth > 0)
			writeEndElement();
		out.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		out.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		out.flush();
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		// Attribute and namespace calls pass straight through without touching the flags, since
		// they belong to the start tag already written.
		out.writeAttribute(localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
			throws XMLStreamException {
		out.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		out.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		out.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		out.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		beforeMarkup();
		out.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		beforeMarkup();
		out.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		beforeMarkup();
		out.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		// CDATA and entity references count as text, so they also stop indentation inside their
		// element.
		onText();
		out.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		beforeMarkup();
		out.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		onText();
		out.writeEntityRef(name);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		out.writeStartDocument();
		// Marks output as started, so the root element goes on the line after the declaration.
		wroteSomething = true;
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		out.writeStartDocument(version);
		wroteSomething = true;
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		out.writeStartDocument(encoding, version);
		wroteSomething = true;
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		onText();
		out.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		onText();
		out.writeCharacters(text, start, len);
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return out.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		out.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		out.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		out.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return out.getNamespaceContext();
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return out.getProperty(name);
	}
}
