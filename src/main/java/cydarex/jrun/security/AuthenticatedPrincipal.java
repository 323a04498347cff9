package cydarex.jrun.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * This wraps a userName so it conforms to the security manager.
 */
public class AuthenticatedPrincipal implements Principal, Serializable
{
    String name;

	public AuthenticatedPrincipal(String name)
	{
		this.name = name;
	}

	/**
	 * Equal when both names are equal and non-null, so two principals with null names are not
	 * equal.
	 */
	public boolean equals(Object another)
	{
		boolean equal = false;
	
		if (another instanceof AuthenticatedPrincipal)
		{
		    String anotherName = ((AuthenticatedPrincipal)another).getName();
            equal = (anotherName != null) && anotherName.equals(getName());
		}
		
		return equal;
	}
	
    /**
     * Hash of the name, so equal principals hash the same. Hash-based lookups
     * will match distinct but equal instances.
     */
    public int hashCode()
    {
        return (name == null) ? 0 : name.hashCode();
    }
    
	public String getName()
	{
		return name;
	}
	
    public String toString()
    {
        return name;
    }

}
