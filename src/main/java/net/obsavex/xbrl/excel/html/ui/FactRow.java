/*
 * Grid row carrying its fact; a clone starts with no fact so it can take another.
 */
package net.obsavex.xbrl.excel.html.ui;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.excel.html.HtmlRow;

class FactRow extends HtmlRow {
    Fact fact;

    public FactRow(int id) {
        super(id);
    }

    @Override
    public FactRow clone() {
        FactRow obj = (FactRow) super.clone();
        obj.fact = null;
        return obj;
    }
}
