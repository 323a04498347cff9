/*
 * Exposes one servlet's ServletConfig as a ServiceContext. Parameters and name come from the first
 * config, and services are stored as ServletContext attributes under a fixed prefix. Lookups
 * differ from registration: they first translate a key into a service name through the second
 * config's init parameters.
 */
package cydarex.jrun;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ServletConfigAdapter implements ServiceContext {
    private ServletConfig sc;
    private ServletConfig serviceSC;

    ServletConfigAdapter(ServletConfig sc, ServletConfig serviceSC) {
        this.sc = sc;
        this.serviceSC = serviceSC;
    }

    public String getInitParameter(String key) {
        return sc.getInitParameter(key);
    }

    public Enumeration getInitParameterNames() {
        return sc.getInitParameterNames();
    }

    public String getServiceName() {
        return sc.getServletName();
    }

    public void registerService(String key, Object service) {
        sc.getServletContext().setAttribute("cydarex.jrun.service." + key, service);
    }

    /**
     * Two-step lookup: if serviceSC maps "logger" to "fileLog", this returns the context attribute
     * "cydarex.jrun.service.fileLog". A key with no mapping returns null.
     */
    public Object findService(String key) {
        ServletContext ctx = sc.getServletContext();
        String serviceName = serviceSC.getInitParameter(key);
        if (serviceName != null) {
            return ctx.getAttribute("cydarex.jrun.service." + serviceName);
        } else {
            return null;
        }
    }

}
