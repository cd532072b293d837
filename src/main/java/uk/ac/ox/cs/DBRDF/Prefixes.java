package uk.ac.ox.cs.DBRDF;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Maps prefix names (such as <code>owl:</code>, with their colon) to prefix IRIs, and abbreviates IRIs with them.
 */
public class Prefixes {
    
    public static final String RDF_NAMESPACE="http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFS_NAMESPACE="http://www.w3.org/2000/01/rdf-schema#";
    public static final String OWL_NAMESPACE="http://www.w3.org/2002/07/owl#";
    public static final String XSD_NAMESPACE="http://www.w3.org/2001/XMLSchema#";
    public static final String SWRL_NAMESPACE="http://www.w3.org/2003/11/swrl#";
    public static final String SWRLB_NAMESPACE="http://www.w3.org/2003/11/swrlb#";
    
    /** The local names that an abbreviated IRI may have. */
    protected static final Pattern s_localNamePattern=Pattern.compile("[A-Za-z0-9_-]*");
    
    /** Has no prefixes and cannot be changed. */
    public static final Prefixes IMMUTABLE_INSTANCE=new Prefixes(true);
    
    protected final boolean m_immutable;
    protected final Map<String,String> m_prefixNameToPrefixIRI;
    
    public Prefixes() {
        this(false);
    }
    
    protected Prefixes(boolean immutable) {
        m_immutable=immutable;
        m_prefixNameToPrefixIRI=new LinkedHashMap<String,String>();
    }
    
    public void declareSemanticWebPrefixes() {
        declarePrefix("rdf:",RDF_NAMESPACE);
        declarePrefix("rdfs:",RDFS_NAMESPACE);
        declarePrefix("owl:",OWL_NAMESPACE);
        declarePrefix("xsd:",XSD_NAMESPACE);
        declarePrefix("swrl:",SWRL_NAMESPACE);
        declarePrefix("swrlb:",SWRLB_NAMESPACE);
    }
    
    protected void declarePrefix(String prefixName,String prefixIRI) {
        if (m_immutable)
            throw new IllegalStateException("These prefixes cannot be changed.");
        m_prefixNameToPrefixIRI.put(prefixName,prefixIRI);
    }
    
    public boolean isPrefixNameRegistered(String prefixName) {
        return m_prefixNameToPrefixIRI.containsKey(prefixName);
    }
    
    /**
     * Takes the IRI up to its last '#' or '/' as a prefix IRI and registers it under the given prefix name
     * unless a prefix name stands for it already.
     * 
     * @return the prefix IRI if it was registered now, else <code>null</code>.
     */
    public String guessPrefixIRIAndRegisterIfNeeded(String iri,String prefixName) {
        int end=Math.max(iri.lastIndexOf('#'),iri.lastIndexOf('/'));
        if (end==-1)
            return null;
        String prefixIRI=iri.substring(0,end+1);
        if (m_prefixNameToPrefixIRI.containsValue(prefixIRI))
            return null;
        declarePrefix(prefixName,prefixIRI);
        return prefixIRI;
    }
    
    public Set<Map.Entry<String,String>> getPrefixNameToPrefixIRIMappings() {
        return Collections.unmodifiableMap(m_prefixNameToPrefixIRI).entrySet();
    }
    
    /**
     * Returns the IRI as prefix name and local name where the longest prefix IRI covers it, else as <code>&lt;iri&gt;</code>.
     */
    public String abbreviateIRI(String iri) {
        String bestPrefixName=null;
        String bestPrefixIRI="";
        for (Map.Entry<String,String> mapping : m_prefixNameToPrefixIRI.entrySet()) {
            String prefixIRI=mapping.getValue();
            if (prefixIRI.length()>bestPrefixIRI.length() && iri.startsWith(prefixIRI) && s_localNamePattern.matcher(iri.substring(prefixIRI.length())).matches()) {
                bestPrefixName=mapping.getKey();
                bestPrefixIRI=prefixIRI;
            }
        }
        if (bestPrefixName==null)
            return "<"+iri+">";
        return bestPrefixName+iri.substring(bestPrefixIRI.length());
    }
    
}
