/*
 * Lets a component read its init parameters and name, and register or find named services.
 */
package cydarex.jrun;

import java.util.Enumeration;

public interface ServiceContext {

    Object findService(String name);

    void registerService(String name, Object value);

    String getInitParameter(String name);

    Enumeration getInitParameterNames();

    String getServiceName();

}
