package uk.ac.ox.cs.DBRDF.owl2rl;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Rule;

/**
 * Receives the rules and the facts that the translation of axioms gives.
 */
public interface AxiomStorage {
	
	void addRule(Rule rule);
	
	void addAtom(Atom atom);
	
}
