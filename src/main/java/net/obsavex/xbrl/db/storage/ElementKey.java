/*
 * Wraps an XdmElement as a filter key whose equality is decided by EqualExtensions.SEqual2 and
 * whose hash comes from the element's node name, so elements with the same node name share a hash
 * bucket; isEmpty always reports false.
 */
package net.obsavex.xbrl.db.storage;

import net.obsavex.xbrl.core.extensions.EqualExtensions;

import system.qizx.xdm.XdmElement;

class ElementKey extends XdbFilter
{
    final XdmElement element;
    private int cachedHash;

    @Override
    boolean isEmpty()
    {
        return false;
    }

    ElementKey(XdmElement element)
    {
        this.element = element;
    }

    @Override
    public String toString()
    {
        return element != null ? element.getInnerText() : null;
    }

    @Override
    public int hashCode()
    {
        // 0 means not yet computed, so a node name that hashes to 0 is recomputed on each call.
        if (cachedHash == 0 && element != null)
            cachedHash = element.getNodeName().hashCode();
        return cachedHash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof ElementKey)
        {
            ElementKey key = (ElementKey) obj;
            if (key.element == element)
                return true;
            return EqualExtensions.SEqual2(key.element, element);
        }
        return false;
    }
}
