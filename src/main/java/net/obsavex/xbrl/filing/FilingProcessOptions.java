/*
 * Holds processor options as a lazily created name-to-value map and reads them as booleans. Every
 * new instance starts with level24CrossCheck set to true.
 */
package net.obsavex.xbrl.filing;

import java.util.HashMap;
import java.util.Map;

public class FilingProcessOptions {
    public FilingProcessOptions() {
        this.setProperty("level24CrossCheck", true);
    }

    /**
     * A Boolean value is returned as is. Any other value counts as true only if its text is true
     * in any case or exactly 1, and a missing value is false.
     */
    public boolean getBoolean(String prop) {
        if (prop == null || this.properties == null)
            return false;
        Object val = this.properties.get(prop);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        String s = val != null ? val.toString() : "";
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private Map<String, Object> properties;

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the whole map, including the default set in the constructor. A null map is
     * recreated by the next setProperty.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public void setProperty(String prop, Object value) {
        if (prop == null)
            return;
        if (this.properties == null) {
            this.properties = new HashMap<String, Object>();
        }
        properties.put(prop, value);
    }

}
