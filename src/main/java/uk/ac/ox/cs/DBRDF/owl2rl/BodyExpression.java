package uk.ac.ox.cs.DBRDF.owl2rl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ox.cs.DBRDF.model.Atom;
import uk.ac.ox.cs.DBRDF.model.Rule;

/**
 * The bodies of rules under construction: one or more alternatives, each a list of atoms.
 */
public class BodyExpression {
	
	protected final List<List<Atom>> m_alternatives; 
	
	/**
	 * Creates an expression with one empty alternative.
	 */
	public BodyExpression() {
		m_alternatives = Collections.singletonList(Collections.<Atom>emptyList()); 
	}
	
	protected BodyExpression(List<List<Atom>> alternatives) {
		m_alternatives = alternatives; 
	}
	
	/**
	 * @return a new expression with the given atom in front of each alternative.
	 */
	public BodyExpression prepend(Atom atom) {
		List<List<Atom>> alternatives = new ArrayList<List<Atom>>(); 
		for (List<Atom> alternative : m_alternatives) {
			List<Atom> newAlternative = new ArrayList<Atom>(); 
			newAlternative.add(atom); 
			newAlternative.addAll(alternative); 
			alternatives.add(newAlternative); 
		}
		return new BodyExpression(alternatives); 
	}
	
	/**
	 * @return a new expression with the alternatives of this one and of the other one.
	 */
	public BodyExpression or(BodyExpression other) {
		List<List<Atom>> alternatives = new ArrayList<List<Atom>>(m_alternatives); 
		alternatives.addAll(other.m_alternatives); 
		return new BodyExpression(alternatives); 
	}
	
	/**
	 * Adds one rule with the given head per alternative; a ground head with an empty body is added as a fact.
	 */
	public void getRules(AxiomStorage axiomStorage, Atom head) {
		for (List<Atom> alternative : m_alternatives) {
			if (alternative.isEmpty() && isGround(head))
				axiomStorage.addAtom(head); 
			else
				axiomStorage.addRule(Rule.create(head, alternative.toArray(new Atom[alternative.size()]))); 
		}
	}
	
	protected static boolean isGround(Atom atom) {
		for (int index = 0; index < atom.getNumberOfArguments(); ++index)
			if (!atom.getArgument(index).isGround())
				return false; 
		return true; 
	}
	
}
