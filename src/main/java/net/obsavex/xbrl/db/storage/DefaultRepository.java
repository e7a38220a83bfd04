/*
 * Shared default Repository whose two currency checks return false for any input, whether text or
 * code.
 */
package net.obsavex.xbrl.db.storage;

public class DefaultRepository implements Repository
{
    public static DefaultRepository _default = new DefaultRepository();

    public static DefaultRepository getDefault()
    {
        return _default;
    }

    @Override
    public boolean isValidCurrency(String zhText)
    {
        return false;
    }

    @Override
    public boolean isValidCurrencyCode(String code)
    {
        return false;
    }
}
