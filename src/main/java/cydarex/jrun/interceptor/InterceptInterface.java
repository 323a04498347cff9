package cydarex.jrun.interceptor;

import java.io.IOException;

//---------------------------------------------------------------------
/**
 * Implements the interface that allows an interceptor to be
 * notified before and after class loads.
 *  
 */
public interface InterceptInterface {

	//-------------------------------------------------------------------------
	/**
	 * This method will be called to determine whether the specified class
	 * name should be loaded from disk, before it has even been loaded.
	 * @param className The class that is about to be loaded.
	 * @return flag indicating whether or not the intercepter wishes to read this class
	 * and load it using this custom class loader.
	 */
	abstract boolean isLoadedByInterceptor(String className);


	//-----------------------------------------------------------------------------
	/**
	 * Called with the bytes of a class read from disk, so the interceptor
	 * can modify them before the class is defined.
	 * @param className The class that is being loaded.
	 * @param byteCodes The class' byte code as read from disk.
	 * @return the modified byte code.  If this is null, it means the class
	 * should be loaded from the system class loader instead of from disk.
	 * @exception IOException
	 */
	abstract byte[] modifyLoadedClass(String className, byte byteCodes[]) throws IOException;

	//-------------------------------------------------------------------------
	/**
	 * Notification after a class has been loaded.
	 * @param className the class that has been loaded
	 * @param cls the class that has been loaded.
	 */
	abstract void classLoaded(String className, Class cls);
}
