/*
 * Interns named individuals by IRI so one object stands for each IRI, and prints them through the
 * given prefixes, falling back to the full IRI in angle brackets when no prefix IRI covers it.
 */
package uk.ac.ox.cs.DBRDF.model;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A named individual (an IRI).
 */
public class Individual
    extends GroundTerm
{
    
    protected final String m_iri;
    
    protected Individual(String iri) {
        m_iri=iri;
    }
    
    public String getIRI() {
        return m_iri;
    }
    
    @Override
    public void toString(StringBuilder string,Prefixes prefixes) {
        string.append(prefixes.abbreviateIRI(m_iri));
    }
    
    protected static final InterningManager<Individual> s_interningManager=new InterningManager<Individual>() {
            
            @Override
            protected boolean equal(Individual object1,Individual object2) {
                return object1.m_iri.equals(object2.m_iri);
            }
            
            @Override
            protected int getHashCode(Individual object) {
                return object.m_iri.hashCode();
            }
            
        };
    
    public static Individual create(String iri) {
        return s_interningManager.intern(new Individual(iri));
    }
    
    /**
     * Declared after the interning manager, which create needs to be initialised first.
     */
    public static final Individual RDF_TYPE=create(Prefixes.RDF_NAMESPACE+"type");
    
}
