/*
 * Exercises the XDM document model and the XQuery engine built on it. Documents are parsed from
 * strings, edited, saved to disk, reloaded and queried. The queries use a namespace context
 * mapping prefixes, or run in sessions from `XQuerySessionManager` with a current item set. Other
 * tests cover moving a node between documents, and date, dateTime and duration arithmetic. They
 * also cover namespaces kept when content is written to a StAX writer, declared and unbound
 * variables, module import with no base URL, SQL column labels as element names and queries on a
 * top-level text node.
 */
package system.qizx.xdm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.qizx.api.CompilationException;
import system.qizx.api.Expression;
import system.qizx.api.IVariableScope;
import system.qizx.api.ItemSequence;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.Duration;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.ext.SqlConnection;

/** A document loads, changes and saves; an XQuery over it returns its items; dates and durations. */
class XdmDocumentTest {

	@Test
	void loadChangeSaveAndQuery(@TempDir Path dir) throws Exception {
		XdmDocument doc = new XdmDocument();
		// Only the first node carries `roleURI`; the second gains one later, so it appears in the
		// query only because of the edit.
		doc.loadXml("<m:menu xmlns:m='urn:m'><m:node roleURI='r1'>A</m:node><m:node>B</m:node></m:menu>");
		XdmElement root = doc.getDocumentElement();
		XdmElement added = doc.createElement("m:node", "urn:m");
		added.setAttribute("roleURI", "r2");
		added.setInnerText("C");
		root.appendChild(added);
		// `elements()[1]` is the second node, B, so after saving, all three nodes have `roleURI`,
		// in document order r1, r0, r2.
		root.elements()[1].setAttribute("roleURI", "r0");
		String path = new File(dir.toFile(), "menu.xml").getPath();
		doc.save(path);

		XdmDocument again = new XdmDocument();
		again.load(path);
		NamespaceContext ns = new NamespaceContext();
		ns.addMapping("m", "urn:m");
		// The `m` prefix in the path resolves only through `ns`; items come back in document
		// order.
		ItemSequence seq = again.selectItems("//m:node[@roleURI]", ns);
		StringBuilder sb = new StringBuilder();
		while (seq.moveToNextItem()) {
			XdmElement e = (XdmElement) seq.getCurrentItem().getNode();
			sb.append(e.getAttributeValue("roleURI")).append('=').append(e.getInnerText()).append(' ');
		}
		assertEquals("r1=A r0=B r2=C ", sb.toString());

		// The session's base URL is the temp directory.
		XQuerySession session = new XQuerySessionManager(dir.toUri().toURL()).createSession();
		Expression exp = session.compileExpression("sum(//m:node/string-length(.)) * 2", ns);
		// The reloaded document is the context item, so `//` searches it.
		exp.setCurrentItem(again);
		ItemSequence r = exp.evaluate();
		assertTrue(r.moveToNextItem());
		// Each node's text is one character, so the sum is 3 and the result 6. `compareTo` is used
		// because `BigDecimal.equals` also compares scale.
		assertEquals(0, new BigDecimal(6).compareTo(r.getCurrentItem().getDecimal()));
	}

	@Test
	void nodeMovedToOtherDocumentLeavesSourceQueriesCurrent() throws Exception {
		XdmDocument a = new XdmDocument();
		a.loadXml("<r><x/><x/></r>");
		ItemSequence r = a.selectItems("count(//x)");
		assertTrue(r.moveToNextItem());
		assertEquals("2", r.getCurrentItem().getString());
		XdmDocument b = new XdmDocument();
		b.loadXml("<r/>");
		// Appending a's first `x` to b moves it out of a, so re-running the same query on a counts
		// 1.
		b.getDocumentElement().appendChild(a.getDocumentElement().elements()[0]);
		r = a.selectItems("count(//x)");
		assertTrue(r.moveToNextItem());
		assertEquals("1", r.getCurrentItem().getString());
	}

	@Test
	void datesAndDurations() {
		Date d = Date.parseDate("2016-01-31");
		// 2016 is a leap year, so one month after January 31 clamps to February 29.
		assertEquals("2016-02-29", d.add(Duration.parseDuration("P1M")).toString());
		// Since one day back gives 2015-12-31, the assertion fixes `getFirstDate` of this date at
		// 2016-01-01.
		assertEquals("2015-12-31", d.getFirstDate().add(Duration.parseDuration("-P1D")).toString());
		// 24:00:00 on January 31 is the end of that day; adding one month yields 2010-03-01 at
		// midnight.
		assertEquals("2010-03-01T00:00:00",
				DateTime.parseDateTime("2010-01-31T24:00:00").add(Duration.parseDuration("P1M")).toString());
		assertTrue(Date.parseDate("2015-12-31").compareTo(d) < 0);
		// Month 13 gives null instead of throwing.
		assertNull(Date.tryParseDate("2015-13"));
		// A date plus one day compares equal to the dateTime at midnight of the next day.
		assertEquals(0, DateTime.parseDateTime("2016-01-01T00:00:00").compareTo(
				Date.parseDate("2015-12-31").add(Duration.parseDuration("P1D"))));
		// 23:00 at offset -01:00 is 00:00 UTC on the next day, so the two values are equal.
		assertEquals(DateTime.parseDateTime("2016-01-01T00:00:00Z"), DateTime.parseDateTime("2015-12-31T23:00:00-01:00"));
		// 86400000 milliseconds is one day, so both durations compare equal.
		assertTrue(Duration.parseDuration("P1D").compareTo(Duration.newDayTime(86400000)) == 0);
		// 36 hours prints normalized as one day and 12 hours.
		assertEquals("P1DT12H", Duration.parseDuration("PT36H").toString());
		// Turning a date with zone +08:00 into a dateTime gives midnight and keeps the zone.
		assertEquals("2010-01-31T00:00:00+08:00",
				new SingleMoment(Date.parseDate("2010-01-31+08:00"), XQItemType.DATE_TIME).getString());
	}

