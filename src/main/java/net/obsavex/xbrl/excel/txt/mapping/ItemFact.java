/*
 * Wraps a Fact so it can serve as a key in hash-based collections. hashCode mixes the local name,
 * the context ref and, when present, the unit ref. equals compares the node name, context ref and
 * unit ref. The wrapped fact is set once at construction and read back through getFact.
 */
package net.obsavex.xbrl.excel.txt.mapping;

import net.obsavex.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;

public class ItemFact {
	private Fact fact;
	
    public ItemFact(Fact fact){
    	this.fact=fact;
    }
    
    @Override
	public int hashCode() {
        // A null fact hashes to 0. Otherwise a name hash of 10 and a context hash of 2 give 10 +
        // 2*33 = 76 before the unit term is added.
        int hash =(fact!=null?(fact.getLocalName().hashCode() + fact.getContextRef().hashCode() *33):0);
        // non-numeric facts carry no unit
        hash+=(fact!=null && fact.getUnitRef()!=null?(fact.getUnitRef().hashCode() *17):0);
        return hash;
    }
	
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj== null || !(obj instanceof ItemFact)) {
            return false;
        }
        ItemFact another =(ItemFact)obj;
        if(!fact.getNodeName().equals(another.getFact().getNodeName())){
        	return false;
        }
        if(!StringUtils.equals(fact.getContextRef(),another.getFact().getContextRef())){
        	return false;
        }
        // StringUtils.equals treats two null refs as equal, so two facts that both lack a unit
        // still pass this check.
        if(!StringUtils.equals(fact.getUnitRef(),another.getFact().getUnitRef())){
        	return false;
        }
        return true;
    }

	public Fact getFact() {
		return fact;
	}
}
