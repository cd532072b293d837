/*
 * Represents one conjunctive query as a distinct flag, an array of answer terms and an array of
 * body atoms, all fixed at construction. New instances are made only through create, which passes
 * each one to a shared interning manager. That manager matches queries by comparing their flags,
 * their array lengths and each element by reference. Substitution and simplification build new
 * arrays and go back through create, so their results are interned as well. Deserialization
 * re-interns through readResolve.
 */
package uk.ac.ox.cs.DBRDF.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.cs.DBRDF.Prefixes;

public class ConjunctiveQuery
    implements Query,
               Serializable
{
    
    private static final long serialVersionUID=-670210013348043242L;
    /**
     * The distinct flag takes part in interning equality and flips the sign of the hash, so two
     * queries that differ only in this flag are kept apart.
     */
    protected final boolean m_distinct;
    protected final Term [] m_answerTerms;
    protected final Atom [] m_body;
    
    /**
     * Both arrays are cloned so that later writes to the caller's arrays cannot alter a query that
     * may already be shared through interning.
     */
    protected ConjunctiveQuery(boolean distinct,
                               Term [] answerTerms,
                               Atom [] body)
    {
        m_distinct=distinct;
        m_answerTerms=answerTerms.clone();
        m_body=body.clone();
    }
    
    public boolean isDistinct() {
        return m_distinct;
    }
    
    /**
     * This is the count Query asks for, and it always matches getNumberOfAnswerTerms.
     */
    public int getNumberOfAnswerValues() {
        return m_answerTerms.length;
    }
    
    public int getNumberOfAnswerTerms() {
        return m_answerTerms.length;
    }
    
    public Term getAnswerTerm(int index) {
        return m_answerTerms[index];
    }
    
    /**
     * A copy is returned so that callers cannot change the shared array; the index getters return
     * elements directly and throw on an out-of-range index.
     */
    public Term [] getAnswerTerms() {
        return m_answerTerms.clone();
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
    
    /**
     * Every answer term and every body atom is substituted position by position, and the distinct
     * flag is kept. For example, mapping x to a turns "? x :- p(x, y)" into "? a :- p(a, y)".
     */
    public ConjunctiveQuery applySubstitution(Map<Variable,Term> substitution) {
        Term [] answerTerms=new Term[m_answerTerms.length];
        for (int index=0;index<m_answerTerms.length;++index)
            answerTerms[index]=m_answerTerms[index].applySubstitution(substitution);
        Atom [] body=new Atom[m_body.length];
        for (int index=0;index<m_body.length;++index)
            body[index]=m_body[index].applySubstitution(substitution);
        return create(m_distinct,answerTerms,body);
    }
    
    /**
     * Each atom is simplified, and duplicates under Atom.equals are dropped while first-seen order
     * is kept. For example, [p(x), p(x), q(y)] becomes [p(x), q(y)]. As soon as any atom
     * simplifies to Atom.FALSE, the whole body is replaced by that single atom and the answer
     * terms are kept.
     */
    public ConjunctiveQuery simplify() {
        Set<Atom> newBody=new LinkedHashSet<Atom>();
        for (Atom atom : m_body) {
            atom=atom.simplify();
            if (Atom.FALSE.equals(atom))
                return ConjunctiveQuery.create(m_distinct,
                                               m_answerTerms,
                                               Atom.FALSE);
            newBody.add(atom);
        }
        return ConjunctiveQuery.create(m_distinct,
                                       m_answerTerms,
                                       newBody.toArray(new Atom[newBody.size()]));
    }
    
    /**
     * A query is safe when every answer term that is a variable appears as an argument of some
     * body atom; answer terms that are not variables are ignored. For example, "? x, y :- p(x)" is
     * unsafe because of y, and a query with no answer terms is always safe.
     */
    public boolean isSafe() {
        Set<Variable> bodyVariables=new LinkedHashSet<Variable>();
        for (Atom atom : m_body)
            for (int index=atom.getNumberOfArguments()-1;index>=0;--index) {
                Term argument=atom.getArgument(index);
                if (argument instanceof Variable)
                    bodyVariables.add((Variable)argument);
            }
        for (int index=m_answerTerms.length-1;index>=0;--index) {
            Term answerTerm=m_answerTerms[index];
            if (answerTerm instanceof Variable && !bodyVariables.contains(answerTerm))
                return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer=new StringBuilder();
        toString(buffer,Prefixes.IMMUTABLE_INSTANCE);
        return buffer.toString();
    }
    
    @Override
    public void toString(StringBuilder buffer,Prefixes prefixes) {
        // Renders as "? t1, t2 :- a1, a2 .", with empty answer or body lists leaving nothing
        // between the separators.
        buffer.append("? ");
        for (int index=0;index<m_answerTerms.length;++index) {
            if (index>0)
                buffer.append(", ");
            m_answerTerms[index].toString(buffer,prefixes);
        }
        buffer.append(" :- ");
        for (int index=0;index<m_body.length;++index) {
            if (index>0)
                buffer.append(", ");
            m_body[index].toString(buffer,prefixes);
        }
        buffer.append(" .");
    }
    
    // Deserialized instances are interned so that identity comparison stays valid.
    protected Object readResolve() {
        return s_interningManager.intern(this);
    }
    
    protected static final InterningManager<ConjunctiveQuery> s_interningManager=new InterningManager<ConjunctiveQuery>() {
            
            @Override
            protected boolean equal(ConjunctiveQuery object1,ConjunctiveQuery object2) {
                // Scalar fields and array lengths are checked first, then each answer term and
                // body atom is compared by reference, not with equals.
                if (object1.m_distinct!=object2.m_distinct || object1.m_answerTerms.length!=object2.m_answerTerms.length || object1.m_body.length!=object2.m_body.length)
                    return false;
                for (int index=object1.m_answerTerms.length-1;index>=0;--index)
                    if (object1.m_answerTerms[index]!=object2.m_answerTerms[index])
                        return false;
                for (int index=object1.m_body.length-1;index>=0;--index)
                    if (object1.m_body[index]!=object2.m_body[index])
                        return false;
                return true;
            }
            
            @Override
            protected int getHashCode(ConjunctiveQuery object) {
                // The hash folds in powers of 7 from the last element to the first: answers first,
                // then body, with int overflow wrapping. For example, answer hash a and body hash
                // b give 7a+b, or -(7a+b) when distinct.
                int result=0;
                for (int index=object.m_answerTerms.length-1;index>=0;--index)
                    result=7*result+object.m_answerTerms[index].hashCode();
                for (int index=object.m_body.length-1;index>=0;--index)
                    result=7*result+object.m_body[index].hashCode();
                if (object.m_distinct)
                    result=-result;
                return result;
            }
            
        };
    
    /**
     * The varargs body lets callers list atoms directly. The new query is handed to the interning
     * manager, and whatever it returns is the query given back.
     */
    public static ConjunctiveQuery create(boolean distinct,
                                          Term [] answerTerms,
                                          Atom... body)
    {
        return s_interningManager.intern(new ConjunctiveQuery(distinct,
                                                              answerTerms,
                                                              body));
    }
    
}
