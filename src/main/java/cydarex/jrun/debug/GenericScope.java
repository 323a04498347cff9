package cydarex.jrun.debug;

import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;

import java.util.Enumeration;

/*
 * GenericScope contains the functionality that is common to all scopes.
 */
abstract class GenericScope implements NameSpace {

    // Checked before loading the scope data; cleared by reset().
    boolean initialized=false;
 
    // The HashtableNS that holds the data.
    HashtableNS _ns;

    GenericScope() {
        _ns= new HashtableNS();
    }

    /*
     * Must be supplied by subclass to load the contents of the scope.
     */
    protected abstract void loadScopeData();

    /**
     * Loads lazily. Every read method goes through here, so a subclass needs its source set by
     * init before the first read.
     */
    private void _loadScopeData() {
        if ( !initialized ) {
            loadScopeData();
        }
    }

    /**
     * Return an enumeration of all the names currently bound in the scope.
     *
     * @return The enumeration of all names.
     */ 
    public Enumeration getNames() {
        _loadScopeData();
        return _ns.getNames();
    }

    /**
     * Resolve a given name and return the named object.
     *
     * @param name The name of the object to resolve.
     * @return The object bound to this name.
     */
    public Object resolveName( String name ) {
        _loadScopeData();
        return _ns.resolveName(name);
    }

    /**
     * Unbind a given name to an object.
     *
     * @param name The name of the object to unbind.
     */
    public void unbindName( String name ) {
        _loadScopeData();
        _ns.unbindName(name);
    }

    /**
     * Bind a given name with the specified object.
     *
     * @param name The name to bind with.
     * @param obj The object to bind.
     */
    public void bindName( String name, Object obj ) {
        // Null is stored as the string "<null>", which lets getScopeData call toString on every
        // value.
        if ( obj == null )
            obj = "<null>";

        _ns.bindName(name, obj);
    }

    /**
     * Locate a given name in the scope.
     *
     * @param name The name to locate.
     * @return True if the name exists, False otherwise.
     */
    public boolean containsName( String name ) {
        _loadScopeData();
        return _ns.containsName(name);
    }

    /**
     * Return the number of objects named in the scope.
     *
     * @return The number of named objects.
     */
    public int getNameCount() {
        _loadScopeData();
        return _ns.getNameCount();
    }

    /*
     * Returns the names, values and value strings of the scope as three arrays.
     */
    public Object[][] getScopeData() {   
        _loadScopeData();
        
        Object[][] rvalue;

        // The three arrays are parallel: index i holds the name, the value and the value's string
        // form. An empty scope yields three zero-length arrays.
        int length = getNameCount();
        Object[] x = new Object[length];
        Object[] y = new Object[length];
        Object[] z = new Object[length];

        Enumeration e = getNames();
        for (int i=0; i<length; i++) {
            String name = (String)e.nextElement();
            Object value = resolveName(name);
            x[i] = name;
            y[i] = value;
            z[i] = value.toString();
        }

        rvalue = new Object[3][];
        rvalue[0]= x;
        rvalue[1]= y;
        rvalue[2]= z;
        
        return rvalue;
       
    }
    
    /**
     * Clears the bound names so the next read loads from the source again.
     */
    public void reset() {
        initialized=false;
        _ns.clear();
    }

}
