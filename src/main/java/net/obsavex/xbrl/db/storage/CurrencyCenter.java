/*
 * Maps currency names in Chinese to ISO currency codes and keeps the set of valid codes. load
 * rebuilds both maps from configuration rows, swaps them in and re-registers the codes with
 * Currencies. getCurrencyCode and the validity checks read whichever maps are current. A separate
 * static table of text-to-value pairs is read once from the TypeDefine.xml resource beside
 * CurrencyValue and returned by getCurrencyCodes.
 */
package net.obsavex.xbrl.db.storage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.Currencies;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class CurrencyCenter implements Repository {
	private static final Logger LOG = LoggerFactory.getLogger(CurrencyCenter.class);
	/**
	 * Chinese name to the rows that carry it, in load order; a row with several names appears
	 * under each of them.
	 */
	private volatile ConcurrentHashMap<String, List<ICurrency>> currencyLists;
	/**
	 * Each valid code mapped to itself.
	 */
	private volatile ConcurrentHashMap<String, String> validCodes;
	private static Map<String, String> currencyCodes;
	static {
		try {
			currencyCodes = new ConcurrentHashMap<String, String>();
			// Each enumeration element with both text and value becomes an entry keyed by its
			// trimmed text. A missing resource or a parse failure leaves the table empty or partly
			// filled, with only a printed stack trace.
			InputStream in = CurrencyValue.class.getResourceAsStream("TypeDefine.xml");
			if (in != null) {
				try {
					XdmDocument ld = new XdmDocument();
					ld.load(in);
					ItemSequence it = ld.selectItems("//enumeration");
					while (it.moveToNextItem()) {
						XdmElement ele = (XdmElement) it.getNode();
						String v = ele.getAttributeValue("value");
						String t = ele.getAttributeValue("text");
						if (!StringUtils.isEmpty(t) && !StringUtils.isEmpty(v)) {
							currencyCodes.put(t.trim(), v.trim());
						}
					}
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public CurrencyCenter() {
		currencyLists = new ConcurrentHashMap<>();
		validCodes = new ConcurrentHashMap<>();
	}

	public Map<String, String> getCurrencyCodes() {
		return currencyCodes;
	}

	@Override
	public boolean isValidCurrency(String key) {
		if (StringUtils.isEmpty(key)) {
			return true;// 忽略
		}
		if (currencyLists.containsKey(key) || currencyLists.containsValue(key)) {
			return true;
		}
		// ConcurrentHashMap.contains checks values; since load stores each code as its own value,
		// this tests the code.
		if (validCodes.contains(key)) {
			return true;
		}
		return false;
	}

	/**
	 * 根据中文币种和交易日期获取币种的ISO标准<br>
	 * 如果指定的日期不在任何币种的有效期内，则返回最后一个配置的币种
	 *
	 * @param currencyZh
	 *            币种中文名
	 * @param dateTime
	 *            日期，可为空
	 */
	public String getCurrencyCode(String currencyZh, String dateTime) {
		// Scans rows from last to first and returns the first whose isValid accepts the date.
		// Example: rows A then B, with the date valid only for A, give A's code; if the date is
		// valid for neither, B's code is returned.
		if (StringUtils.isEmpty(currencyZh)) {
			return null;
		}
		String code = null;
		if (StringUtils.isEmpty(dateTime)) {
			List<ICurrency> currencies = currencyLists.get(currencyZh);
			if (currencies != null && currencies.size() > 0) {
				code = currencies.get(currencies.size() - 1).getCurrencyCode();
			}
		} else {
			List<ICurrency> currencies = currencyLists.get(currencyZh);
			if (currencies != null && currencies.size() > 0) {
				for (int i = currencies.size() - 1; i > -1; i--) {
					ICurrency curr = currencies.get(i);
					if (curr.isValid(dateTime)) {
						return curr.getCurrencyCode();
					}
				}
			}
			if (currencies != null && currencies.size() > 0) {
				code = currencies.get(currencies.size() - 1).getCurrencyCode();
			}
		}
		return code;
	}

	/**
	 * Builds the maps fresh and swaps each one in whole at the end, so readers see either the old or
	 * the new map, never a partial one.
	 */
	public void load(ArrayList<ICurrency> rows) {
		ConcurrentHashMap<String, List<ICurrency>> currencyLists = new ConcurrentHashMap<>();
		ConcurrentHashMap<String, String> validCodes = new ConcurrentHashMap<>();
		for (ICurrency row : rows) {
			String code = row.getCurrencyCode();
			String currencyZh = row.getCurrencyZh(); // 币种中文名
			if (StringUtils.isEmpty(currencyZh)) {
				continue;
			}
			if (StringUtils.isEmpty(code)) {
				continue;
			}
			validCodes.put(code, code);

			// Names are split on ; and the full-width ； and 、, so one row may register under
			// several names.
			String[] array = StringUtils.split(currencyZh, ";；、");
			for (String zhCurrencyName : array) {
				if (!StringUtils.isEmpty(zhCurrencyName)) {
					List<ICurrency> codes = currencyLists.get(zhCurrencyName);
					if (codes != null) {
						for (ICurrency rd : codes) {
							// Logs when a name already maps to a different code; the row is still
							// added, and getCurrencyCode's later-wins order decides between them.
							if (rd != row && !code.equals(rd.getCurrencyCode())) {
								LOG.error("Currency may config error: " + zhCurrencyName + " => " + code + " | " + rd.getCurrencyCode());
							}
						}
					}
					if (codes == null) {
						codes = new ArrayList<>();
						currencyLists.put(zhCurrencyName, codes);
					}
					codes.add(row);
				}
			}
		}
		// The global registry is replaced only when at least one code was loaded. An empty load
		// keeps the old registrations. Currencies' lock is held throughout, so its readers never see
		// the registry empty or half filled.
		if (validCodes.size() > 0) {
			synchronized (Currencies.class) {
				Currencies.clearRegisteredCodes();
				for (String s : validCodes.keySet()) {
					Currencies.registerCurrencyCode(s);
				}
			}
		}
		this.currencyLists = currencyLists;
		this.validCodes = validCodes;
	}

	@Override
	public boolean isValidCurrencyCode(String currencyCode) {
		// Unlike isValidCurrency, an empty code counts as invalid here.
		if (!StringUtils.isEmpty(currencyCode)) {
			return validCodes.containsKey(currencyCode);
		}
		return false;
	}
}
