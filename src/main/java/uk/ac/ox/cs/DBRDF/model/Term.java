package uk.ac.ox.cs.DBRDF.model;

import java.util.Map;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * Superclass for all types of terms.
 * 
 * All types of terms should be immutable.
 */
public abstract class Term
{
	/**
	 * Determines whether the term is a ground term.
	 */
	public abstract boolean isGround();

	/**
	 * Performs the given substitution of variables to terms.
	 * 
	 * @param substitution
	 *            The substitution to apply.
	 * @return The resulting term.
	 */
	public abstract Term applySubstitution(Map<Variable, ? extends Term> substitution);

	/**
	 * Converts the term into a string using the given prefixes for compaction.
	 * 
	 * @param string A string builder where the output will be added to.
	 * @param prefixes The compaction prefixes to use.
	 */
	public abstract void toString(StringBuilder string, Prefixes prefixes);

	/**
	 * Returns the string represenation of this term.
	 */
	@Override
	public String toString()
	{
		final StringBuilder string = new StringBuilder();
		toString(string, Prefixes.IMMUTABLE_INSTANCE);
		return string.toString();
	}
}
