package net.obsavex.xbrl.excel.report;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.MsgLevel;

class ValidateResultTest {

	/** After reset only the errors of the new run are reported, and an error found again is listed again. */
	@Test
	void resetDropsEarlierErrors() {
		ValidateResult result = new ValidateResult();
		XbrlError old = error("old error");
		result.addError(old);
		result.reset();
		result.addError(error("new error"));
		String json = result.toJson3Class();
		assertTrue(json.contains("new error"), json);
		assertFalse(json.contains("old error"), json);

		result.addError(old);
		assertEquals(2, result.getError());
		assertTrue(result.toText().contains("old error"), result.toText());
	}

	private static XbrlError error(String description) {
		XbrlError err = new XbrlError();
		err.setCatalog("报告设置");
		err.setDescription(description);
		err.setLevel(MsgLevel.Error);
		return err;
	}
}
