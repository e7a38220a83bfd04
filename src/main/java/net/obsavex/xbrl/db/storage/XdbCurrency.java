package net.obsavex.xbrl.db.storage;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XdbCurrency extends DefaultCurrency {
	private String currencyId;

	public String getCurrencyId() {
		// A blank id is replaced by a new random UUID, which is stored and returned on later calls
		// until another non-blank id is set.
		if (StringUtils.isBlank(currencyId))
			currencyId = UUID.randomUUID().toString();
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

}
