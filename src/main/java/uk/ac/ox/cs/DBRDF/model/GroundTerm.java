/*
 * A term with no variables, which always reports itself as ground and returns itself unchanged
 * under any substitution.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.util.Map;

public abstract class GroundTerm
    extends Term
{
    
    @Override
    public boolean isGround() {
        return true;
    }
    
    @Override
    public Term applySubstitution(Map<Variable,? extends Term> substitution) {
        return this;
    }
    
}
