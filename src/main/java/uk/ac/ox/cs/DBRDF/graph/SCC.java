/*
 * Holds one strongly connected component of a graph: its element set plus the components before
 * and after it. The constructor keeps the given sets by reference rather than copying them.
 */
package uk.ac.ox.cs.DBRDF.graph;

import java.util.Set;

public class SCC<E> {
    
    protected final Set<E> m_elements;
    protected final Set<SCC<E>> m_precedingSCCs;
    protected final Set<SCC<E>> m_succeedingSCCs;
    
    public SCC(Set<E> elements,
               Set<SCC<E>> precedingSCCs,
               Set<SCC<E>> succeedingSCCs)
    {
        m_elements=elements;
        m_precedingSCCs=precedingSCCs;
        m_succeedingSCCs=succeedingSCCs;
    }
    
    public Set<E> getElements() {
        return m_elements;
    }
    
    public Set<SCC<E>> getPrecedingSCCs() {
        return m_precedingSCCs;
    }
    
    public Set<SCC<E>> getSucceedingSCCs() {
        return m_succeedingSCCs;
    }
    
    /**
     * Prints only the elements, so the linked components are not walked.
     */
    public String toString() {
        return m_elements.toString();
    }
    
}
