/*
 * Wraps a Candidate with a hit counter so callers can tally how often each position is matched and
 * then keep the most frequent. Position access, equality and hashing all go to the wrapped
 * candidate. As a result, refs and Candidates compare equal and share hash buckets.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.List;

import system.xmlmind.util.ArrayUtil;

class CandidateRef
{
    final Candidate candidate;
    
    private int hits;
    
    CandidateRef(Candidate candidate)
    {
        this.candidate = candidate;
    }
    
    final int getRow()
    {
        return candidate.row;
    }
    
    final int getCol()
    {
        return candidate.col;
    }

    /**
     * Returns this so calls can be chained.
     */
    CandidateRef recordHit()
    {
        ++hits;
        
        return this;
    }

    /**
     * Collects every ref tied at the highest hit count, in list order; for example, hits of 2, 3
     * and 3 yield the second and third refs. Returns null when the list is empty or no ref has a
     * hit.
     */
    static CandidateRef[] bestCandidates(List<CandidateRef> refs)
    {
        int maxHits = 0;
        CandidateRef[] ar = null;
        for(CandidateRef ref : refs)
        {
            int hits = ref.getHits();
            if(hits > maxHits)
            {
                ar = new CandidateRef[] { ref };
                maxHits = hits;
            }
            else if(hits == maxHits && maxHits != 0)
            {
                if(ar == null)
                {
                    ar = new CandidateRef[] { ref };
                }
                else
                {
                    ar = ArrayUtil.append(ar, ref, CandidateRef.class);
                }
            }
        }
        
        return ar;
    }
    
    /**
     * Unwraps the refs into a new array in list order.
     */
    static Candidate[] toCandidates(List<CandidateRef> list)
    {
        Candidate[] cands = new Candidate[list.size()];
        for(int i = 0, size = list.size(); i < size; ++i)
        {
            cands[i] = list.get(i).candidate;
        }
        return cands;
    }
    
    int getHits()
    {
        return hits;
    }
    
    /**
     * Another ref matches when the candidates are equal. Any other object is passed to the
     * candidate's equals, so a plain Candidate at the same position also matches.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) { return true; }
        if (obj instanceof CandidateRef)
        {
            if (((CandidateRef)obj).candidate.equals(this.candidate)) { return true; }
        }
        else
        {
            if (this.candidate.equals(obj))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return candidate.hashCode();
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder(String.valueOf(candidate.row))
            .append(":").append(candidate.col).toString();
    }
}
