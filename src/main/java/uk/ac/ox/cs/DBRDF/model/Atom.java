/*
 * Builds atoms as immutable values that create interns, so equal atoms are one object and can be
 * compared with ==. The interning manager compares the predicate and each argument by identity,
 * which works because predicates and terms are interned by their own create methods. Substitution
 * and predicate replacement always build a new atom through create and never change an existing
 * one.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.util.Map;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * An atom: a predicate applied to terms.
 */
public class Atom {
    
    protected final Predicate m_predicate;
    protected final Term [] m_arguments;
    
    protected Atom(Predicate predicate,Term [] arguments) {
        m_predicate=predicate;
        // Copying keeps a caller's later changes to the array out of the interned atom, whose
        // stored hash would otherwise no longer match it.
        m_arguments=arguments.clone();
    }
    
    public Predicate getPredicate() {
        return m_predicate;
    }
    
    public int getNumberOfArguments() {
        return m_arguments.length;
    }
    
    public Term getArgument(int index) {
        return m_arguments[index];
    }
    
    public Term [] getArguments() {
        // A copy is handed out for the same reason: writing into the shared array would change the
        // atom for every holder.
        return m_arguments.clone();
    }
    
    public Atom applySubstitution(Map<Variable,? extends Term> substitution) {
        Term [] arguments=new Term[m_arguments.length];
        for (int index=0;index<m_arguments.length;++index)
            arguments[index]=m_arguments[index].applySubstitution(substitution);
        return create(m_predicate,arguments);
    }
    
    /**
     * Returns FALSE if the atom can never hold (a term different from itself), else the atom itself.
     */
    public Atom simplify() {
        // The == test is enough because terms are interned, so differentFrom(a, a) becomes FALSE
        // while differentFrom(a, b) is kept.
        if (m_predicate==Predicate.DIFFERENT_FROM && m_arguments[0]==m_arguments[1])
            return FALSE;
        return this;
    }
    
    public Atom replacePredicate(Predicate predicate) {
        return create(predicate,m_arguments);
    }
    
    @Override
    public String toString() {
        StringBuilder string=new StringBuilder();
        toString(string,Prefixes.IMMUTABLE_INSTANCE);
        return string.toString();
    }
    
    public void toString(StringBuilder string,Prefixes prefixes) {
        m_predicate.toString(string,prefixes);
        string.append('(');
        for (int index=0;index<m_arguments.length;++index) {
            if (index>0)
                string.append(", ");
            m_arguments[index].toString(string,prefixes);
        }
        string.append(')');
    }
    
    /**
     * This must stay declared above FALSE: static fields are initialised in order, and create on a
     * still-null manager would throw during class initialisation.
     */
    protected static final InterningManager<Atom> s_interningManager=new InterningManager<Atom>() {
            
            @Override
            protected boolean equal(Atom object1,Atom object2) {
                if (object1.m_predicate!=object2.m_predicate || object1.m_arguments.length!=object2.m_arguments.length)
                    return false;
                for (int index=object1.m_arguments.length-1;index>=0;--index)
                    if (object1.m_arguments[index]!=object2.m_arguments[index])
                        return false;
                return true;
            }
            
            @Override
            protected int getHashCode(Atom object) {
                int result=object.m_predicate.hashCode();
                // Folds from the last argument to the first: with predicate hash p and argument
                // hashes h0 and h1 the result is 49p + 7h1 + h0, wrapping on int overflow.
                for (int index=object.m_arguments.length-1;index>=0;--index)
                    result=7*result+object.m_arguments[index].hashCode();
                return result;
            }
            
        };
    
    public static Atom create(Predicate predicate,Term... arguments) {
        return s_interningManager.intern(new Atom(predicate,arguments));
    }
    
    /**
     * The head of constraint rules: owl:Nothing of one fixed individual. Deriving it records that the data is inconsistent.
     */
    public static final Atom FALSE=create(Predicate.create(Prefixes.OWL_NAMESPACE+"Nothing",1),Individual.create("internal:false"));
    
}
