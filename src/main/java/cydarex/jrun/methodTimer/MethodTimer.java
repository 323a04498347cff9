package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.ClassMethod;
import cydarex.jrun.interceptor.ClassMethodAttribute;
import cydarex.jrun.interceptor.ClassMethodCode;
import cydarex.jrun.interceptor.ConstantClass;
import cydarex.jrun.interceptor.ConstantInterface;
import cydarex.jrun.interceptor.ConstantMethodref;
import cydarex.jrun.interceptor.ConstantNameAndType;
import cydarex.jrun.interceptor.FilterList;
import cydarex.jrun.interceptor.IndexInstruction;
import cydarex.jrun.interceptor.Instruction;
import cydarex.jrun.interceptor.InstructionInterface;
import cydarex.jrun.interceptor.InterceptInterface;
import cydarex.jrun.interceptor.OpcodeTable;
import cydarex.jrun.interceptor.RawClass;
import cydarex.jrun.interceptor.SingleByteInstruction;
import cydarex.jrun.util.PropertiesUtil;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements method timing.  Each specified method gets
 * code inserted that logs the entry into the method, the exit from
 * the method before its final return together with the elapsed time,
 * and optionally the calls made from the method with their elapsed
 * times.
 **/
public class MethodTimer
	implements InterceptInterface
{
	////////////////////////////////////////////////////////////////////////
	//
	// Constants
	//
	////////////////////////////////////////////////////////////////////////

	public static final String DEFAULT_PROPERTY_FILE	= "MethodTimer.properties";

	public static final String	LOG_ENTER_METHOD			= ".logEnterMethod";
	public static final String	LOG_EXIT_METHOD			= ".logExitMethod";

	public static final String	LOG_BEFORE_METHOD_CALL	= ".logBeforeMethodCall";
	public static final String	LOG_AFTER_METHOD_CALL	= ".logAfterMethodCall";

	// Special keyword in method lists denoting all methods
	public static final String LIST_ALL = "*";

	////////////////////////////////////////////////////////////////////////
	//
	// Data Members
	//
	////////////////////////////////////////////////////////////////////////

	/** Property file name **/
	String propertyFileName;

	/** Interceptor properties **/
	Properties properties;

	/** List of classes to avoid loading **/
	FilterList excludeLoadList;

	/** List of calls to exclude from logging **/
	FilterList excludeCallList;

	/** List of calls to include even if excluded **/
	FilterList includeCallList;

	/** Default logging fully qualified method names **/
	String defaultLogEnterMethod;
	String defaultLogExitMethod;

	/** Default logging fully qualified method names **/
	String defaultLogBeforeMethodCall;
	String defaultLogAfterMethodCall;

	/** Directory where modified class files are written when debugging **/
	String debugHome;

	/** Enable/disable debug file saving **/
	boolean debug = false;

	/** Loaded classes that need to be initialized **/ 
	Hashtable logClasses = new Hashtable();

	/** Logging class properties key **/
	String loggingClassKey;

	/** List of classes to process **/
	Hashtable classes = new Hashtable();

	/** If disabled, then disable timing **/
	boolean disabled = false;
	
	////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	////////////////////////////////////////////////////////////////////////

	public MethodTimer()
		throws IOException
	{
		this((String)null);
	}
	
	/**
	 * A null name falls back to the default file, which is read from the working directory.
	 */
	public MethodTimer(String propertyFileName)
		throws IOException
	{
		// If no property file specified, then use the default
		if (propertyFileName == null)
			propertyFileName = DEFAULT_PROPERTY_FILE;
		
		this.propertyFileName = propertyFileName;
		loadProperties();
	}

	/**
	 * The given properties are used directly, without reading any file.
	 */
	public MethodTimer(Properties properties)
		throws IOException
	{
		this.properties = properties;
		processProperties();
	}

	////////////////////////////////////////////////////////////////////////
	//
	// InterceptInterface Methods
	//
	////////////////////////////////////////////////////////////////////////
	
	public boolean isLoadedByInterceptor(String classname)
	{
		// Classes matching "excludeload" are left to the normal loader and are never offered for
		// modification.
		return excludeLoadList.isMatch(classname) == false;
	}

	public byte [] modifyLoadedClass(String classname, byte [] data)
		throws IOException
	{
		// If disabled, then just return as is
		if (disabled == true)
			return data;

		// No inner class processing
		if (classname.indexOf("$") > 0)
			return data;
		
		// Read raw class
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		RawClass rawClass = new RawClass();
		rawClass.read(classname, data);

		// Cannot modify an interface
		int accessFlags = rawClass.getAccessFlags();
		// 0x200 is ACC_INTERFACE. An interface matched by name is still skipped, because skip
		// stays true for it.
		boolean skip = ((accessFlags & 0x200) != 0);	// ACC_INTERFACE
		
		// See if class is in our list
		String key = classname;
		MethodTimerClass methodTimerClass = (MethodTimerClass)classes.get(key);
		// An exact class entry takes priority. Otherwise the direct superclass is tried, then each
		// directly implemented interface; both count only when their entry has ".subclasses"
		// enabled. Ancestors further up are not searched.
		if (methodTimerClass == null)
		{
			boolean includeSubclasses = false;

			// See if superclass is in our list and has the include subclasses flag enabled
			key = rawClass.getSuperClassName();
			if (key != null)
			{
				key = key.replace('/', '.');
				methodTimerClass = (MethodTimerClass)classes.get(key);
				// A superclass entry without the subclasses flag is dropped, so that the interface
				// search still runs.
				if ((methodTimerClass != null) &&
					 (methodTimerClass.subclasses == false))
				{
					methodTimerClass = null;
				}
			}

			if (methodTimerClass == null)
			{
				skip = true;
				
				// See if any interface is in our list and has the include subclasses flag enabled
				String [] interfaceKeys = rawClass.getInterfaceNames();
				for (int i = 0; i < interfaceKeys.length; i++)
				{
					key = interfaceKeys[i];
					key = key.replace('/', '.');
					methodTimerClass = (MethodTimerClass)classes.get(key);
					if ((methodTimerClass != null) &&
						 (methodTimerClass.subclasses == true))
					{
						skip = false;
						break;
					}
				}
			}
		}
		
		if (skip == false)
		{
			// key may name the superclass or interface that matched, but the class name written
			// into the logs is always the class being loaded.
			updateMethods(classname, rawClass, key, methodTimerClass);

			data = rawClass.toByteArray();
		}

		// If debugging enabled, then write out debug file
		if (debug == true)
		{
			try
			{
				// debugHome always ends in a separator (see processProperties), so simple
				// concatenation gives a valid path.
				String filename = debugHome + "MethodTimer_" + classname + ".class";
				FileOutputStream fos = new FileOutputStream(filename);
				fos.write(data);
				fos.close();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}

		return data;
	}
	
	/**
	 * A logging class that is loaded again through the interceptor is re-initialized with force,
	 * because its fresh statics have not seen init yet.
	 */
	public void classLoaded(String classname, Class clazz)
	{
		// First check list of classes to initialize
		if (logClasses.get(classname) != null)
			initLogClass(classname, clazz, true);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Other Methods
	//
	////////////////////////////////////////////////////////////////////////
	
	////////////////////////////////////////////////////////////////////////
	// load/process properties methods
	////////////////////////////////////////////////////////////////////////
	
	protected void loadProperties()
		throws IOException
	{
		// Open file
		FileInputStream fis = new FileInputStream(propertyFileName);

		// Parse properties
		properties = new Properties();
		properties.load(fis);

		// Close file
		fis.close();

		// Process properties in common way
		processProperties();
	}

	/**
	 * With no "logging.class" property, the filters are still built, but the timer is disabled and
	 * modifyLoadedClass returns every class unchanged.
	 */
	protected void processProperties()
		throws IOException
	{	
		String value;
		String key;

		MethodTimerClass methodTimerClass;
		MethodTimerClassMethod methodTimerClassMethod;

		// Create list of classes to exclude from getting loaded
		value = properties.getProperty("excludeload");
		if (value == null)
			value = "java.*,javax.*,sun.*,org.omg.CORBA.*";
		excludeLoadList = new FilterList(value);

		// Create list of classes from which no calls from should be processed
		value = properties.getProperty("excludecalls");
		if (value == null)
			value = "java.*,javax.*,sun.*,org.omg.CORBA.*";
		excludeCallList = new FilterList(value);

		// Create list of classes from which calls from should be processed (overrides exclude list)
		value = properties.getProperty("includecalls");
		if (value != null)
			includeCallList = new FilterList(value);

		////////////////////////////////////////

		// Get logging class
		key = "logging.class";
		loggingClassKey = properties.getProperty(key);
		if (loggingClassKey == null)
		{
			disabled = true;
			return;
		}
		
		////////////////////////////////////////
		
		key = loggingClassKey + ".class";
		value = properties.getProperty(key);
		if (value == null)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.MissingKey",
				key));
		}
		String clazzName = value;

		// Get + validate logging enter method
		defaultLogEnterMethod = value + LOG_ENTER_METHOD;
		validateLogEnterMethod(defaultLogEnterMethod);

		// Get + validate logging exit method
		defaultLogExitMethod = value + LOG_EXIT_METHOD;
		validateLogExitMethod(defaultLogExitMethod);
		
		// Get + validate logging before method call method
		defaultLogBeforeMethodCall = value + LOG_BEFORE_METHOD_CALL;
		validateLogBeforeMethodCall(defaultLogBeforeMethodCall);
		
		// Get + validate logging after method call method
		defaultLogAfterMethodCall = value + LOG_AFTER_METHOD_CALL;
		validateLogAfterMethodCall(defaultLogAfterMethodCall);

		////////////////////////////////////////

		// Get optional home directory for where to write out debug files
		debugHome = properties.getProperty("debug.home");
		if (debugHome == null)
			debugHome = ".";
		// Add trailing slash is it does not exist
		if (debugHome.endsWith("/") == false &&
			 debugHome.endsWith("\\") == false)
		{
			debugHome = debugHome + "/";
		}

		// Get whether or not to write out debug files
		value = properties.getProperty("debug");
		debug = PropertiesUtil.isTrue(value);
		
		////////////////////////////////////////

		// Construct list of classes to process from the property value
		key = "classes";
		value = properties.getProperty(key);
		if (value != null)
		{
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreElements())
			{
				String classKey = (String)st.nextElement();

				// A class key without its ".class" property is skipped silently.
				key = classKey + ".class";
				value = properties.getProperty(key);
				if (value == null)
					continue;
				clazzName = value;

				// By default, process all methods
				key = classKey + ".methods";
				value = properties.getProperty(key);
				if (value == null)
					value = LIST_ALL;
				String methodsValue = value;

				// Create new method timer class object
				methodTimerClass = new MethodTimerClass();
				methodTimerClass.className = clazzName;
				methodTimerClass.methodList = new FilterList(methodsValue);

				// Look up class calls list
				key = classKey + ".calls";
				value = properties.getProperty(key);
				if (value != null)
					methodTimerClass.calls = new FilterList(value);
				
				// Create method overrides hashtable
				methodTimerClass.methodOverrides = new Hashtable();

				// Whether subclasses are processed too
				key = classKey + ".subclasses";
				methodTimerClass.subclasses = PropertiesUtil.isTrue(properties.getProperty(key));

				// For each specified method, build MethodTimerClassMethod configuration
				StringTokenizer methodst = new StringTokenizer(methodsValue, ",");
				while (methodst.hasMoreElements())
				{
					String methodKey = (String)methodst.nextElement();

					// A per-method override needs a property such as "<classKey>.<method>.calls".
					// Methods named only through "*" cannot get an override here.
					key = classKey + "." + methodKey + ".calls";
					value = properties.getProperty(key);

					// Create a method configuration object if the property value exists
					if (value != null)
					{
						methodTimerClassMethod = new MethodTimerClassMethod();

						// Store method name
						methodTimerClassMethod.methodName = methodKey;
						// Set properties specific for this method
						methodTimerClassMethod.calls = new FilterList(value);

						// Store method configuration in config object
						methodTimerClass.methodOverrides.put(methodTimerClassMethod.methodName, methodTimerClassMethod);
					}
				}

				// Put class in hashtable
				classes.put(methodTimerClass.className, methodTimerClass);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// validate logging methods
	////////////////////////////////////////////////////////////////////////
	
	protected void validateLogEnterMethod(String logMethod)
		throws IOException
	{
		// Each of the four validators checks that the logging method exists with the exact
		// parameter list that the inserted bytecode passes, and that it is public and static. A
		// mismatch fails at startup instead of when an instrumented method runs.
		int index;

		////////////////////////////////////////
		// Extract method and class names
		////////////////////////////////////////
		
		index = logMethod.lastIndexOf(".");
		if (index == -1)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.InvalidLogEnter",
				logMethod));
		}

		String methodName = logMethod.substring(index + 1);

		String className = logMethod.substring(0, index);

		////////////////////////////////////////
		// Load class
		////////////////////////////////////////
		
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
		}
		catch (Exception exc)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.ErrorLoadingLogEnter",
				className,
				exc.getMessage()));
		}

		////////////////////////////////////////
		// Get method
		////////////////////////////////////////
		
		//public static void logEnterMethod(String classname, int hashCode, String method, String type)
		Class [] parms = new Class [] { String.class, int.class, String.class, String.class };
		Method m = null;
		try
		{
			m = clazz.getMethod(methodName, parms);
		}
		catch (Exception ignore) {}
		if (m == null)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogEnterNotFound",
				methodName + "(String className, int hashCode, String methodName, String methodType)",
				className));
		}
		
		////////////////////////////////////////
		// Check if method is a static public method
		////////////////////////////////////////
		
		int modifiers = m.getModifiers();
		if (Modifier.isPublic(modifiers) == false ||
			 Modifier.isStatic(modifiers) == false)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogEnterNotStatic",
				methodName,
				className));
		}

		////////////////////////////////////////
		// Initialize class
		////////////////////////////////////////
		
		initLogClass(className, clazz);
	}

	protected void validateLogExitMethod(String logMethod)
		throws IOException
	{
		int index;

		////////////////////////////////////////
		// Extract method and class names
		////////////////////////////////////////
		
		index = logMethod.lastIndexOf(".");
		if (index == -1)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.InvalidLogExit",
				logMethod));
		}

		String methodName = logMethod.substring(index + 1);

		String className = logMethod.substring(0, index);

		////////////////////////////////////////
		// Load class
		////////////////////////////////////////
		
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
		}
		catch (Exception exc)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.ErrorLoadingLogExit",
				className,
				exc.getMessage()));
		}

		////////////////////////////////////////
		// Get method
		////////////////////////////////////////
		
		//public static void logExitMethod(String classname, int hashCode, String method, String type, long elapsedTime)
		Class [] parms = new Class [] { String.class, int.class, String.class, String.class, long.class };
		Method m = null;
		try
		{
			m = clazz.getMethod(methodName, parms);
		}
		catch (Exception ignore) {}
		if (m == null)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogExitNotFound",
				methodName + "(String className, int hashCode, String methodName, String methodType, long elapsedTime)",
				className));
		}
		
		////////////////////////////////////////
		// Check if method is a static public method
		////////////////////////////////////////
		
		int modifiers = m.getModifiers();
		if (Modifier.isPublic(modifiers) == false ||
			 Modifier.isStatic(modifiers) == false)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogExitNotStatic",
				methodName,
				className));
		}

		////////////////////////////////////////
		// Initialize class
		////////////////////////////////////////
		
		initLogClass(className, clazz);
	}

	protected void validateLogBeforeMethodCall(String logMethod)
		throws IOException
	{
		int index;

		////////////////////////////////////////
		// Extract method and class names
		////////////////////////////////////////
		
		index = logMethod.lastIndexOf(".");
		if (index == -1)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.InvalidLogBefore",
				logMethod));
		}

		String methodName = logMethod.substring(index + 1);

		String className = logMethod.substring(0, index);

		////////////////////////////////////////
		// Load class
		////////////////////////////////////////
		
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
		}
		catch (Exception exc)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.ErrorLoadingLogBefore",
				className,
				exc.getMessage()));
		}

		////////////////////////////////////////
		// Get method
		////////////////////////////////////////
		
		//public static void logBeforeMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo)
		Class [] parms = new Class [] { String.class, int.class, String.class, String.class, String.class, String.class, String.class, int.class };
		Method m = null;
		try
		{
			m = clazz.getMethod(methodName, parms);
		}
		catch (Exception ignore) {}
		if (m == null)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogBeforeNotFound",
				methodName + "(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo)",
				className));
		}
		
		////////////////////////////////////////
		// Check if method is a static public method
		////////////////////////////////////////
		
		int modifiers = m.getModifiers();
		if (Modifier.isPublic(modifiers) == false ||
			 Modifier.isStatic(modifiers) == false)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogBeforeNotStatic",
				methodName,
				className));
		}

		////////////////////////////////////////
		// Initialize class
		////////////////////////////////////////
		
		initLogClass(className, clazz);
	}

	protected void validateLogAfterMethodCall(String logMethod)
		throws IOException
	{
		int index;

		////////////////////////////////////////
		// Extract method and class names
		////////////////////////////////////////
		
		index = logMethod.lastIndexOf(".");
		if (index == -1)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.InvalidLogAfter",
				logMethod));
		}

		String methodName = logMethod.substring(index + 1);

		String className = logMethod.substring(0, index);

		////////////////////////////////////////
		// Load class
		////////////////////////////////////////
		
		Class clazz = null;
		try
		{
			clazz = Class.forName(className);
		}
		catch (Exception exc)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.ErrorLoadingLogAfter",
				className,
				exc.getMessage()));
		}

		////////////////////////////////////////
		// Get method
		////////////////////////////////////////
		
		//public static void logAfterMethodCall(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo, long elapsedTime)
		Class [] parms = new Class [] { String.class, int.class, String.class, String.class, String.class, String.class, String.class, int.class, long.class };
		Method m = null;
		try
		{
			m = clazz.getMethod(methodName, parms);
		}
		catch (Exception ignore) {}
		if (m == null)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogAfterNotFound",
				methodName + "(String className, int hashCode, String methodName, String methodType, String callClassName, String callName, String callType, int lineNo, long elapsedTime)",
				className));
		}
		
		////////////////////////////////////////
		// Check if method is a static public method
		////////////////////////////////////////
		
		int modifiers = m.getModifiers();
		if (Modifier.isPublic(modifiers) == false ||
			 Modifier.isStatic(modifiers) == false)
		{
			throw new IOException(RB.getString(this,
				"MethodTimer.LogAfterNotStatic",
				methodName,
				className));
		}

		////////////////////////////////////////
		// Initialize class
		////////////////////////////////////////
		
		initLogClass(className, clazz);
	}

	////////////////////////////////////////////////////////////////////////
	// log class initialization methods
	////////////////////////////////////////////////////////////////////////
	
	protected void initLogClass(String className, Class clazz)
	{
		initLogClass(className, clazz, false);
	}

	/**
	 * The class's public "init(Properties)" is called with the properties trimmed to the logging
	 * key. Any failure, including a missing init, is ignored, and the class is still recorded as
	 * initialized, so it is not tried again unless forced.
	 */
	protected void initLogClass(String className, Class clazz, boolean force)
	{
		boolean doInit = true;

		// If not forcing initialization, then check to see if we already have done it.
		if (force == false)
		{
			// All four validators usually name the same class, so without this check init would
			// run up to four times.
			if (logClasses.get(className) != null)
				doInit = false;
		}

		if (doInit == true)
		{
			try
			{
				// public static void init(Properties properties)
				Class parms[] = { java.util.Properties.class };
				Method m = clazz.getMethod("init", parms);

				// If we found the method, then call it
				if (m != null)
				{
					Object o = PropertiesUtil.trimParent(properties, loggingClassKey);
					Object args[] = { o };
					m.invoke(null, args);
				}
			}
			catch (Exception exc)
			{
				// Ignore
			}
			
			// Store we have initialized this class
			logClasses.put(className, clazz);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// update methods methods
	////////////////////////////////////////////////////////////////////////
	
	protected void updateMethods(String currentClassname, RawClass rawClass, String classname, MethodTimerClass methodTimerClass)
		throws IOException
	{
		Vector methods = rawClass.getMethods();

		///////////////////////////////////////////////////////
		// Entire class level variables
		///////////////////////////////////////////////////////
		
		// Index for current time method reference
		short currentTimeMRIndex = -1;

		// Default log enter method reference
		String	defaultLogEnterMethod = this.defaultLogEnterMethod;
		// The class name is converted to slash form because constant pool class references use
		// internal names. The part after the last dot is the method name.
		int index = defaultLogEnterMethod.lastIndexOf(".");
		String logEnterClassName = defaultLogEnterMethod.substring(0, index).replace('.', '/');
		String logEnterMethodName = defaultLogEnterMethod.substring(index + 1);
		short logEnterMRIndex = -1;

		// Default log exit method reference
		String	defaultLogExitMethod = this.defaultLogExitMethod;
		index = defaultLogExitMethod.lastIndexOf(".");
		String logExitClassName = defaultLogExitMethod.substring(0, index).replace('.', '/');
		String logExitMethodName = defaultLogExitMethod.substring(index + 1);
		short logExitMRIndex = -1;

		// Default log before method call method reference
		String	defaultLogBeforeMethodCall = this.defaultLogBeforeMethodCall;
		index = defaultLogBeforeMethodCall.lastIndexOf(".");
		String logBeforeClassName = defaultLogBeforeMethodCall.substring(0, index).replace('.', '/');
		String logBeforeMethodName = defaultLogBeforeMethodCall.substring(index + 1);
		short logBeforeMRIndex = -1;

		// Default log after method call method reference
		String	defaultLogAfterMethodCall = this.defaultLogAfterMethodCall;
		index = defaultLogAfterMethodCall.lastIndexOf(".");
		String logAfterClassName = defaultLogAfterMethodCall.substring(0, index).replace('.', '/');
		String logAfterMethodName = defaultLogAfterMethodCall.substring(index + 1);
		short logAfterMRIndex = -1;

		// Index for Object.hashCode method reference
		short hashCodeMRIndex = -1;

		// Index for the current class name string literal
		short classNameIndex = -1;

		///////////////////////////////////////////////////////
		// Method level variables
		///////////////////////////////////////////////////////
		
		// Alias for method properties
		FilterList methodsList = methodTimerClass.methodList;
		FilterList callsList;

		// To keep track of where to add log method or instruction
		int instructionIndex;

		////////////////////////////////////////
		// Process each relevent class method
		////////////////////////////////////////
		
		for (int mi = 0; mi < methods.size(); mi++)
		{
			ClassMethod classMethod = (ClassMethod)methods.elementAt(mi);

			////////////////////////////////////////
			// Skip method if native or abstract
			////////////////////////////////////////
			
			short accessFlags = classMethod.getAccessFlags();
			// Static methods are skipped too: the inserted code loads "this" (local 0), which a
			// static method lacks.
			if ((accessFlags & 0x100) > 0 ||	// ACC_NATIVE
				 (accessFlags & 0x400) > 0 ||	// ACC_ABSTRACT
				 (accessFlags & 0x008) > 0)	// ACC_STATIC
			{
				continue;
			}

			////////////////////////////////////////
			// Skip methods not included
			////////////////////////////////////////
			
			String methodName = classMethod.getName();
			if (methodsList != null && methodsList.isMatch(methodName) == false)
			{
				continue;
			}	
			
			////////////////////////////////////////
			// Get the calls list for this method
			////////////////////////////////////////
			
			// Get list of calls
			callsList = methodTimerClass.calls;
			// See if overriding calls for this method
			Object o = methodTimerClass.methodOverrides.get(methodName);
			if (o != null)
				callsList = ((MethodTimerClassMethod)o).calls;

			////////////////////////////////////////
			// Method information
			////////////////////////////////////////
			
			// Get method type
			String methodType = classMethod.getType();

			////////////////////////////////////////
			// Skip <init> and <clinit> methods
			////////////////////////////////////////
			
			if (methodName.startsWith("<") == true)
			{
				continue;
			}

			////////////////////////////////////////
			// Get code attribute
			////////////////////////////////////////
			
			ClassMethodAttribute codeAttribute = classMethod.getCodeAttribute();
			if (codeAttribute == null)
			{
				continue;
			}
			// Native and abstract methods were already skipped above, but a method can still lack
			// a Code attribute, and then it is left as is.
			ClassMethodCode code = (ClassMethodCode)codeAttribute.getAttribute();

			////////////////////////////////////////
			// Create new constant pool references
			// We do this lazily, once per class, not per method.
			////////////////////////////////////////
			
			// Now create the method reference to get the current time
			if (currentTimeMRIndex == -1)
				currentTimeMRIndex = rawClass.addConstantPoolMethodref("java/lang/System", "currentTimeMillis", "()J");
			// Log enter method reference
			if (logEnterMRIndex == -1)
				logEnterMRIndex = rawClass.addConstantPoolMethodref(logEnterClassName, logEnterMethodName, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
			// Log exit method reference
			if (logExitMRIndex == -1)
				logExitMRIndex = rawClass.addConstantPoolMethodref(logExitClassName, logExitMethodName, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;J)V");
			// Log before method call method reference
			if (logBeforeMRIndex == -1)
				logBeforeMRIndex = rawClass.addConstantPoolMethodref(logBeforeClassName, logBeforeMethodName, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
			// Log after method call method reference
			if (logAfterMRIndex == -1)
				logAfterMRIndex = rawClass.addConstantPoolMethodref(logAfterClassName, logAfterMethodName, "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V");
			// Object.hashCode method reference
			if (hashCodeMRIndex == -1)
				hashCodeMRIndex = rawClass.addConstantPoolMethodref("java/lang/Object", "hashCode", "()I");

			// Get string literal entry for the class name
			if (classNameIndex == -1)
				classNameIndex = rawClass.addConstantPoolString(currentClassname);

			// Add string literal to the constant pool, works to find it in subsequent searches
			short methodNameIndex = rawClass.addConstantPoolString(methodName);
			// Add string literal to the constant pool, works to find it in subsequent searches
			short methodTypeIndex = rawClass.addConstantPoolString(methodType);

			////////////////////////////////////////
			// Code attribute maximums
			////////////////////////////////////////
			
			// Room on the stack for the logging call arguments
			short maxStack = (short)(code.getMaxStack() + 10);

			// We need 2 new long locals past the existing ones.  One for the entry time, one for calls.
			short maxLocals = code.getMaxLocals();

			////////////////////////////////////////
			// Get instructions
			////////////////////////////////////////
			
			Vector instructions = code.getInstructions();

			// The two timing longs go just past the method's existing locals, each taking two
			// slots. With an old max of 3, the entry time uses slots 3-4, the call time 5-6, and
			// the new max becomes 7.
			short entryTimeLocal = maxLocals;
			// The call time slot is reused for every timed call in the method. Each before/after
			// pair overwrites it before reading it, so nesting is not tracked.
			short callTimeLocal = (short)(maxLocals + 2);
			maxLocals = (short)(callTimeLocal + 2);

			Instruction instruction;

			////////////////////////////////////////
			// Log entry code
			////////////////////////////////////////
			
			instructionIndex = insertldc_w(code, classNameIndex, 0);
			instructionIndex = insertloadthis(code, instructionIndex);
			instructionIndex = insertVirtualMethodCall(code, hashCodeMRIndex, instructionIndex);
			instructionIndex = insertldc_w(code, methodNameIndex, instructionIndex);
			instructionIndex = insertldc_w(code, methodTypeIndex, instructionIndex);
			instructionIndex = insertStaticMethodCall(code, logEnterMRIndex, instructionIndex);
			// Store the entry time
			instructionIndex = insertStaticMethodCall(code, currentTimeMRIndex, instructionIndex);
			instructionIndex = insertlstore(code, entryTimeLocal, instructionIndex);

			////////////////////////////////////////
			// Add before/after method call calls
			////////////////////////////////////////
			
			for (int fi = instructionIndex; fi < instructions.size(); fi++)
			{
				instruction = (Instruction)instructions.elementAt(fi);
				instruction.getOpcodeValue();

				////////////////////////////////////////
				// Invoke type
				////////////////////////////////////////
				
				if (instruction.isInvoke() == false ||
					 (instruction.getInstruction() instanceof IndexInstruction) == false)
				{
					continue;
				}

				////////////////////////////////////////
				// Get reference to method reference constant pool entry
				////////////////////////////////////////
				
				IndexInstruction indexInstruction = (IndexInstruction)instruction.getInstruction();
				// Only plain Methodref constants are timed. Any other constant kind behind an
				// invoke is passed over by the continue below.
				ConstantInterface constant = rawClass.getConstantEntry(indexInstruction.getIndexValue());

				////////////////////////////////////////
				// Get class index and name/type index
				////////////////////////////////////////
				
				ConstantMethodref constantMethodref = null;
				if (constant instanceof ConstantMethodref)
				{
					constantMethodref = (ConstantMethodref)constant;
				}
				else
					continue;

				////////////////////////////////////////
				// Get call information
				////////////////////////////////////////
				
				String callClassName = getClassName(rawClass, constantMethodref);
				String callName = getMethodName(rawClass, constantMethodref);
				String callType = getMethodType(rawClass, constantMethodref);
				if (callClassName == null ||
					 callName == null ||
					 callType == null)
				{
					continue;
				}
				// Replace slashes with dots for class name
				callClassName = callClassName.replace('/', '.');

				////////////////////////////////////////
				// Check if we want to process this certain call
				////////////////////////////////////////

				if (isValid(callClassName + "." + callName, callsList) == false)
					continue;

				rawClass.getCallStackSize(callType);
				
				////////////////////////////////////////
				// Create string literal entries in the constant pool
				////////////////////////////////////////
				
				short callClassNameIndex = rawClass.addConstantPoolString(callClassName);
				short callNameIndex = rawClass.addConstantPoolString(callName);
				short callTypeIndex = rawClass.addConstantPoolString(callType);

				////////////////////////////////////////
				// Get line number for call
				////////////////////////////////////////
				
				int lineNoValue = code.getLineNumber(instruction.getInstruction());

				////////////////////////////////////////
				// log before method call
				////////////////////////////////////////
				
				instructionIndex = insertldc_w(code, classNameIndex, fi);
				instructionIndex = insertloadthis(code, instructionIndex);
				instructionIndex = insertVirtualMethodCall(code, hashCodeMRIndex, instructionIndex);
				instructionIndex = insertldc_w(code, methodNameIndex, instructionIndex);
				instructionIndex = insertldc_w(code, methodTypeIndex, instructionIndex);
				instructionIndex = insertldc_w(code, callClassNameIndex, instructionIndex);
				instructionIndex = insertldc_w(code, callNameIndex, instructionIndex);
				instructionIndex = insertldc_w(code, callTypeIndex, instructionIndex);
				instructionIndex = insertsipush(code, lineNoValue, instructionIndex);
				instructionIndex = insertStaticMethodCall(code, logBeforeMRIndex, instructionIndex);
				// Store the call start time
				instructionIndex = insertStaticMethodCall(code, currentTimeMRIndex, instructionIndex);
				instructionIndex = insertlstore(code, callTimeLocal, instructionIndex);

				////////////////////////////////////////
				// Skip past the call itself
				////////////////////////////////////////
				
				instructionIndex++;

				////////////////////////////////////////
				// log after method call
				////////////////////////////////////////
				
				// Compute elapsed call time
				fi = insertStaticMethodCall(code, currentTimeMRIndex, instructionIndex);
				fi = insertlload(code, callTimeLocal, fi);
				fi = insertlsub(code, fi);
				fi = insertlstore(code, callTimeLocal, fi);

				fi = insertldc_w(code, classNameIndex, fi);
				fi = insertloadthis(code, fi);
				fi = insertVirtualMethodCall(code, hashCodeMRIndex, fi);
				fi = insertldc_w(code, methodNameIndex, fi);
				fi = insertldc_w(code, methodTypeIndex, fi);
				fi = insertldc_w(code, callClassNameIndex, fi);
				fi = insertldc_w(code, callNameIndex, fi);
				fi = insertldc_w(code, callTypeIndex, fi);
				fi = insertsipush(code, lineNoValue, fi);
				fi = insertlload(code, callTimeLocal, fi);
				fi = insertStaticMethodCall(code, logAfterMRIndex, fi);
				// fi stands on the instruction after the call; the loop's fi++ comes to it next
				fi--;
			}

			////////////////////////////////////////
			// Add log exit at end of method
			////////////////////////////////////////
			
			// Get index before we add extra code
			int returnInstructionIndex = getReturnInsertionIndex(instructions);
			// A result of -1 means the method does not end in a return instruction, and then no
			// exit logging is added.
			if (returnInstructionIndex > 0)
			{
				// This flag is on only while the exit code is inserted and is turned off again
				// right after, so the call insertions above are not affected by it.
				code.setBranchAdjustmentExcludesReturn(true);

				// Compute elapsed method time, then log the exit just before the final return
				returnInstructionIndex = insertStaticMethodCall(code, currentTimeMRIndex, returnInstructionIndex);
				returnInstructionIndex = insertlload(code, entryTimeLocal, returnInstructionIndex);
				returnInstructionIndex = insertlsub(code, returnInstructionIndex);
				returnInstructionIndex = insertlstore(code, entryTimeLocal, returnInstructionIndex);
				returnInstructionIndex = insertldc_w(code, classNameIndex, returnInstructionIndex);
				returnInstructionIndex = insertloadthis(code, returnInstructionIndex);
				returnInstructionIndex = insertVirtualMethodCall(code, hashCodeMRIndex, returnInstructionIndex);
				returnInstructionIndex = insertldc_w(code, methodNameIndex, returnInstructionIndex);
				returnInstructionIndex = insertldc_w(code, methodTypeIndex, returnInstructionIndex);
				returnInstructionIndex = insertlload(code, entryTimeLocal, returnInstructionIndex);
				returnInstructionIndex = insertStaticMethodCall(code, logExitMRIndex, returnInstructionIndex);

				code.setBranchAdjustmentExcludesReturn(false);
			}

			////////////////////////////////////////
			// Update code attribute globals
			////////////////////////////////////////
			
			code.setMaxLocals(maxLocals);
			code.setMaxStack(maxStack);
		}
	}

	////////////////////////////////////////////////////////////////////////
	// low level instruction insertion methods
	////////////////////////////////////////////////////////////////////////
	
	protected int insertStaticMethodCall(ClassMethodCode code, short mrIndex, int codeIndex)
		throws IOException
	{
		// 184 is invokestatic. It is used for the logging methods and for currentTimeMillis.
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(184), 0);
		indexInstruction.setIndexValue(mrIndex);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertVirtualMethodCall(ClassMethodCode code, short mrIndex, int codeIndex)
		throws IOException
	{
		// 182 is invokevirtual, used for Object.hashCode on local 0.
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(182), 0);
		indexInstruction.setIndexValue(mrIndex);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertlstore(ClassMethodCode code, short indexValue, int codeIndex)
		throws IOException
	{
		// Insert WIDE instruction
		code.insertInstructionAt(new SingleByteInstruction(OpcodeTable.getOpcode(196), 0), codeIndex++);

		// Insert lstore instruction
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(55), 0);
		indexInstruction.setIndexValue(indexValue);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertlload(ClassMethodCode code, short indexValue, int codeIndex)
		throws IOException
	{
		// Insert WIDE instruction
		code.insertInstructionAt(new SingleByteInstruction(OpcodeTable.getOpcode(196), 0), codeIndex++);

		// Insert lload instruction
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(22), 0);
		indexInstruction.setIndexValue(indexValue);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertlsub(ClassMethodCode code, int codeIndex)
		throws IOException
	{
		// Insert lsub instruction
		code.insertInstructionAt(new SingleByteInstruction(OpcodeTable.getOpcode(101), 0), codeIndex++);

		return codeIndex;
	}

	protected int insertldc_w(ClassMethodCode code, short indexValue, int codeIndex)
		throws IOException
	{
		// Insert ldc_w instruction
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(19), 0);
		indexInstruction.setIndexValue(indexValue);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertsipush(ClassMethodCode code, int value, int codeIndex)
		throws IOException
	{
		// Insert sipush instruction
		IndexInstruction indexInstruction = new IndexInstruction(OpcodeTable.getOpcode(17), 0);
		// The line number is narrowed to a short because sipush carries a 16-bit signed operand.
		indexInstruction.setIndexValue((short)value);
		code.insertInstructionAt(indexInstruction, codeIndex++);

		return codeIndex;
	}

	protected int insertloadthis(ClassMethodCode code, int codeIndex)
		throws IOException
	{
		// Insert load this instruction
		code.insertInstructionAt(new SingleByteInstruction(OpcodeTable.getOpcode(42), 0), codeIndex++);

		return codeIndex;
	}

	protected int insertloadnull(ClassMethodCode code, int codeIndex)
		throws IOException
	{
		// Insert load null instruction
		code.insertInstructionAt(new SingleByteInstruction(OpcodeTable.getOpcode(1), 0), codeIndex++);

		return codeIndex;
	}

	/**
	 * Returns the index of the last instruction when that instruction is one of the six return
	 * opcodes, and -1 otherwise. The list always holds at least the inserted entry code when this
	 * runs.
	 */
	protected int getReturnInsertionIndex(Vector instructions)
	{
		// Check whether the last instruction is a return
		int index = -1;

		int ii = instructions.size() - 1;
		int opcodeValue = getInstructionAt(instructions, ii).getOpcode().getOpcode();
		switch (opcodeValue)
		{
			case 177:	// return
			case 172:	// ireturn
			case 173:	// lreturn
			case 174:	// freturn
			case 175:	// dreturn
			case 176:	// areturn
				index = ii;
				break;
		}

		return index;
	}

	protected InstructionInterface getInstructionAt(Vector instructions, int instructionIndex)
	{
		Instruction instruction = (Instruction)instructions.elementAt(instructionIndex);
		return instruction.getInstruction();
	}

	/**
	 * Returns null when the entry at the class index is not a Class constant. The caller then
	 * skips the call.
	 */
	protected String getClassName(RawClass rawClass, ConstantMethodref constantMethodref)
	{
		String className = null;
		ConstantInterface constant;

		constant = rawClass.getConstantEntry(constantMethodref.getClassIndex());
		if (constant instanceof ConstantClass)
		{
			ConstantClass constantClass = (ConstantClass)constant;
			className = rawClass.getConstantUtf8(constantClass.getNameIndex());
		}
		
		return className;
	}

	protected String getMethodName(RawClass rawClass, ConstantMethodref constantMethodref)
	{
		String methodName = null;
		ConstantInterface constant;

		// Returns null unless the entry is a NameAndType constant. getMethodType follows the same
		// rule.
		constant = rawClass.getConstantEntry(constantMethodref.getNameAndTypeIndex());
		if (constant instanceof ConstantNameAndType)
		{
			ConstantNameAndType constantNameAndType = (ConstantNameAndType)constant;
			methodName = rawClass.getConstantUtf8(constantNameAndType.getNameIndex());
		}
		
		return methodName;
	}

	protected String getMethodType(RawClass rawClass, ConstantMethodref constantMethodref)
	{
		String methodType = null;
		ConstantInterface constant;

		constant = rawClass.getConstantEntry(constantMethodref.getNameAndTypeIndex());
		if (constant instanceof ConstantNameAndType)
		{
			ConstantNameAndType constantNameAndType = (ConstantNameAndType)constant;
			methodType = rawClass.getConstantUtf8(constantNameAndType.getTypeIndex());
		}
		
		return methodType;
	}

	////////////////////////////////////////////////////////////////////////
	// Miscellaneous methods
	////////////////////////////////////////////////////////////////////////
	
	protected boolean isValid(String clazzName, FilterList filterList)
	{
		// The check order is as follows. A direct match in the calls filter always wins. When the
		// filter has "*", a target is rejected only when it is excluded and not explicitly
		// included. Otherwise, include wins over exclude, and anything in neither list is
		// accepted.
		if (clazzName == null ||
			 filterList == null)
		{
			return false;
		}

		boolean isExcluded = false;
		if (excludeCallList != null)
			isExcluded = excludeCallList.isMatch(clazzName);
		
		boolean isIncluded = false;
		if (includeCallList != null)
			isIncluded = includeCallList.isMatch(clazzName);

		// Logic:
		// If in call list, then include.
		// else if in include list, then include.
		// else if in exclude list, then exclude.
		// else include 

		boolean isValid = filterList.isMatch(clazzName, false);
		if (isValid == false)
		{
			if (filterList.hasMatchAll() == true)
			{
				if (isExcluded == true && isIncluded == false)
					isValid = false;
				else
					isValid = true;
			}
			else if (isIncluded == true)
			{
				isValid = true;
			}
			else if (isExcluded == true)
			{
				isValid = false;
			}
			else
			{
				isValid = true;
			}
		}

		return isValid;
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Logging Methods
	//
	////////////////////////////////////////////////////////////////////////
	
	public static void logEnterMethod(String classname, int hashCode, String method, String type)
	{
		System.out.println("ENTER " + classname + "." + method);
	}

	public static void logExitMethod(String classname, int hashCode, String method, String type, long elapsedTime)
	{
		System.out.println("EXIT  " + classname + "." + method + " " + elapsedTime + "ms");
	}

	public static void logBeforeMethodCall(String classname, int hashCode, String method, String type, String callClassname, String callMethod, String callType, int lineNo)
	{
		System.out.println("CALL ENTER: " + classname + "." + method + " " + callClassname + "." + callMethod + " line " + lineNo); 
	}

	public static void logAfterMethodCall(String classname, int hashCode, String method, String type, String callClassname, String callMethod, String callType, int lineNo, long elapsedTime)
	{
		System.out.println("CALL EXIT:  " + classname + "." + method + " " + callClassname + "." + callMethod + " line " + lineNo + " " + elapsedTime + "ms"); 
	}
}
