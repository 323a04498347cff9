package cydarex.jrun.jsp;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers over java.beans.Introspector for reading and writing bean
 * properties by name (jsp:getProperty, jsp:setProperty and tag attributes).
 */
public class BeanUtils {

    /**
     * Returns the name of the setter for a property, e.g. "value" gives "setValue".
     */
    public static String getSetterName(String propertyName) {
        // The name must not be empty; only the first character is upper-cased, e.g. "value" gives
        // "setValue".
        return "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    /**
     * Reads a property through its read method.
     */
    public static Object getProperty(Object bean, String name)
        throws IntrospectionException, NoSuchPropertyException, NoSuchMethodException,
               IllegalAccessException, InvocationTargetException {
        PropertyDescriptor pd = getDescriptor(bean.getClass(), name);
        Method read = pd.getReadMethod();
        if (read == null)
            throw new NoSuchMethodException(name);
        // A property without a read method gives NoSuchMethodException; an exception thrown by the
        // getter arrives wrapped in InvocationTargetException.
        return read.invoke(bean, new Object[0]);
    }

    /**
     * Writes a property through its write method.
     */
    public static void setProperty(Object bean, String name, Object value)
        throws IntrospectionException, NoSuchPropertyException, NoSuchMethodException,
               IllegalAccessException, InvocationTargetException {
        PropertyDescriptor pd = getDescriptor(bean.getClass(), name);
        Method write = pd.getWriteMethod();
        if (write == null)
            throw new NoSuchMethodException(name);
        // No conversion is done: value must suit the setter's parameter type, or reflection throws
        // IllegalArgumentException.
        write.invoke(bean, new Object[] { value });
    }

    /**
     * Returns the type of a property.
     */
    public static Class getPropertyType(Class beanClass, String name)
        throws IntrospectionException, NoSuchPropertyException {
        return getDescriptor(beanClass, name).getPropertyType();
    }

    /**
     * Returns true if the class has a property of that name with a write method.
     */
    public static boolean containsSettableProperty(Class beanClass, String name)
        throws IntrospectionException {
        // Unlike getDescriptor, an unknown name gives false instead of NoSuchPropertyException.
        PropertyDescriptor pd = findDescriptor(beanClass, name);
        return pd != null && pd.getWriteMethod() != null;
    }

    private static PropertyDescriptor getDescriptor(Class beanClass, String name)
        throws IntrospectionException, NoSuchPropertyException {
        PropertyDescriptor pd = findDescriptor(beanClass, name);
        if (pd == null)
            throw new NoSuchPropertyException(name);
        return pd;
    }

    private static PropertyDescriptor findDescriptor(Class beanClass, String name)
        throws IntrospectionException {
        // Names are compared exactly, as the Introspector reports them, with case.
        PropertyDescriptor[] pds = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
        for (int i = 0; i < pds.length; i++) {
            if (pds[i].getName().equals(name))
                return pds[i];
        }
        return null;
    }
}
