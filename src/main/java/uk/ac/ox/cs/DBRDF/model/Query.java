/*
 * The operations shared by the query classes: answer arity, substitution, simplification, safety,
 * and rendering with prefixes.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.util.Map;

import uk.ac.ox.cs.DBRDF.Prefixes;

public interface Query {
    
    int getNumberOfAnswerValues();
    Query applySubstitution(Map<Variable,Term> substitution);
    Query simplify();
    boolean isSafe();
    void toString(StringBuilder buffer,Prefixes prefixes);
    
}
