/*
 * Runtime helpers called by translated JSP pages. They create and register tag handlers, build a
 * class name from a page path, turn an exception thrown inside _jspService into a ServletException
 * naming the JSP source line through a LineNumberTable, and carry out jsp:useBean, jsp:getProperty
 * and jsp:setProperty. The bean setters fan in: the request-driven and primitive overloads convert
 * or box their value and end in the Object overload, which calls BeanUtils.setProperty. Every
 * failure path goes through the makeException family, which always throws, so code after such a
 * call runs only when no error occurred. The wrapper Class fields are a lazily filled shared
 * cache.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.scripting.LineNumberTable;
import cydarex.jrun.util.RB;

import java.beans.Beans;
import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

public class JRunJSPStaticHelpers {
    /**
     * Lowercase hex digit table indexed by a 4-bit value; getCharAsChars reads it to write hex
     * text.
     */
    static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Loads the class by name through the page class's class loader, instantiates it, and
     * registers it with the context's pushTagHandler before returning it; the context must be a
     * JRunPageContext or the cast fails.
     */
    public static Tag createTagHandler(PageContext context, String className) throws ServletException {
        Tag tag = null;

        try {
            tag = (Tag) context.getPage().getClass().getClassLoader().loadClass(className).newInstance();
            ((JRunPageContext) context).pushTagHandler(tag);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.TagHandlerCreateException", className), e);
        }

        return tag;
    }

    /**
     * Builds an identifier from a page path: the prefix jrun__, then the path from its second
     * character on with each slash as two underscores and each other non-identifier character as
     * its lowercase hex code, then the path length in hex. For /a/b.jsp this gives a, __, b, 2e
     * for the dot, jsp, and 8 for the length, so jrun__a__b2ejsp8.
     */
    public static String getClassName(String name) {
        // Twice the input length is only an initial capacity; the StringBuffer grows as needed.
        StringBuffer sb = new StringBuffer(name.length() * 2);
        char[] buffer = name.toCharArray();
        char[] work_buffer = new char[4];
        int workLen;
        char c;

        sb.append("jrun__");

        // Starts at index 1, so the first character never appears in the result.
        for (int i = 1; i < buffer.length; i++) {
            c = buffer[i];

            if (!Character.isJavaIdentifierPart(c)) {
                if ('/' == c) {
                    sb.append('_');
                    sb.append('_');
                } else {
                    workLen = getCharAsChars(c, work_buffer);
                    sb.append(work_buffer, 0, workLen);
                }
            } else {
                sb.append(c);
            }
        }

        // The length is cast to char, so only its low 16 bits are encoded; a length of 0 adds
        // nothing because getCharAsChars writes no digits for zero.
        workLen = getCharAsChars((char) name.length(), work_buffer);

        sb.append(work_buffer, 0, workLen);

        return sb.toString();
    }

    /**
     * Writes c as lowercase hex without leading zeros into buf and returns the digit count, 0 to
     * 4; buf must hold 4 chars, enough for any char. For 0x2e the first loop counts 2 digits, then
     * shifts of 4 and 0 pick 2 and e.
     */
    private static int getCharAsChars(char c, char[] buf) {
        // figure out how much space we need
        char qu = c;
        int digits = 0;

        while (qu > 0) {
            qu >>= 4;
            digits++;
        }

        // turn the hex into chars and copy them over
        for (int i = 0; i < digits; i++) {
            // shift right, then mask on the correct bit
            buf[i] = hexDigits[(c >> (((digits - 1) - i) * 4)) & 0xF];
        }

        return digits;
    }
    
    /**
     * Finds the first stack trace line mentioning _jspService, takes its servlet line number, and
     * maps it through the page's line number table to a JSP source line and file. If the frame or
     * the table is missing, or the mapping gives -1, a generic message is used instead; the
     * original throwable is kept as the cause either way.
     */
    public static ServletException handleException(Throwable t, PageContext pageContext) {
    	LineNumberTable lnt = TranslationContext.loadLineNumberTable(pageContext);
        int servletLine = getStackTraceLineNumber(t, "_jspService");

        if (servletLine >= 0 && lnt != null) {
            int sourceLine = lnt.getSourceLine(servletLine);
            String source = lnt.getSourceFile(servletLine);

            if (sourceLine != -1) {
                return new ServletException("Exception thrown on line '" + sourceLine+ "' from page '" + source + "'.", t);
            }
        }
        
        return new ServletException("Exception thrown processing JSP page.", t);
    }
    
    /**
     * Renders the printStackTrace output, the same text that getStackTraceLine scans line by line.
     */
    public static String getStackTraceAsString(Throwable t) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	t.printStackTrace(pw);
    	return sw.toString();
    }

    public static String getStackTraceLine(Throwable t, String searchMethod) {
    	return getStackTraceLine(getStackTraceAsString(t), searchMethod);
    }

    /**
     * Returns the first line of the trace that contains searchMethod as a plain substring, or null
     * when none does; the empty catch also ends in null.
     */
    public static String getStackTraceLine(String trace, String searchMethod) {
    	BufferedReader reader = new BufferedReader(new StringReader(trace));

        try {
            String line;
            
            while ((line = reader.readLine()) != null) {
                if (line.indexOf(searchMethod) != -1) {
                    return line;
                }
            }
        } catch (IOException e) {}

        return null;
    }

    public static int getStackTraceLineNumber(Throwable t, String searchMethod) {
    	return getStackTraceLineNumber(getStackTraceLine(getStackTraceAsString(t), searchMethod));
    }

    /**
     * Reads the number between the first colon and the next closing parenthesis, so a frame like
     * at x._jspService(x.java:42) gives 42. Null input, or a missing colon or parenthesis, gives
     * -1; non-numeric text between them makes Integer.valueOf throw NumberFormatException.
     */
    public static int getStackTraceLineNumber(String line) {
        if (line == null) {
            return -1;
        }

    	// parse the string, looking for the :xx).  Grab the xx, and convert it
        // to an int
        int colonPos = line.indexOf(':');

        if (colonPos == -1) {
            return -1;
        } else {
            int endParen = line.indexOf(')', colonPos);

            if (endParen == -1) {
                return -1;
            } else {
                String str = line.substring(colonPos + 1, endParen);

                return Integer.valueOf(str).intValue();
            }
        }
    }

    /**
     * Class.isInstance returns false for a null obj.
     */
    public static boolean instanceOf(Object obj, Class cls) {
        return cls.isInstance(obj);
    }

    /**
     * Creates the bean under id unless the scope already holds one, returning true only if it
     * created it. For application and session scope the check and the creation run while holding
     * the ServletContext or session monitor, so two requests synchronizing on the same object
     * cannot both create; page and request scope always create and return true.
     */
    public static boolean getAndSetBean(PageContext context, String id, Class beanClass, int scope, int line) throws ServletException {
        if (scope == PageContext.APPLICATION_SCOPE) {
            synchronized (context.getServletContext()) {
                if (context.getAttribute(id, scope) == null) {
                    createBean(context, id, beanClass, scope, line);
                } else {
                    return false;
                } // if
            } // synchronized
        } else if (scope == PageContext.SESSION_SCOPE) {
            synchronized (context.getSession()) {
                if (context.getAttribute(id, scope) == null) {
                    createBean(context, id, beanClass, scope, line);
                } else {
                    return false;
                } // if
            } // synchronized
        } else {
            createBean(context, id, beanClass, scope, line);
        } // if

        return true;
    }

    public static boolean getAndSetNamedBean(PageContext context, String id, String className, int scope, int line) throws ServletException {
        if (scope == PageContext.APPLICATION_SCOPE) {
            synchronized (context.getServletContext()) {
                if (context.getAttribute(id, scope) == null) {
                    createNamedBean(context, id, className, scope, line);
                } else {
                    return false;
                } // if
            } // synchronized
        } else if (scope == PageContext.SESSION_SCOPE) {
            synchronized (context.getSession()) {
                if (context.getAttribute(id, scope) == null) {
                    createNamedBean(context, id, className, scope, line);
                } else {
                    return false;
                } // if
            } // synchronized
        } else {
            createNamedBean(context, id, className, scope, line);
        } // if

        return true;
    }

    /**
     * Instantiates by class name through java.beans.Beans with the page's class loader, then
     * stores the bean both in the given scope and in page scope, which the two-argument
     * setAttribute targets. Any exception from instantiating or storing is rethrown by
     * makeUBException as a ServletException carrying the line.
     */
    private static void createNamedBean(PageContext context, String id, String className, int scope, int line) throws ServletException {
        try {
            Object bean = Beans.instantiate(context.getPage().getClass().getClassLoader(), className);

            context.setAttribute(id, bean, scope);
            context.setAttribute(id, bean);
        } catch (Exception e) {
            makeUBException(e, line);
        }
    }

    /**
     * Same as createNamedBean, but instantiates an already loaded Class through its no-argument
     * constructor.
     */
    private static void createBean(PageContext context, String id, Class beanClass, int scope, int line) throws ServletException {
        try {
            Object bean = beanClass.newInstance();

            context.setAttribute(id, bean, scope);
            context.setAttribute(id, bean);
        } catch (Exception e) {
            makeUBException(e, line);
        }
    }

    /**
     * Reads the property through BeanUtils and returns its toString text, or the string null for a
     * null value. Each failure becomes a jsp:getProperty ServletException; for
     * InvocationTargetException the getter's own exception is the cause, not the wrapper.
     */
    public static String getBeanProperty(Object bean, String id, String propertyName, int line) throws ServletException {
        if (bean == null) {
            // makeGPException always throws, so a null bean never reaches BeanUtils.
            makeGPException(new IllegalArgumentException("Bean was null"), line);
        }

        Object property = null;

        try {
            property = BeanUtils.getProperty(bean, propertyName);
        } catch (IntrospectionException e) {
            makeGPException(e, line);
        } catch (NoSuchPropertyException e) {
            makeGPException("The property doesn't exist.", e, line);
        } catch (NoSuchMethodException e) {
            makeGPException("The property doesn't have a get method.", e, line);
        } catch (IllegalAccessException e) {
            makeGPException("The get method was inaccessible.", e, line);
        } catch (InvocationTargetException e) {
            makeGPException("The property get method threw an exception.", e.getTargetException(), line);
        }

        return property == null ? "null" : property.toString();
    }

    /**
     * Walks every request parameter name and, where the bean's class has a settable property of
     * that name, sets it from the parameter of the same name; names without such a property are
     * ignored.
     */
    public static void setBeanProperties(Object bean, String id, ServletRequest request, int line) throws ServletException {
        if (bean == null) {
            makeSPException("The object '" + id + "' was null.", line);
        } // if

        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String parameter = (String) e.nextElement();

            try {
                if (BeanUtils.containsSettableProperty(bean.getClass(), parameter)) {
                    setBeanProperty(bean, id, parameter, parameter, request, line);
                }
            } catch (IntrospectionException ex) {
                makeSPException("Introspection on object '" + id + "' failed.", ex, line);
            }
        }
    }

    /**
     * Sets one property from request data, converting text to the property's type. A null or empty
     * parameter name means the parameter named after the property. Array properties take all
     * values of the parameter; others take its single value.
     */
    public static void setBeanProperty(Object bean, String id, String propertyName, String parameter, ServletRequest request, int line) throws ServletException {
        if (bean == null) {
            makeSPException("The object '" + id + "' was null.", line);
        } // if

        Class propertyClass = null;

        try {
            propertyClass = BeanUtils.getPropertyType(bean.getClass(), propertyName);
        } catch (IntrospectionException ex) {
            makeSPException("Introspection on object '" + id + "' failed.", ex, line);
        } catch (NoSuchPropertyException ex) {
            makeSPException("Introspection on object '" + id + "' failed.", ex, line);
        }

        if (parameter == null || parameter.equals("")) {
            parameter = propertyName;
        }

        if (propertyClass.isArray()) {
            // A parameter absent from the request leaves the property unchanged.
            String[] strings = request.getParameterValues(parameter);

            if (strings == null) {
                return;
            }

            // Two passes drop empty values: the first counts the non-empty ones to size the array,
            // the second copies them. Values {1, empty, 3} become {1, 3}, which an int[] property
            // then receives as two ints.
            int realStrings = 0;

            for (int i = 0; i < strings.length; i++) {
                if (!strings[i].equals("")) {
                    realStrings++;
                }
            }

            String ss[] = new String[realStrings];
            int count = 0;

            for (int i = 0; i < strings.length; i++) {
                if (!strings[i].equals("")) {
                    ss[count++] = strings[i];
                }
            }

            Object obj;

            // A String[] property takes the filtered array as is; any other array type is
            // converted element by element.
            if (!propertyClass.isInstance(ss)) {
                obj = convertStringArray(propertyClass, ss);
            } else {
                obj = ss;
            }

            setBeanProperty(bean, id, propertyName, obj, line);

            return;
        }

        String s = request.getParameter(parameter);
        Object obj;

        // A missing or empty value leaves the property unchanged instead of setting an empty or
        // converted value.
        if (s == null || s.equals("")) {
            return;
        }

        if (!propertyClass.isInstance(s)) {
            obj = convertString(propertyClass, s);
        } else {
            obj = s;
        }

        setBeanProperty(bean, id, propertyName, obj, line);
    }

    /**
     * Each primitive overload boxes its value and passes it to the Object overload.
     */
    public static void setBeanProperty(Object bean, String id, String propertyName, boolean value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Boolean(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, byte value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Byte(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, char value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Character(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, double value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Double(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, int value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Integer(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, float value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Float(value), line);
    }

    public static void setBeanProperty(Object bean, String id, String propertyName, long value, int line) throws ServletException {
        setBeanProperty(bean, id, propertyName, new Long(value), line);
    }

    /**
     * Converts the text with convertString when the property's type does not accept a String, else
     * passes it through. convertString returns null for types it does not handle, so such a
     * property is handed null.
     */
    public static void setBeanProperty(Object bean, String id, String propertyName, String value, int line) throws ServletException {
        if (bean == null) {
            makeSPException("The bean '" + id + "' was null.", line);
        } // if

        Class propertyClass = null;

        try {
            propertyClass = BeanUtils.getPropertyType(bean.getClass(), propertyName);
        } catch (IntrospectionException ex) {
            makeSPException(ex, line);
        } catch (NoSuchPropertyException ex) {
            makeSPException("The property '" + propertyName + "' didn't have a set method.", ex, line);
        }

        if (!propertyClass.isInstance(value)) {
            setBeanProperty(bean, id, propertyName, convertString(propertyClass, value), line);
        } else {
            setBeanProperty(bean, id, propertyName, (Object) value, line);
        }
    }

    /**
     * Final step of every setter path: BeanUtils.setProperty performs the write, and each failure
     * becomes a jsp:setProperty ServletException, with the setter's own exception unwrapped from
     * InvocationTargetException as the cause.
     */
    public static void setBeanProperty(Object bean, String id, String propertyName, Object value, int line) throws ServletException {
        if (bean == null) {
            makeSPException("The bean '" + id + "' was null.", line);
        } // if

        try {
            BeanUtils.setProperty(bean, propertyName, value);
        } catch (IntrospectionException ex) {
            makeSPException("Exception was thrown getting property descriptor.", ex, line);
        } catch (NoSuchPropertyException ex) {
            makeSPException("The property '" + propertyName + "' didn't have a set method.", ex, line);
        } catch (NoSuchMethodException ex) {
            makeSPException("The property '" + propertyName + "' didn't have a set method.", ex, line);
        } catch (IllegalAccessException ex) {
            makeSPException("The property set method was inaccessible.", ex, line);
        } catch (InvocationTargetException ex) {
            makeSPException("The property set method threw an exception.", ex.getTargetException(), line);
        }
    }

    /**
     * Makes an array of the component type with the same length as values and fills it with
     * convertString results; propertyClass must be an array class.
     */
    public static Object convertStringArray(Class propertyClass, String[] values) {
        Object obj = Array.newInstance(propertyClass.getComponentType(), values.length);

        for (int i = 0; i < values.length; i++) {
            Array.set(obj, i, convertString(propertyClass.getComponentType(), values[i]));
        }

        return obj;
    }

    /**
     * Wrapper Class objects, each filled on first use by convertString through classForName and
     * reused afterwards.
     */
    static Class classBoolean = null;
    static Class classByte = null;
    static Class classCharacter = null;
    static Class classDouble = null;
    static Class classInteger = null;
    static Class classFloat = null;
    static Class classLong = null;

    /**
     * Converts text to a primitive or its wrapper type, testing boolean, byte, char, double, int,
     * float and long in that order, and returns null for any other type. Boolean.valueOf gives
     * true only for true in any letter case; the numeric parsers throw NumberFormatException on
     * malformed text.
     */
    public static Object convertString(Class propertyClass, String s) {
        if (propertyClass == Boolean.TYPE || propertyClass == (classBoolean != null ? classBoolean : (classBoolean = classForName("java.lang.Boolean")))) {
            return Boolean.valueOf(s);
        }

        if (propertyClass == Byte.TYPE || propertyClass == (classByte != null ? classByte : (classByte = classForName("java.lang.Byte")))) {
            return Byte.valueOf(s);
        }

        if (propertyClass == Character.TYPE || propertyClass == (classCharacter != null ? classCharacter : (classCharacter = classForName("java.lang.Character")))) {
            // Only the first character is kept, so ab becomes a; an empty string makes charAt
            // throw StringIndexOutOfBoundsException.
            return new Character(s.charAt(0));
        }

        if (propertyClass == Double.TYPE || propertyClass == (classDouble != null ? classDouble : (classDouble = classForName("java.lang.Double")))) {
            return Double.valueOf(s);
        }

        if (propertyClass == Integer.TYPE || propertyClass == (classInteger != null ? classInteger : (classInteger = classForName("java.lang.Integer")))) {
            return Integer.valueOf(s);
        }

        if (propertyClass == Float.TYPE || propertyClass == (classFloat != null ? classFloat : (classFloat = classForName("java.lang.Float")))) {
            return Float.valueOf(s);
        }

        if (propertyClass == Long.TYPE || propertyClass == (classLong != null ? classLong : (classLong = classForName("java.lang.Long")))) {
            return Long.valueOf(s);
        }

        return null;
    }

    /**
     * Validates a tag's start return value: SKIP_BODY is always accepted, otherwise rv must equal
     * check_for. The message key follows check_for, EVAL_BODY_INCLUDE selecting the plain-tag
     * message and anything else the body-tag one, with tag name and line filled in.
     */
    public static final void checkStartVal(String tagName, int rv, int check_for, int lineNo) throws ServletException {
        if (rv == Tag.SKIP_BODY) {
            return;
        }

        if (rv != check_for) {
            if (check_for == Tag.EVAL_BODY_INCLUDE) {
                throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.TagReturnedBadValue", tagName, "" + lineNo));
            } else {
                throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.BodyTagReturnedBadValue", tagName, "" + lineNo));
            }
        }
    }

    /**
     * The UB, SP and GP families prefix their messages with the useBean, setProperty or
     * getProperty tag name; all of them end in makeException and so always throw.
     */
    private static void makeUBException(String message, int line) throws ServletException {
        makeException("jsp:useBean", message, line);
    }

    private static void makeUBException(Exception e, int line) throws ServletException {
        makeException("jsp:useBean", "", e, line);
    }

    private static void makeUBException(String message, Throwable t, int line) throws ServletException {
        makeException("jsp:useBean", message, t, line);
    }

    private static void makeSPException(String message, int line) throws ServletException {
        makeException("jsp:setProperty", message, line);
    }

    private static void makeSPException(Throwable t, int line) throws ServletException {
        makeException("jsp:setProperty", "", t, line);
    }

    private static void makeSPException(String message, Throwable t, int line) throws ServletException {
        makeException("jsp:setProperty", message, t, line);
    }

    private static void makeGPException(String message, int line) throws ServletException {
        makeException("jsp:getProperty", message, line);
    }

    private static void makeGPException(Throwable t, int line) throws ServletException {
        makeException("jsp:getProperty", "", t, line);
    }

    private static void makeGPException(String message, Throwable t, int line) throws ServletException {
        makeException("jsp:getProperty", message, t, line);
    }

    /**
     * The tag name is wrapped in the HTML entities &lt; and &gt; so it shows as angle brackets
     * when rendered as HTML, and message follows failed. directly with no space; the cause is
     * kept.
     */
    private static void makeException(String jspTag, String message, Throwable t, int line) throws ServletException {
        throw new ServletException("&lt;" + jspTag + "&gt; on line '" + line + "' failed." + message, t);
    }

    private static void makeException(String jspTag, String message, int line) throws ServletException {
        throw new ServletException("&lt;" + jspTag + "&gt; on line '" + line + "' failed." + message);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * class cache fields can be filled inside conditional expressions.
     */
    static Class classForName(String className) {
        try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
