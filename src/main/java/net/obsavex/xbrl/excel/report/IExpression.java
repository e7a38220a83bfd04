package net.obsavex.xbrl.excel.report;

import java.util.List;

import net.obsavex.xbrl.excel.template.mapping.CompiledExpression;

/**
 * Tree node for expressions; children point back through their parent.
 */
public interface IExpression extends Cloneable {
    /** Return the immediate children of this node. */
    List<IExpression> getChildren();

    /** Inserts the specified child into this node. */
    void Insert(int index, IExpression child);

    /**
     * Position of a child among the children, for use with Insert.
     */
    int IndexOf(IExpression child);

    void AddChild(IExpression child);

    /**
     * Returns the compiled expression this node belongs to.
     */
    CompiledExpression FindModel();

    IExpression getParent();

    void setParent(IExpression value);

    String getText();

    String getImageKey();

    /**
     * The expression that follows this one.
     */
    IExpression getNextExpression();
}
