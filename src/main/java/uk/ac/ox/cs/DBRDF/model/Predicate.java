/*
 * Interns predicates by IRI and arity, so create returns one shared object per pair and predicates
 * can be compared with ==. The fixed predicates at the end are created through create, so they
 * must stay below the interning manager that it uses.
 */
package uk.ac.ox.cs.DBRDF.model;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A predicate: an IRI and an arity. Classes are unary predicates and properties binary ones.
 */
public class Predicate {
    
    protected final String m_iri;
    protected final int m_arity;
    
    protected Predicate(String iri,int arity) {
        m_iri=iri;
        m_arity=arity;
    }
    
    public String getIRI() {
        return m_iri;
    }
    
    public int getArity() {
        return m_arity;
    }
    
    public void toString(StringBuilder string,Prefixes prefixes) {
        string.append(prefixes.abbreviateIRI(m_iri));
    }
    
    @Override
    public String toString() {
        StringBuilder string=new StringBuilder();
        toString(string,Prefixes.IMMUTABLE_INSTANCE);
        return string.toString();
    }
    
    protected static final InterningManager<Predicate> s_interningManager=new InterningManager<Predicate>() {
            
            @Override
            protected boolean equal(Predicate object1,Predicate object2) {
                // Arity is part of identity: create("p", 1) and create("p", 2) give two different
                // predicates.
                return object1.m_arity==object2.m_arity && object1.m_iri.equals(object2.m_iri);
            }
            
            @Override
            protected int getHashCode(Predicate object) {
                // The IRI hash plus the arity, so the same IRI with arities 1 and 2 gets hash
                // codes one apart.
                return object.m_iri.hashCode()+object.m_arity;
            }
            
        };
    
    public static Predicate create(String iri,int arity) {
        return s_interningManager.intern(new Predicate(iri,arity));
    }
    
    /** The predicate of an RDF triple (subject, predicate, object), as imported data and SPARQL patterns are written. */
    public static final Predicate INTERNAL_RDF=create("internal:rdf",3);
    public static final Predicate SAME_AS=create(Prefixes.OWL_NAMESPACE+"sameAs",2);
    public static final Predicate DIFFERENT_FROM=create(Prefixes.OWL_NAMESPACE+"differentFrom",2);
    
}
