/*
 * Layers name-to-resource bindings over another resource container. Lookups check these bindings
 * first and fall back to the wrapped container. Binding a path such as "a/b/c" handles one segment
 * per call, reusing or creating a nested VirtualResourceContainer for each inner segment, while
 * binding "/" swaps the wrapped container itself.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.OrderedHashtable;
import cydarex.jrun.util.RB;

public class VirtualResourceContainer extends ResourceContainerProxy {

    private String _vname;
    /**
     * Bindings made through bindResource; they shadow a resource of the same name in the wrapped
     * container.
     */
    private OrderedHashtable _virtualResources = new OrderedHashtable();


    public VirtualResourceContainer(String name, ResourceContainer rc) {
        super(rc);
        _vname = name;
    }


    public Resource getResource(String name) {
        Resource resource = (Resource)_virtualResources.get(name);
        if (resource == null) {
            resource = super.getResource(name);
        }
        return resource;
    }

    protected Resource getVirtualResource(String name) {
        return (Resource)_virtualResources.get(name);
    }

    public void bindResource(String name, Resource resource) {

        // The root can only be a container, and it replaces the wrapped container instead of being
        // added as a binding.
        if (name.equals("/")) {
            if (resource instanceof ResourceContainer) {
                setResourceContainer((ResourceContainer)resource);
            }
            else {
                throw new IllegalArgumentException(
                RB.getString(this, "VirtualResourceContainer.OnlyContainersAtRoot" ));
            }
            return;
        }
        else {
            // One leading and one trailing slash are dropped, so "/a/b/" binds like "a/b".
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
        }

        int l = name.indexOf("/");

        // For "a/b/c" the head is "a" and the rest is "b/c", bound recursively in the child.
        // Because getResource checks virtual bindings first, later binds under "a" reuse the same
        // child.
        if (l != -1) {
            String s = name.substring(0, l);
            String s1 = name.substring(l + 1);

            Resource resource1 = getResource(s);
            VirtualResourceContainer vrc;

            if (resource1 instanceof VirtualResourceContainer) {
                vrc = (VirtualResourceContainer)resource1;
            }
            else if (resource1 instanceof ResourceContainer) {
                vrc = new VirtualResourceContainer
				(s, (ResourceContainer)resource1);
            }
            else {
                vrc = new VirtualResourceContainer
				(s, new DefaultResourceContainer(s));
            }
            _virtualResources.put(s, vrc);
            vrc.bindResource(s1, resource);
        }
        else {
            // A leaf container is wrapped too, so later nested binds through it stay virtual.
            Resource vr;
            if (resource instanceof ResourceContainer) {
                vr = new VirtualResourceContainer
				(name, (ResourceContainer)resource);
            }
            else {
                vr = new VirtualResource(name, resource);
            }
            _virtualResources.put(name, vr );           
        }
    }
}
