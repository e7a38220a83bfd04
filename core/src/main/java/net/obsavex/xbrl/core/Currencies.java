/*
 * Tells whether a string is a currency code. It checks the JDK's ISO 4217 codes, loaded once when
 * the class initializes, and a separate set of codes that callers register or clear; all access is
 * synchronized.
 */
package net.obsavex.xbrl.core;

import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

/**
 * ISO 4217 currency codes, as used in iso4217 unit measures, plus those a caller registers.
 */
public final class Currencies {
	private static final Set<String> codes = new HashSet<>();
	private static final Set<String> registered = new HashSet<>();

	static {
		for (Currency c : Currency.getAvailableCurrencies())
			codes.add(c.getCurrencyCode());
	}

	private Currencies() {
	}

	public static synchronized boolean IsValidCode(String code) {
		if (code == null)
			return false;
		// Input is trimmed and registered codes are stored trimmed, so " USD " matches "USD"; null
		// gives false.
		code = code.trim();
		return codes.contains(code) || registered.contains(code);
	}

	public static synchronized void registerCurrencyCode(String code) {
		if (code != null && code.trim().length() != 0)
			registered.add(code.trim());
	}

	public static synchronized void clearRegisteredCodes() {
		registered.clear();
	}
}
