package cydarex.jrun;

/**
 * Defines the interface of all services in JRun. All services are singletons
 * within the server. All services have two related methods that must be
 * implemented: init and destroy. Services may implement other methods as well to
 * provide a rich programming environment. However, a common way to interact
 * with a service is to get its service ID and use that to query other
 * services using the ServiceContext interface.
 */
public interface Service
{
	/**
	 * Called by JRun after construction before the service is used.
	 */ 
	public void init(ServiceContext serviceContext) throws Exception;

	/**
	 * Called by JRun when the service is shut down. This gives the
	 * service one last chance to perform any final cleanup.
	 */
	public void destroy();
}
