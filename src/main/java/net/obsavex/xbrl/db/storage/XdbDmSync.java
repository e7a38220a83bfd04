/*
 * Sync type that createSync picks for driver names containing DM; it hands the connection to
 * XdbSync and also stores it in xdbConnection.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XdbDmSync extends XdbSync {
    private static final Logger logger = LoggerFactory.getLogger(XdbDmSync.class);

    public XdbDmSync(XdbConnection xdbConn) throws IOException {
        super(xdbConn);
        this.xdbConnection = xdbConn;
    }
}