	@Test
	void childNamespaceAndUnprefixedAttributes() throws Exception {
		XdmDocument doc = new XdmDocument();
		// The empty prefix puts `p` in the default namespace urn:1; `c` below uses a different
		// default, urn:2.
		XdmElement p = doc.createElement("", "p", "urn:1");
		doc.appendChild(p);
		XdmElement c = doc.createElement("", "c", "urn:2");
		p.appendChild(c);
		// The unprefixed `<v/>` takes `c`'s default namespace, urn:2, not p's and not none.
		c.setInnerXml("<v/>");
		assertEquals("urn:2", c.elements()[0].getNodeName().getNamespaceURI());

		// Two attributes in their own namespaces; they must be declared when written out for the
		// reparse to find them.
		c.setAttribute("a", "urn:a", "1");
		c.setAttribute("b", "urn:b", "2");
		StringWriter sw = new StringWriter();
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
		w.writeStartElement("r");
		// `writeContentTo` writes `p`'s children, not `p`, so the first element under `r` is `c`,
		// which carries attribute b.
		p.writeContentTo(w);
		w.writeEndElement();
		w.close();
		XdmDocument back = new XdmDocument();
		back.loadXml(sw.toString());
		assertEquals("2", back.getDocumentElement().elements()[0].getAttributeValue("b", "urn:b"), sw.toString());
	}

	/** With a variable-scope context, a variable the query declares with a default is its own; one bound nowhere is refused. */
	@Test
	void queryDeclaredVariableNeedsNoScope() throws Exception {
		// `Scope` adds nothing to `NamespaceContext` except marking the context as an
		// `IVariableScope`.
		class Scope extends NamespaceContext implements IVariableScope {
		}
		XQuerySession session = new XQuerySessionManager(new File(".").toURI().toURL()).createSession();
		// `$x` keeps its declared default, 2, so the result is 6 without any binding from the
		// scope.
		ItemSequence r = session.compileExpression("declare variable $x external := 2; $x * 3", new Scope()).evaluate();
		assertTrue(r.moveToNextItem());
		assertEquals("6", r.getString());
		// `$y` is declared nowhere, so compiling fails with XPST0008 rather than at evaluation.
		CompilationException e = assertThrows(CompilationException.class,
				() -> session.compileExpression("declare variable $x external := 2; $x * $y", new Scope()));
		assertTrue(e.getMessage().contains("XPST0008"), e.getMessage());
	}

	/** A session without a base URL imports a library module from its absolute location. */
	@Test
	void sessionWithoutBaseImportsModule(@TempDir Path dir) throws Exception {
		File lib = new File(dir.toFile(), "lib.xq");
		java.nio.file.Files.writeString(lib.toPath(), "module namespace l = 'urn:l'; declare function l:twice($n) { $n * 2 };");
		// The session has a null base URL.
		XQuerySession session = new XQuerySessionManager((java.net.URL) null).createSession();
		// The module location is the library's absolute file URI, so no base is needed to resolve
		// it.
		ItemSequence r = session.compileExpression("import module namespace l = 'urn:l' at '" + lib.toURI() + "'; l:twice(21)")
				.evaluate();
		assertTrue(r.moveToNextItem());
		assertEquals("42", r.getString());
	}

	/** A SQL column whose label is no XML name becomes an element of a name; names that are valid stay. */
	@Test
	void sqlColumnLabelsAreElementNames() throws Exception {
		XQuerySession session = new XQuerySessionManager(new File(".").toURI().toURL()).createSession();
		// Plugs the SQL functions into the predefined module; the `sql:` calls below compile only
		// after this.
		SqlConnection.plugHook(((BasicStaticContext) session.getContext()).getPredefinedModule());
		// SQLite runs in memory. The first label, "1 + 1", is no XML name and the second is.
		ItemSequence r = session.compileExpression("for $c in sql:execute-query(sql:get-connection('jdbc:sqlite::memory:', (), ()),"
				+ " 'select 1 + 1, 3 as n\u00e9\u00b7x', ())/* return local-name($c) || '=' || $c").evaluate();
		StringBuilder sb = new StringBuilder();
		while (r.moveToNextItem())
			sb.append(r.getString()).append(' ');
		// "1 + 1" becomes `_1___1`: an underscore is put first and each of the space, plus and
		// space becomes one. `né·x` is already a valid name and stays as it is.
		assertEquals("_1___1=2 n\u00e9\u00b7x=3 ", sb.toString());
	}

	/** A query on a text node at a document's top level sees the node and its document. */
	@Test
	void queryOnTopLevelText() throws Exception {
		XdmDocument doc = new XdmDocument();
		XdmText t = doc.createTextNode("a");
		doc.appendChild(t);
		// `appendChild` returns the appended element, so the text "b" goes inside the new `r`.
		doc.appendChild(doc.createElement("r")).appendChild(doc.createTextNode("b"));
		// "." is the text node "a", and "/" is its document, whose string value joins all its
		// text, "ab".
		ItemSequence r = t.selectItems("concat(., '/', string(/))");
		assertTrue(r.moveToNextItem());
		assertEquals("a/ab", r.getString());
	}
}
