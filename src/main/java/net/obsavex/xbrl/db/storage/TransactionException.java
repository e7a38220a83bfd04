/*
 * SQLException that also carries a TransactionLevel, the one passed to its constructor, which
 * replaces the Field default.
 */
package net.obsavex.xbrl.db.storage;

import java.sql.SQLException;

public class TransactionException extends SQLException {

    private TransactionLevel level = TransactionLevel.Field;

    private static final long serialVersionUID = 1L;

    public TransactionLevel getLevel() {
        return level;
    }

    public TransactionException(TransactionLevel level, SQLException sqle) {
        // Copies the wrapped exception's message, SQL state, vendor code and cause; the wrapped
        // exception itself does not become the cause.
        super(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), sqle.getCause());
        this.level = level;
    }

    public TransactionException(TransactionLevel level, Throwable sqle) {
        super(sqle.getMessage(), sqle.getCause());
        this.level = level;
    }
}
