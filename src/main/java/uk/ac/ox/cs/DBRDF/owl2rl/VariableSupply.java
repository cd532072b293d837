/*
 * Hands out variables named X, X1, X2 and so on, one per call, from a counter kept per instance.
 */
package uk.ac.ox.cs.DBRDF.owl2rl;

import uk.ac.ox.cs.DBRDF.model.Variable;

public class VariableSupply {
	
	protected int m_nextVariableID = 0; 
	
	public Variable nextFreshVariable() {
		Variable result; 
		if (m_nextVariableID == 0)
			result = Variable.create("X"); 
		else
			result = Variable.create("X" + m_nextVariableID); 
		
		// Advancing the counter after creation keeps the next call from reusing this name.
		m_nextVariableID++; 
		return result; 
	}
}
