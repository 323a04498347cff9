/*
 * Enumerates the names of a fixed Resource array in index order, calling getName on each element
 * only as it is reached.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

import java.util.Enumeration;

class ResourceNameEnumeration 
implements Enumeration
{
    ResourceNameEnumeration(Resource array[])
    {
        _array = array;
    }
    
    public boolean hasMoreElements()
    {
        return _index < _array.length;
    }
    
    public Object nextElement() 
    {
        Resource resource = _array[_index];
        _index++;
        return resource.getName();
    }

    private int _index;
    private Resource _array[];
}
