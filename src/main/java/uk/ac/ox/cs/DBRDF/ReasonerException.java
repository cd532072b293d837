/*
 * An unchecked exception whose message comes from looking up an error code in a resource bundle
 * and formatting it with the given arguments. The raw code and arguments stay readable afterwards,
 * so callers can act on them.
 */
package uk.ac.ox.cs.DBRDF;

import java.util.ResourceBundle;

public class ReasonerException
    extends RuntimeException
{
    
    protected final String m_errorCode;
    protected final Object [] m_arguments;
    
    public ReasonerException(String errorCode,Object... arguments) {
        // Delegates with a null cause.
        this(null,errorCode,arguments);
    }
    
    public ReasonerException(Throwable cause,
                             String errorCode,
                             Object... arguments)
    {
        super(localize(errorCode,arguments),cause);
        m_errorCode=errorCode;
        m_arguments=arguments;
    }
    
    public String getErrorCode() {
        return m_errorCode;
    }
    
    public int getNumberOfArguments() {
        return m_arguments.length;
    }
    
    public Object getArgument(int index) {
        return m_arguments[index];
    }
    
    protected static String localize(String errorCode,Object... arguments) {
        ResourceBundle bundle=ResourceBundle.getBundle("uk/ac/ox/cs/DBRDF/errors/errors");
        // If the bundle lacks the code, the message names the missing code instead of throwing.
        // Otherwise String.format fills the bundle text's placeholders from the arguments in
        // order.
        String errorMessage=bundle.containsKey(errorCode) ? bundle.getString(errorCode) : null;
        if (errorMessage==null)
            return new StringBuilder().append("Missing description for error code '").append(errorCode).append("'.").toString();
        else
            return String.format(errorMessage,arguments);
    }
    
}
