package net.obsavex.xbrl.db.storage;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XdbCurrency extends DefaultCurrency {
	private String currencyId;

	public String getCurrencyId() {
		// A blank id is never stored, so each call returns a new random UUID until a non-blank id
		// is set.
		if (!StringUtils.isBlank(currencyId))
			return currencyId;
		return UUID.randomUUID().toString();
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

}
