/*
 * Child list of an expression node that keeps each item's parent pointing at the owner. The
 * indexed add takes an item from its previous parent and sets the owner as parent, or moves it if
 * the owner already holds it. remove clears the removed item's parent, and set is a remove
 * followed by an indexed add. The single-argument add inherited from ArrayList is not overridden.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;

import net.obsavex.xbrl.excel.report.IExpression;

public class ExpressionCollection extends ArrayList<IExpression> {
	private static final long serialVersionUID = 1L;
private IExpression _owner;

    public ExpressionCollection(IExpression owner) {
        _owner = owner;
    }

    /**
     * Removes from the end through the overridden remove, so each item's parent is cleared.
     */
    protected void ClearItems() {
        while (size()!=0) {
            remove(size() - 1);
        }
    }

    public void add(int index, IExpression item) {
        if (item == null){
            try {
                throw new Exception("item is null");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (item.getParent() != _owner) {
            if (item.getParent() != null) {
                IExpression m = item.getParent();
                m.getChildren().remove(item);
            }
            // For an Expression the field is written directly; setParent would append the item to
            // this list before the indexed insert below.
            Expression fe = (item instanceof Expression ? (Expression)item : null);
            if (fe != null) {
                fe._parent = _owner;
            } else {
                item.setParent(_owner);
            }
            // Skips the insert when the item already sits at the target index.
            if (super.indexOf(item) != index) {
                super.add(index, item);
            }
        } else if (item.getParent() == _owner) {
            if (index != _owner.IndexOf(item)) {
                int oldIndex = _owner.IndexOf(item);
                if (oldIndex == index) return;

                // Removing the item shifts later positions left by one, so a move from 1 to 3
                // inserts at 2.
                if (oldIndex != -1 && oldIndex < index) {
                    --index;
                }
                if (oldIndex != -1 && item.getParent() != null) {
                    item.getParent().getChildren().remove(item);
                }
                super.add(index, item);
            }
        }
    }

    public IExpression remove(int index) {
        IExpression r = this.get(index);
        super.remove(index);

        // The item is already out of this list, so setParent(null) finds nothing more to remove
        // here.
        r.setParent(null);
        return r;
    }

    public IExpression set(int index, IExpression item) {
        if (item == null) return null;

        IExpression oldItem = this.remove(index);
        this.add(index, item);
        return oldItem;
    }
}
