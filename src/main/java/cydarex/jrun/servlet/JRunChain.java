package cydarex.jrun.servlet;

import java.util.Vector;

/**
 * A chain of servlet names
 */

class JRunChain
    extends Vector
{

    // Public Constructors ----------------------------------------------
	
    public JRunChain()
    {
	    super();
    }

    public JRunChain(String servletList)
    {
	addServlet(servletList);
    }


    // Public Methods ---------------------------------------------------
        
    /**
     * Add multiple comma-separated servlets to the front of the chain.
     */
    public synchronized void addServlet(String servletList)
    {
	// Entries go in at indexes 0, 1, 2 and so on, so the list keeps its order ahead of existing
	// entries. For example, [x] plus "a, b" gives [a, b, x]. Empty segments become empty names.
	int end;
	int start = 0;
	int len = servletList.length();
	int num = 0;

	while (start < len)
	{
	    end = servletList.indexOf(',', start);
	    if (end == -1)
	    {
		end = len;
	    }

	    insertElementAt(servletList.substring(start, end).trim(),
			    num++);
	    start = end + 1; 
	}
    }


    /**
     * Copy a server chain to this chain, overwriting the old.
     */
    public synchronized void copy(JRunChain c)
    {
	// Reserve room before copying
	int s = c.size();
	// Capacity is reserved before the old contents are cleared with setSize(0).
	ensureCapacity(s);
	setSize(0);
	for (int i = 0; i < s; ++i)
	{
	    addElement(c.elementAt(i));
	}
    }


    /**
     * Remove and return the next servlet
     */
    public synchronized String nextServlet()
    {
    	// Returns null once the chain is empty.
    	if(elementCount != 0)
        {
            String s = (String)elementAt(0);
    	    removeElementAt(0);
    	    return s;
       	}
        return null;
    }
}
