/*
 * Base node of a formula expression tree: each node has an optional RPN token, a child list
 * created on first use and a parent link. The indexed Insert goes through ExpressionCollection,
 * which points the child's parent at this node. setParent updates the old and new parents' child
 * lists, so either side can move a node. FindModel walks parent links up to the nearest
 * CompiledExpression, and getNextExpression reads the next sibling from the parent's list.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.report.IExpression;

/**
 * Excel模板映射中的公式。
 *
 */
public abstract class Expression implements IExpression {
    /**
     * Stays null until the first AddChild or Insert; getCount treats null as zero.
     */
    public List<IExpression> children;
    private RpnToken rpnToken;

    public int getCount() {
        return (children != null ? children.size() : 0);
    }

    public Expression(RpnToken token) {
        rpnToken = token;
    }

    /**
     * Returns null here; FormulaConst and FormulaGroup override it to build a copy.
     */
    public Expression CloneNew() {
        return null;
    }

    @Override
    public CompiledExpression FindModel() {
        // The walk starts at this node, so a CompiledExpression returns itself.
        IExpression expr = this;
        while (expr != null) {
            if (expr instanceof CompiledExpression) {
                return (CompiledExpression) expr;
            }
            expr = expr.getParent();
        }
        return null;
    }

    public RpnToken getRpnToken() {
        return rpnToken;
    }

    @Override
    public List<IExpression> getChildren() {
        return this.children;
    }

    @Override
    public int IndexOf(IExpression child) {
        if (this.children != null && child != null) {
            return this.children.indexOf(child);
        }
        return -1;
    }

    @Override
    public void AddChild(IExpression expr) {
        if (expr == null) return;
        // AddChild uses the single-argument add inherited from ArrayList, which does not set the
        // child's parent the way the indexed add does.
        if (this.children == null) this.children = new ExpressionCollection(this);
        this.children.add(expr);
    }

    /**
     * Like AddChild, the first insert creates an ExpressionCollection, which keeps the child's
     * parent in step.
     */
    @Override
    public void Insert(int index, IExpression expr) {
        if (expr == null) return;
        if (this.children == null) {
            this.children = new ExpressionCollection(this);
        }
        this.children.add(index, expr);
    }

    @Override
    public String getText() {
        return this.toString();
    }

    @Override
    public abstract String getImageKey();

    public IExpression _parent;

    @Override
    public IExpression getParent() {
        return _parent;
    }

    /**
     * Keeps both sides in step: the node leaves the old parent's children and joins the new
     * parent's, unless already present. The new parent's children list is created if it is null.
     */
    @Override
    public void setParent(IExpression value) {
        // Assigning the current parent again does nothing.
        if (_parent != value) {
            IExpression old = _parent;
            _parent = value;
            if (old != null) {
                if (old.getChildren().contains(this)) {
                    old.getChildren().remove(this);
                }
            }
            if (value != null) {
                if (value.getChildren() == null) {
                    value.AddChild(this);
                } else if (!value.getChildren().contains(this)) {
                    // The single-argument add does not call back into setParent, so this cannot
                    // recurse.
                    value.getChildren().add(this);
                }
            }
        }
    }


    @Override
    public IExpression getNextExpression() {
        if (getParent() != null) {
            int idx = getParent().getChildren().indexOf(this);
            // Returns null when the node is last in its parent's list or has no parent.
            if (idx != -1 && idx + 1 < this.getParent().getChildren().size()) {
                return this.getParent().getChildren().get(idx + 1);
            }
        }
        return null;
    }
}
