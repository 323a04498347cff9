/*
 * Wraps a Resource and reports a different name for it, forwarding every other call to the
 * delegate.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

class VirtualResource
    extends ResourceProxy
{
    VirtualResource(String name, Resource delegate)
    {
        super(delegate);
        _vname = name;
    }

    public String getName()
    {
        return _vname;
    }

    private String _vname;
}
