/*
 * Interns blank nodes as ground terms keyed by their ID string, so create returns one shared
 * object per ID and equal blank nodes compare with ==.
 */
package uk.ac.ox.cs.DBRDF.model;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A blank node; it is written as <code>_:ID</code>.
 */
public class BlankNode
    extends GroundTerm
{
    
    protected final String m_id;
    
    protected BlankNode(String id) {
        m_id=id;
    }
    
    public String getID() {
        return m_id;
    }
    
    @Override
    public void toString(StringBuilder string,Prefixes prefixes) {
        string.append("_:");
        string.append(m_id);
    }
    
    protected static final InterningManager<BlankNode> s_interningManager=new InterningManager<BlankNode>() {
            
            @Override
            protected boolean equal(BlankNode object1,BlankNode object2) {
                return object1.m_id.equals(object2.m_id);
            }
            
            @Override
            protected int getHashCode(BlankNode object) {
                return object.m_id.hashCode();
            }
            
        };
    
    /**
     * Calling create("b1") twice gives the same object; the second new instance is dropped.
     */
    public static BlankNode create(String id) {
        return s_interningManager.intern(new BlankNode(id));
    }
    
}
