/*
 * Tests the core instance model on the basic fixture copied into a temp folder. A loaded instance
 * must give contexts, facts and units with typed values, and a context, unit and fact built in
 * memory must survive a save and reload. A changed calculation value is reported only once it goes
 * past the rounding set by its decimals, and a regional message file overrides its general
 * language. Errors reach the tests through Collector, a handler context that keeps only
 * error-level messages.
 */
package net.obsavex.xbrl.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obsavex.xbrl.core.messages.MessageGroup;
import net.obsavex.xbrl.core.messages.MessageManager;
import system.qizx.xdm.IQName;

/** An instance loads, answers, takes a context, unit and fact, saves; a calculation inconsistency is reported. */
public class XbrlInstanceTest {
	static final String T = "http://example.com/test";

	/** Collects the errors, as the parts' handler contexts do. */
	public static class Collector extends HandlerContext {
		/**
		 * Messages below error level are dropped, so an empty list means no errors, not no
		 * messages.
		 */
		public final List<XbrlMessage> errors = new ArrayList<>();

		@Override
		public void sendMessage(XbrlMessage message) {
			if (message.getLevel() == MsgLevel.Error)
				errors.add(message);
		}
	}

	/**
	 * The document is fetched from the loader under the same path it was loaded with, so both
	 * calls must use the identical string.
	 */
	public static XbrlInstance load(String path, Collector c) {
		XbrlLoader loader = new XbrlLoader();
		loader.setHandlerContext(c);
		loader.load(path);
		return XbrlHelper.getXbrlInstance(loader.getDocument(path));
	}

	@Test
	void loadAnswerAddSave(@TempDir Path dir) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir.toFile());
		String path = new File(dir.toFile(), "test.xbrl").getPath();
		Collector c = new Collector();
		XbrlInstance inst = load(path, c);
		assertEquals(List.of(), c.errors);
		assertEquals(3, inst.getContexts().size());
		// getAllFacts maps each concept QName to its facts. The first Assets fact holds the
		// fixture's value 90.
		Fact assets = inst.getAllFacts(true).get(IQName.get(T, "Assets")).get(0);
		assertEquals(0, new BigDecimal(90).compareTo(assets.getDecimal()));
		assertSame(inst.getOwnerDTS().getConcept("Assets", T), assets.getConcept());
		assertEquals("2015-12-31", assets.getContext().getInstant());
		assertEquals("CNY", assets.getUnit().getId());
		assertTrue(assets.getContext().SEqual(inst.getContext("I2015b"))); // 2015-12-31 ends at 2016-01-01T00:00
		assertEquals(PeriodType.Duration, inst.getContext("D2015").getPeriodType());

		// Each new part is created from its parent and appended in turn: identifier into entity,
		// entity and period into context, context into the instance. After that, a contextRef of
		// I2016 can be resolved.
		Context ctx = inst.createContext();
		ctx.setId("I2016");
		Entity entity = ctx.createEntity();
		Identifier id = entity.createIdentifier();
		id.setScheme("http://example.com/id");
		id.setIdentifierValue("123");
		entity.appendChild(id);
		ctx.appendChild(entity);
		Period p = ctx.createPeriod();
		Instant i = p.createInstant();
		i.setInnerText("2016-12-31");
		p.appendChild(i);
		ctx.appendChild(p);
		inst.appendChild(ctx);
		Unit usd = inst.createUnit();
		usd.setId("USD");
		Measure m = usd.createMeasure();
		m.setInnerText("iso4217:USD");
		usd.appendChild(m);
		inst.appendChild(usd);
		Fact cash = inst.createFact(IQName.get(T, "Cash"));
		cash.setContextRef("I2016");
		cash.setUnitRef("USD");
		cash.setDecimals("0");
		cash.setInnerText("12");
		inst.appendChild(cash);
		// Once both are in the instance, the fact resolves its context by id to the very object
		// that was appended.
		assertSame(ctx, cash.getContext());
		inst.getOwnerDocument().save(path);

		XbrlInstance again = load(path, c = new Collector());
		assertEquals(List.of(), c.errors);
		// Index 1 is used because the reloaded instance holds two Cash facts and the appended one
		// comes second.
		Fact f = again.getAllFacts(true).get(IQName.get(T, "Cash")).get(1);
		assertEquals("2016-12-31", f.getContext().getInstant());
		// The measure text iso4217:USD is resolved through its prefix to a QName in the ISO 4217
		// namespace.
		assertEquals(IQName.get("http://www.xbrl.org/2003/iso4217", "USD"), f.getUnit().getNumeratorMeasures()[0]);
		assertEquals(0, new BigDecimal(12).compareTo(f.getDecimal()));
	}

	@Test
	void calculationInconsistencyReported(@TempDir Path dir) throws Exception {
		FileUtils.copyDirectory(new File("src/test/resources/fixtures/basic"), dir.toFile());
		File xbrl = new File(dir.toFile(), "test.xbrl");
		String text = FileUtils.readFileToString(xbrl, StandardCharsets.UTF_8);
		// Receivables has decimals -1: values are compared rounded to tens, so 61 is still consistent, 66 is not
		FileUtils.writeStringToFile(xbrl, text.replace(">60<", ">61<"), StandardCharsets.UTF_8);
		Collector c = new Collector();
		load(xbrl.getPath(), c);
		assertEquals(List.of(), c.errors);

		FileUtils.writeStringToFile(xbrl, text.replace(">60<", ">66<"), StandardCharsets.UTF_8);
		// The same collector is reused. The first load added no errors, so the list now holds only
		// the error from this load.
		load(xbrl.getPath(), c);
		assertEquals(1, c.errors.size());
		// The id names the calculation rule of XBRL 2.1, and the message text names the role of
		// the failing network.
		assertEquals("xbrl.5.2.5.2", c.errors.get(0).getId());
		assertTrue(c.errors.get(0).toString().contains("http://example.com/role/BS"), c.errors.get(0).toString());
	}

	/** A regional language's messages win over its general language's; the rest fall back to the general file. */
	@Test
	void regionalMessagesWinOverGeneralLanguage() {
		// With zh-CN requested, message 1 comes from the regional file, and message 2, which only
		// the zh file defines, falls back to that file.
		MessageGroup g = MessageManager.getMessageGroup("SAMPLE", "zh-CN");
		assertEquals("zh-CN", g.getMessage(1).getMessage());
		assertEquals("zh only", g.getMessage(2).getMessage());
	}
}
