/*
 * Interns literals by lexical form together with datatype IRI, and writes them in a quoted, typed
 * form such as "42"^^xsd:integer when the xsd: prefix is declared.
 */
package uk.ac.ox.cs.DBRDF.model;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A literal: a lexical form and the IRI of its datatype.
 */
public class Literal
    extends GroundTerm
{
    
    protected final String m_lexicalForm;
    protected final String m_datatypeIRI;
    
    protected Literal(String lexicalForm,String datatypeIRI) {
        m_lexicalForm=lexicalForm;
        m_datatypeIRI=datatypeIRI;
    }
    
    public String getLexicalForm() {
        return m_lexicalForm;
    }
    
    public String getDatatypeIRI() {
        return m_datatypeIRI;
    }
    
    @Override
    public void toString(StringBuilder string,Prefixes prefixes) {
        string.append('"');
        for (int index=0;index<m_lexicalForm.length();++index) {
            char ch=m_lexicalForm.charAt(index);
            // Quotes and backslashes get a backslash in front so the quoted form can be read back:
            // the lexical form a"b is written as "a\"b" followed by the datatype.
            if (ch=='"' || ch=='\\')
                string.append('\\');
            string.append(ch);
        }
        string.append("\"^^");
        string.append(prefixes.abbreviateIRI(m_datatypeIRI));
    }
    
    protected static final InterningManager<Literal> s_interningManager=new InterningManager<Literal>() {
            
            @Override
            protected boolean equal(Literal object1,Literal object2) {
                // Both parts must match, so the same text with two different datatypes gives two
                // different literals.
                return object1.m_lexicalForm.equals(object2.m_lexicalForm) && object1.m_datatypeIRI.equals(object2.m_datatypeIRI);
            }
            
            @Override
            protected int getHashCode(Literal object) {
                // Multiplying the form's hash by 7 keeps a literal and one with form and datatype
                // strings swapped from getting the same hash, unless the two strings hash alike.
                return object.m_lexicalForm.hashCode()*7+object.m_datatypeIRI.hashCode();
            }
            
        };
    
    public static Literal create(String lexicalForm,String datatypeIRI) {
        return s_interningManager.intern(new Literal(lexicalForm,datatypeIRI));
    }
    
}
