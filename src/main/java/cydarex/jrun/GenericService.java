package cydarex.jrun;

import java.util.Enumeration;

/**
 * Generic implementation of the Service interface and the ServiceContext
 * interface. All services in JRun should derive from this class.
 */
public class GenericService implements Service, ServiceContext
{
	/**
	 * Null until init is called; every delegating method below throws NullPointerException before
	 * then.
	 */
	private ServiceContext serviceContext;

	/**
	 * Initialize the service. Saves the ServiceContext for later use by methods
	 * such as getServiceName
	 * @param serviceContext ServiceContext of this service.
	 */
	public void init(ServiceContext serviceContext) throws Exception
	{
		this.serviceContext = serviceContext;
	}

	/**
	 * Derived services can override this method to unregister themselves before
	 * shutdown.
	 */
	public void destroy() 
	{
	}

	//
	// ServiceContext implementation
	//

	/**
	 * Registers an object under the same name as this service.
	 */
	protected void registerService(Object obj)
	{
		// Binds the object under this service's own name, as returned by the context.
		serviceContext.registerService(getServiceName(), obj);
	}

	public void registerService(String serviceName, Object obj)
	{
		serviceContext.registerService(serviceName, obj);
	}

	public Object findService(String name)
	{
		return serviceContext.findService(name);
	}

	public String getServiceName()
	{
		return serviceContext.getServiceName();
	}

	protected ServiceContext getServiceContext()
	{
		return this.serviceContext;
	}

	public String getInitParameter(String name)
	{
		return serviceContext.getInitParameter(name);
	}

	public Enumeration getInitParameterNames()
	{
		return serviceContext.getInitParameterNames();
	}

	/**
	 * Services should always return their name from this method
	 */
	public String toString()
	{
		// Follows getServiceName, so it also needs init to have run first.
		return getServiceName();
	}
}
