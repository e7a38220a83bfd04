package net.obsavex.xbrl.db.storage;

/**
 * 存储库
 *
 */
public interface Repository {

    /**
     * 是否合法币种简称
     * @param currency 币种简称,如:人民币
     * @return 是否合法
     */
    boolean isValidCurrency(String currency);

    /**
     * 是否合法币种代码
     * @param currencyCode 币种代码,如:CNY
     * @return 是否合法
     */
    boolean isValidCurrencyCode(String currencyCode);
}
