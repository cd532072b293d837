/*
 * Interns variables by name, so each name maps to one shared object, and substitutes them by
 * looking them up in a map from variables to terms.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.util.Map;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A variable; it is written by its bare name.
 */
public class Variable
    extends Term
{
    
    protected final String m_name;
    
    protected Variable(String name) {
        m_name=name;
    }
    
    @Override
    public boolean isGround() {
        return false;
    }
    
    @Override
    public Term applySubstitution(Map<Variable,? extends Term> substitution) {
        Term term=substitution.get(this);
        // A variable the map does not bind stays itself: with {X -> a}, X becomes a and Y stays Y.
        return term==null ? this : term;
    }
    
    @Override
    public void toString(StringBuilder string,Prefixes prefixes) {
        // Printed bare, without any prefix, so X stays X under every set of prefixes.
        string.append(m_name);
    }
    
    protected static final InterningManager<Variable> s_interningManager=new InterningManager<Variable>() {
            
            @Override
            protected boolean equal(Variable object1,Variable object2) {
                return object1.m_name.equals(object2.m_name);
            }
            
            @Override
            protected int getHashCode(Variable object) {
                return object.m_name.hashCode();
            }
            
        };
    
    public static Variable create(String name) {
        return s_interningManager.intern(new Variable(name));
    }
    
}
