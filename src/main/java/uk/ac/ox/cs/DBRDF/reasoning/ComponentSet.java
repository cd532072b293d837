/*
 * Partitions the rules of a rule set by building a predicate dependency graph, with an edge from
 * each body predicate to the head predicate of its rule, and turning each strongly connected
 * component of that graph into one component holding the rules whose heads fall in it. The
 * constructor then copies the SCC ordering links onto the components, removes components with no
 * rules while reconnecting their neighbours, and finally numbers the components by their list
 * position.
 */
package uk.ac.ox.cs.DBRDF.reasoning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.graph.Graph;
import uk.ac.ox.cs.DBRDF.graph.SCC;
import uk.ac.ox.cs.DBRDF.model.Predicate;
import uk.ac.ox.cs.DBRDF.model.Rule;

/**
 * Represents a partitioning of a rule set into components that can be materialised independently. 
 *
 */
public class ComponentSet {
	
	/**
	 * Groups the rules of one strongly connected set of predicates; the preceding and succeeding
	 * sets link components in the dependency order described above.
	 */
	public static class Component {
		
		/**
		 * Set only at the end of the constructor, so it always equals this component's position in
		 * the list.
		 */
		protected int m_componentIndex;
		protected final Set<Rule> m_rules = new LinkedHashSet<Rule>();
		protected final Set<Component> m_precedingComponents = new LinkedHashSet<Component>();
		protected final Set<Component> m_succeedingComponents = new LinkedHashSet<Component>();
	
		public int getComponentIndex() {
			return m_componentIndex;
		}
		
		public Set<Rule> getRules() {
			return m_rules;
		}
		
		public Set<Component> getPrecedingComponents() {
			return m_precedingComponents;
		}
		
		public Set<Component> getSucceedingComponents() {
			return m_succeedingComponents;
		}
		
	}
	
	protected final List<Component> m_components = new ArrayList<Component>();
	
	/**
	 * Computes a component set for a given rule set.
	 * 
	 * @param ruleSet the rule set.
	 */
	public ComponentSet(RuleSet ruleSet) {
		// Keyed by head predicate; a predicate that appears only in bodies gets no entry.
		Map<Predicate, Set<Rule>> rulesByPredicate = new LinkedHashMap<Predicate, Set<Rule>>();
		Graph<Predicate> dependencyGraph = new Graph<Predicate>();
		for (Rule rule : ruleSet.getAllRules()) {
			Predicate headPredicate = rule.getHeadAtom().getPredicate();
			dependencyGraph.addElement(headPredicate);
			for (int bodyIndex = 0; bodyIndex < rule.getNumberOfBodyAtoms(); ++bodyIndex) {
				Predicate bodyPredicate = rule.getBodyAtom(bodyIndex).getPredicate();
				// The edge runs body to head, so a head predicate depends on every predicate its
				// rule reads.
				dependencyGraph.addEdge(bodyPredicate, headPredicate);
			}						
			Set<Rule> rulesForPredicate = rulesByPredicate.get(headPredicate);
			if (rulesForPredicate == null) {
				rulesForPredicate = new LinkedHashSet<Rule>();
				rulesByPredicate.put(headPredicate, rulesForPredicate);
			}
			rulesForPredicate.add(rule);
		}
		List<SCC<Predicate>> sccs = dependencyGraph.getSCCsInTopologicalOrder();
		Map<SCC<Predicate>, Component> sccsToComponents = new LinkedHashMap<SCC<Predicate>, Component>();
		for (SCC<Predicate> scc : sccs) {
			Component component = new Component();
			for (Predicate predicate : scc.getElements()) {
				Set<Rule> rulesForPredicate = rulesByPredicate.get(predicate);
				if (rulesForPredicate != null)
					component.m_rules.addAll(rulesForPredicate);
			}
			// Inserting at position zero stores the components in the reverse of the order the
			// graph returned.
			m_components.add(0, component);
			sccsToComponents.put(scc, component);
		}
		for (SCC<Predicate> scc : sccs) {
			Component component = sccsToComponents.get(scc);
			for (SCC<Predicate> precedingSCC : scc.getPrecedingSCCs())
				component.m_precedingComponents.add(sccsToComponents.get(precedingSCC));
			for (SCC<Predicate> succeedingSCC : scc.getSucceedingSCCs())
				component.m_succeedingComponents.add(sccsToComponents.get(succeedingSCC));				
		}
		// Removal goes through the iterator so the list can shrink during traversal. A component
		// without rules comes from predicates used only in bodies.
		Iterator<Component> iterator = m_components.iterator();
		while (iterator.hasNext()) {
			Component component = iterator.next();
			if (component.m_rules.isEmpty()) {
				for (Component precedingComponent : component.m_precedingComponents)
					precedingComponent.m_succeedingComponents.remove(component);
				for (Component succeedingComponent : component.m_succeedingComponents)
					succeedingComponent.m_precedingComponents.remove(component);
				// Bypasses the removed component, so A before E before B becomes A before B and
				// the ordering survives. Chains of empty components collapse one at a time,
				// because the new links reach later empty components before they are visited.
				for (Component precedingComponent : component.m_precedingComponents)
					for (Component succeedingComponent : component.m_succeedingComponents) {
						precedingComponent.m_succeedingComponents.add(succeedingComponent);
						succeedingComponent.m_precedingComponents.add(precedingComponent);
					}
				iterator.remove();
			}
		}
		// Renumbering after removal keeps the indices contiguous from zero.
		for (int index = 0; index < m_components.size(); ++index)
			m_components.get(index).m_componentIndex = index;
	}

	/**
	 * @return the number of components in this set.
	 */
	public int getNumberOfComponents() {
		return m_components.size();
	}
	
	/**
	 * @param index the index of the component to be retrieved.
	 * @return the component at the given index.
	 */
	public Component getComponent(int index) {
		return m_components.get(index);
	}
	
}
