/*
 * Represents a scored grid position (row, col) that collects entries pointing at TaggedCells.
 * addEntry raises score and nonPrimaryCount and skips a cell it already holds, compared by
 * identity. mergeWithin and absorb copy another candidate's entries through addEntry, so the same
 * rules apply to them. totalScore combines score, the candidate's own weight and every entry
 * weight into one ranking number. Equality, hashing and ordering use only row and col, and equals
 * also accepts a CandidateRef that wraps an equal candidate.
 */
package net.obsavex.xbrl.excel.tagging;

import java.util.ArrayList;
import java.util.List;

class Candidate implements Comparable
{
    int row;
    
    int col;
    
    int score;
    
    boolean flagged;
    
    private List<Entry> entries = new ArrayList<Entry>();
    
    int nonPrimaryCount;
    
    double weight;

    /**
     * Exchange sort in place that compares rows only, so candidates sharing a row end up in no
     * guaranteed column order.
     */
    static void sortByRow(Candidate[] cands)
    {
        for (int i = 0; i < cands.length - 1; ++i)
        {
            for (int j = i + 1; j < cands.length; ++j)
            {
                if (cands[i].row > cands[j].row)
                {
                    Candidate tmp = cands[i];
                    cands[i] = cands[j];
                    cands[j] = tmp;
                }
            }
        }
    }

    boolean hasScore()
    {
        if (score > 0)
            return true;
        return false;
    }

    /**
     * True when any entry's cell text is exactly the literal "上期". Null texts are skipped.
     */
    boolean hasPrior()
    {
        for (int i = 0; i < entries.size(); ++i)
        {
            TaggedCell cell = entries.get(i).cell;
            if (cell.text != null && cell.text.equals("上期"))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Same scan as hasPrior, but matching the literal "本期".
     */
    boolean hasCurrent()
    {

        for (int i = 0; i < entries.size(); ++i)
        {
            TaggedCell cell = entries.get(i).cell;
            if (cell.text != null && cell.text.equals("本期"))
            {
                return true;
            }
        }
        
        return false;
    }

    int totalScore()
    {
        // The candidate's own weight counts 13 times and each entry weight once, and the sum is
        // truncated. For example, score 100, weight 2 and entries of 1.0 and 0.5 give 100 + 26 +
        // 1.5 = 127.5, returned as 127.
        double total = (double)score + weight*13;
        for (int i = 0; i < entries.size(); ++i)
        {
            total += entries.get(i).weight;
        }

        return (int)total;
    }
    
    /**
     * Compares by reference, so a different TaggedCell object at the same position is not treated
     * as present.
     */
    private boolean containsEntry(TaggedCell cell)
    {
        for(int i = 0; i < entries.size(); ++i)
        {
            if(cell == entries.get(i).cell)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Does nothing for a cell already held. A primary entry raises score by 100 times the entry
     * weight, truncated to int by the compound assignment, so 0.25 adds 25. A non-primary entry
     * only increments nonPrimaryCount. The weight parameter shadows the candidate's own weight
     * field.
     */
    void addEntry(TaggedCell cell, boolean primary, double weight)
    {
        if(!containsEntry(cell))
        {
            if(primary)
            {
                score += 100 * weight;
            }
            
            if(!primary)
            {
                nonPrimaryCount++;
            }
            entries.add(new Entry(cell, weight, primary));
        }
    }

    void addEntry(TaggedCell cell, boolean primary)
    {
        addEntry(cell, primary, 1.0D);
    }

    @Override
    public int hashCode()
    {
        return row * 31 + col;
    }

    /**
     * Copies only the position; entries, score, flag and weight start empty or zero.
     */
    Candidate copy()
    {
        return new Candidate(row, col);
    }

    Candidate(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public boolean equals(Object other)
    {
        if (other == this) { return true; }
        // CandidateRef hashes to its candidate's hash, so a wrapper of an equal candidate passes
        // this check and is unwrapped below.
        if (other == null || hashCode() != other.hashCode())
        { return false; }
        if (!(other instanceof Candidate))
        {
            if (other instanceof CandidateRef)
            {
                return equals(((CandidateRef)other).candidate);
            }
            return false;
        }
        Candidate tc = (Candidate)other;
        return row == tc.row && col == tc.col;
    }

    /**
     * Copies only entries whose cell lies at or above this candidate's row and at or left of its
     * column. Duplicates are dropped by addEntry.
     */
    void mergeWithin(Candidate other)
    {
        int i, count = other.entries.size();
        List<Entry> items = other.entries;
        for (i = 0; i < count; ++i)
        {
            Entry entry = items.get(i);
            if (entry.cell.col <= this.col && entry.cell.row <= this.row)
                this.addEntry(entry.cell, entry.primary, entry.weight);
        }
    }

    void absorb(Candidate other)
    {
        int i, count = other.entries.size();
        List<Entry> items = other.entries;
        for (i = 0; i < count; ++i)
        {
            Entry entry = items.get(i);
            this.addEntry(entry.cell, entry.primary, entry.weight);
        }
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder(String.valueOf(this.row))
            .append(":").append(this.col).append("≈").append(totalScore()).toString();
    }

    /**
     * Returns true for an empty array.
     */
    public static boolean allSameRow(Candidate[] cands)
    {
        int row = -1;
        for (int i1 = 0; i1 < cands.length; ++i1)
        {
            if(i1 == 0)
            {
                row = cands[i1].row;
            }
            else if(row != cands[i1].row)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by row, then by column. A null argument sorts first.
     */
    public int compareByPosition(Candidate other)
    {
        if(other == null) { return 1;}
        int diff = row - other.row;
        if(diff == 0)
        {
            return col - other.col;
        }
        
        return diff;
    }

    @Override
    public int compareTo(Object o)
    {
        return compareByPosition((Candidate)o);
    }
    
    /**
     * One cell reference held by a candidate, with its weight and whether it was added as primary.
     */
    static class Entry
    {
        TaggedCell cell;
        
        double weight;
        
        boolean primary;
        
        Entry() { }

        Entry(TaggedCell cell, double weight, boolean primary)
        {
            this.cell = cell;
            this.weight = weight;
            this.primary = primary;
        }
        
        public String toString()
        {
            return new StringBuilder(String.valueOf(this.cell.row))
                .append(":").append(this.cell.col).toString();
        }
    }
}
