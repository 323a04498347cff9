/*
 * Keeps child resources in an OrderedHashtable keyed by resource name, which also answers lookups
 * by position. Name lookups accept slash-separated paths: the first segment is found here and the
 * rest is handed to that child's own getResource, so a path is resolved one level per container.
 * getResources copies the children out by position, and getResourceNames wraps that array in a
 * ResourceNameEnumeration.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.OrderedHashtable;

import java.util.Enumeration;

public abstract class AbstractResourceContainer extends ResourceNameSpace {

    private OrderedHashtable _resources = new OrderedHashtable();
    
    public void addResource(Resource resource) {
        _resources.put(resource.getName(), resource);
    }

    public void removeResource(String name) {
        _resources.remove(name);
    }
    
    /**
     * Example: "/a/b/c" loses its leading slash, splits at the first slash into root "a" and
     * remainder "b/c", and "b/c" is resolved by container "a" in turn.
     */
    public Resource getResource(String name) {
        
        // Handle hierarchical resource lookups
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        
        String rootName = null;
        int index = name.indexOf("/");
        if (index != -1) {

            rootName = name.substring(0, index);
        
            Resource resource = (Resource)_resources.get(rootName);
            // Only a ResourceContainer can be descended into; a missing root or a plain resource
            // makes the whole path resolve to null.
            if (resource instanceof ResourceContainer) {
                String childName = name.substring(index + 1);
                return ((ResourceContainer)resource).getResource(childName);
            } else if (resource == null) {
                return null;
            } else {
                return null;
            }    
        }
        else {
            return (Resource)_resources.get(name);    
        }

    }

    public Resource getResource(int index) {
        return (Resource)_resources.get(index);
    }

    public int getResourceCount() {
        return _resources.size();
    }

    public Enumeration getResourceNames() {
        return new ResourceNameEnumeration(getResources());
    }
    
    public boolean containsResource(String name) {
        // Only direct children are checked here; unlike getResource, a slash-separated path is not
        // walked.
        return (_resources.get(name) != null);
    }

    public Resource[] getResources() {
        Resource[] resources = new Resource[getResourceCount()];
        for (int i = 0; i < resources.length; i++) {
            resources[i] = getResource(i);
        }
        return resources;
    }

    public Enumeration enumerateResources() {
        return _resources.elements();
    }
}
