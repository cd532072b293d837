/*
 * Lists the strongly connected components of a directed graph with Tarjan's algorithm and links
 * the components to one another by the edges between them. addElement and addEdge fill an
 * insertion-ordered successor map. getSCCsInTopologicalOrder makes a fresh TarjanState, calls the
 * recursive visit from every element not yet indexed, and then makes a second pass that adds edges
 * between the finished components.
 */
package uk.ac.ox.cs.DBRDF.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph whose strongly connected components can be listed.
 */
public class Graph<E> {
    
    /**
     * Maps each element to its successors. addEdge registers both ends, so visit's get never
     * returns null. Insertion-ordered maps and sets make the component order the same on every
     * run.
     */
    protected final Map<E,Set<E>> m_successors;
    
    public Graph() {
        m_successors=new LinkedHashMap<E,Set<E>>();
    }
    
    public void addElement(E element) {
        if (!m_successors.containsKey(element))
            m_successors.put(element,new LinkedHashSet<E>());
    }
    
    /**
     * Adds an edge, and both its ends as elements.
     */
    public void addEdge(E from,E to) {
        // Both ends are added first so that visit can later walk to 'to' and find its successor
        // set.
        addElement(from);
        addElement(to);
        m_successors.get(from).add(to);
    }
    
    /**
     * Returns the strongly connected components in the order in which Tarjan's algorithm completes them:
     * each component comes after all components that it reaches. Their preceding (edges into them) and
     * succeeding (edges out of them) components are filled.
     */
    public List<SCC<E>> getSCCsInTopologicalOrder() {
        TarjanState state=new TarjanState();
        // Each element not reached by an earlier search starts a new depth-first search, in the
        // order the elements were added.
        for (E element : m_successors.keySet())
            if (!state.m_indexes.containsKey(element))
                visit(element,state);
        // The component links are made only after every element has a component, because the
        // lookup in m_sccsByElement needs each successor already assigned.
        for (SCC<E> scc : state.m_sccs)
            for (E element : scc.getElements())
                for (E successor : m_successors.get(element)) {
                    SCC<E> successorSCC=state.m_sccsByElement.get(successor);
                    // Edges inside one component, self-loops included, are skipped. The sets keep
                    // a single link when several edges join the same two components.
                    if (successorSCC!=scc) {
                        scc.getSucceedingSCCs().add(successorSCC);
                        successorSCC.getPrecedingSCCs().add(scc);
                    }
                }
        return state.m_sccs;
    }
    
    protected void visit(E element,TarjanState state) {
        // Elements are numbered 0, 1, 2, … in the order they are discovered.
        int index=state.m_indexes.size();
        state.m_indexes.put(element,index);
        state.m_lowLinks.put(element,index);
        state.m_stack.push(element);
        // A successor that was already visited but has no component yet is still on the stack, so
        // it can lower the low link. A successor that already belongs to a finished component is
        // ignored.
        for (E successor : m_successors.get(element)) {
            if (!state.m_indexes.containsKey(successor)) {
                visit(successor,state);
                state.m_lowLinks.put(element,Math.min(state.m_lowLinks.get(element),state.m_lowLinks.get(successor)));
            }
            else if (!state.m_sccsByElement.containsKey(successor))
                state.m_lowLinks.put(element,Math.min(state.m_lowLinks.get(element),state.m_indexes.get(successor)));
        }
        // The element roots a component when no successor reached an older element still on the
        // stack. For example, with edges C→D and D→C: C gets index 0, D gets 1, and D's low link
        // drops to 0, so C pops both D and C.
        if (state.m_lowLinks.get(element).intValue()==index) {
            SCC<E> scc=new SCC<E>(new LinkedHashSet<E>(),new LinkedHashSet<SCC<E>>(),new LinkedHashSet<SCC<E>>());
            E member;
            do {
                member=state.m_stack.pop();
                scc.getElements().add(member);
                state.m_sccsByElement.put(member,scc);
            } while (!member.equals(element));
            // A component is appended only when it is complete, so every component it reaches was
            // appended before it.
            state.m_sccs.add(scc);
        }
    }
    
    /**
     * Holds the state of a single search; each call to getSCCsInTopologicalOrder gets a fresh one.
     */
    protected class TarjanState {
        protected final Map<E,Integer> m_indexes=new LinkedHashMap<E,Integer>();
        protected final Map<E,Integer> m_lowLinks=new LinkedHashMap<E,Integer>();
        protected final Deque<E> m_stack=new ArrayDeque<E>();
        protected final Map<E,SCC<E>> m_sccsByElement=new LinkedHashMap<E,SCC<E>>();
        protected final List<SCC<E>> m_sccs=new ArrayList<SCC<E>>();
    }
    
}
