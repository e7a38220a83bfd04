/*
 * Wraps a QName as a filter key; hashCode, equality and toString all come from the QName, and
 * isEmpty always reports true.
 */
package net.obsavex.xbrl.db.storage;

import system.qizx.api.QName;

class QNameKey extends XdbFilter
{
    final QName qname;

    @Override
    public int hashCode()
    {
        return qname != null ? qname.hashCode() : 0;
    }

    @Override
    QName getName()
    {
        return qname;
    }

    @Override
    public String toString()
    {
        return qname != null ? qname.toString() : null;
    }

    @Override
    boolean isEmpty()
    {
        return true;
    }

    QNameKey(QName qname)
    {
        this.qname = qname;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof QNameKey)
        {
            QNameKey x = (QNameKey) obj;
            // Identical references, including both null, count as equal; otherwise QName.equals
            // decides.
            if (qname != x.qname && !qname.equals(x.qname))
                return false;
            return true;
        }
        return false;
    }

}
