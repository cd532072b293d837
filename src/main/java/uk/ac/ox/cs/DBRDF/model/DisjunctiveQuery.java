/*
 * Represents a union of conjunctive queries held in a cloned array and interned in the same way as
 * ConjunctiveQuery. Substitution, simplification and safety each apply to every disjunct in turn,
 * and each rebuilt array goes back through create. Only the first disjunct is consulted for the
 * answer arity.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.io.Serializable;
import java.util.Map;

import uk.ac.ox.cs.DBRDF.Prefixes;

public class DisjunctiveQuery
    implements Query,
               Serializable
{
    
    private static final long serialVersionUID=4731239515925039990L;
    protected final ConjunctiveQuery [] m_disjuncts;
    
    protected DisjunctiveQuery(ConjunctiveQuery [] disjuncts) {
        m_disjuncts=disjuncts.clone();
    }
    
    /**
     * An empty disjunction reports 0 answer values; otherwise only the first disjunct's count is
     * returned.
     */
    public int getNumberOfAnswerValues() {
        if (m_disjuncts.length==0)
            return 0;
        else
            return m_disjuncts[0].getNumberOfAnswerValues();
    }
    
    public int getNumberOfDisjuncts() {
        return m_disjuncts.length;
    }
    
    public ConjunctiveQuery getDisjunct(int index) {
        return m_disjuncts[index];
    }
    
    /**
     * The copy keeps the runtime array type ConjunctiveQuery[], so storing any other Query into it
     * throws ArrayStoreException.
     */
    public Query [] getDisjuncts() {
        return m_disjuncts.clone();
    }
    
    public DisjunctiveQuery applySubstitution(Map<Variable,Term> substitution) {
        // The array is cloned first so that each element can be replaced without touching this
        // query's own array.
        ConjunctiveQuery [] disjuncts=m_disjuncts.clone();
        for (int index=0;index<disjuncts.length;++index)
            disjuncts[index]=disjuncts[index].applySubstitution(substitution);
        return create(disjuncts);
    }
    
    public DisjunctiveQuery simplify() {
        ConjunctiveQuery [] disjuncts=m_disjuncts.clone();
        for (int index=0;index<disjuncts.length;++index)
            disjuncts[index]=disjuncts[index].simplify();
        return create(disjuncts);
    }
    
    /**
     * Every disjunct must be safe, so an empty disjunction counts as safe.
     */
    public boolean isSafe() {
        for (Query query : m_disjuncts)
            if (!query.isSafe())
                return false;
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer=new StringBuilder();
        toString(buffer,Prefixes.IMMUTABLE_INSTANCE);
        return buffer.toString();
    }
    
    @Override
    public void toString(StringBuilder buffer,Prefixes prefixes) {
        // Disjuncts are joined with " || ", and an empty disjunction renders as the empty string.
        for (int index=0;index<m_disjuncts.length;++index) {
            if (index>0)
                buffer.append(" || ");
            m_disjuncts[index].toString(buffer,prefixes);
        }
    }
    
    // Deserialized instances are interned so that identity comparison stays valid.
    protected Object readResolve() {
        return s_interningManager.intern(this);
    }
    
    protected static final InterningManager<DisjunctiveQuery> s_interningManager=new InterningManager<DisjunctiveQuery>() {
            
            @Override
            protected boolean equal(DisjunctiveQuery object1,DisjunctiveQuery object2) {
                // Disjuncts are compared by reference and position, so the same disjuncts in a
                // different order form a different query.
                if (object1.m_disjuncts.length!=object2.m_disjuncts.length)
                    return false;
                for (int index=object1.m_disjuncts.length-1;index>=0;--index)
                    if (object1.m_disjuncts[index]!=object2.m_disjuncts[index])
                        return false;
                return true;
            }
            
            @Override
            protected int getHashCode(DisjunctiveQuery object) {
                int result=0;
                // Hash values are folded with base 7 from the last disjunct back to the first, so
                // for disjunct hashes [a, b] the result is 7b+a.
                for (int index=object.m_disjuncts.length-1;index>=0;--index)
                    result=7*result+object.m_disjuncts[index].hashCode();
                return result;
            }
            
        };
    
    public static DisjunctiveQuery create(ConjunctiveQuery... disjuncts) {
        return s_interningManager.intern(new DisjunctiveQuery(disjuncts));
    }
    
}
