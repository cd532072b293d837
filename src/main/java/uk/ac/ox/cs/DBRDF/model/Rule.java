/*
 * Stores datalog rules as interned values: create copies the body array and passes the rule
 * through an interning manager that compares the head and each body atom by identity, which works
 * because atoms are interned too. A rule prints as the head, then ":-", then the comma-separated
 * body atoms and a closing full stop.
 */
package uk.ac.ox.cs.DBRDF.model;

import uk.ac.ox.cs.DBRDF.Prefixes;

/**
 * A datalog rule: a head atom that holds wherever all body atoms hold.
 */
public class Rule {
    
    protected final Atom m_head;
    protected final Atom [] m_body;
    
    protected Rule(Atom head,Atom [] body) {
        m_head=head;
        // The body is copied on the way in and on the way out, so no caller can change an interned
        // rule after its hash has been taken.
        m_body=body.clone();
    }
    
    public Atom getHeadAtom() {
        return m_head;
    }
    
    public int getNumberOfBodyAtoms() {
        return m_body.length;
    }
    
    public Atom getBodyAtom(int index) {
        return m_body[index];
    }
    
    public Atom [] getBodyAtoms() {
        return m_body.clone();
    }
    
    @Override
    public String toString() {
        StringBuilder string=new StringBuilder();
        toString(string,Prefixes.IMMUTABLE_INSTANCE);
        return string.toString();
    }
    
    public void toString(StringBuilder string,Prefixes prefixes) {
        m_head.toString(string,prefixes);
        // An empty body still prints the separator, giving the head followed by " :-  ." with two
        // spaces.
        string.append(" :- ");
        for (int index=0;index<m_body.length;++index) {
            if (index>0)
                string.append(", ");
            m_body[index].toString(string,prefixes);
        }
        string.append(" .");
    }
    
    protected static final InterningManager<Rule> s_interningManager=new InterningManager<Rule>() {
            
            @Override
            protected boolean equal(Rule object1,Rule object2) {
                // Body order counts: the same atoms in another order make a different rule.
                if (object1.m_head!=object2.m_head || object1.m_body.length!=object2.m_body.length)
                    return false;
                for (int index=object1.m_body.length-1;index>=0;--index)
                    if (object1.m_body[index]!=object2.m_body[index])
                        return false;
                return true;
            }
            
            @Override
            protected int getHashCode(Rule object) {
                int result=object.m_head.hashCode();
                for (int index=object.m_body.length-1;index>=0;--index)
                    result=7*result+object.m_body[index].hashCode();
                return result;
            }
            
        };
    
    public static Rule create(Atom head,Atom... body) {
        return s_interningManager.intern(new Rule(head,body));
    }
    
}
