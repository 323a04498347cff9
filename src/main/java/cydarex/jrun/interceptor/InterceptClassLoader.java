package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InterceptClassLoader extends ClassLoader {

	InterceptInterface interceptor;
	Hashtable classes = new Hashtable();
	String prependCP = "";
	String appendCP = "";

	//-------------------------------------------------------------------------
	/**
	 * Constructor requires an interceptor which will be used to determine
	 * which classes need to be intercepted, and which didn't.
	 * @param interceptor class used to handle the interception (and store intercepted classes)
	 */
	public InterceptClassLoader(InterceptInterface interceptor) {
		this(interceptor, null, null);
	}

	//-------------------------------------------------------------------------
	/**
	 * Constructor requires an interceptor which will be used to determine
	 * which classes need to be intercepted, and which didn't.
	 * @param interceptor class used to handle the interception (and store intercepted classes)
	 * @param prependClassPath String which is prepended to the system class path when looking for classes.
	 * @param appendClassPath String which is appended to the system class path when looking for classes.
	 */
	public InterceptClassLoader(InterceptInterface interceptor, String prependClassPath, String appendClassPath) {
		this.interceptor = interceptor;
		prependClasspath(prependClassPath);
		appendClasspath(appendClassPath);
	}

	//-------------------------------------------------------------------------
	/**
	 * Set a custom class path which will be prepended to the system class path.
	 * @param newPath string from which new path will be calculated.
	 */
	public void prependClasspath(String newPath) {
		// A null path is ignored. Each call puts its path in front of those already added and
		// makes sure it ends with the separator, e.g. "a" then "b" gives "b;a;".
		if (newPath != null) {
			String separator = getPathSeparator();
			if (!newPath.endsWith(separator)) {
				newPath += separator;
			}
			prependCP = newPath + prependCP;
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * get the platform's path separator, defaulting to ";" if it is not set.
	 */
	static public String getPathSeparator() {
		// Falls back to ";" only when the property is missing.
		String separator = System.getProperty("path.separator");
		if (separator == null) {
			separator = ";";
		}
		return separator;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Set a custom class path which will be appended to the system class path.
	 * @param newPath string from which new path will be calculated.
	 */
	public void appendClasspath(String newPath) {
		if (newPath != null) {
			String separator = getPathSeparator();
			if (separator == null) {
				separator = ";";
			}
			// Each appended part starts with a separator so it can follow the system path
			// directly, e.g. "x" becomes ";x".
			if (!newPath.startsWith(separator)) {
				newPath = separator + newPath;
			}
			appendCP = appendCP + newPath;
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Load a class, reading and modifying those classes the interceptor wants
	 * to intercept, and delegating all others to the system class loader.
	 */
	protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {

		Object handle = null;

		// If the requested class is loaded in memory, we're done.  This typically
		// would be the system classes like java.lang.String,  or classes which were
		// loaded by this class loader but unmodified (not intercepted).
		Class cl = findLoadedClass(className);

		// If the class isn't loaded yet, then we'll handle that.
		if (cl == null) {

			byte[] classBytes = null;

			// Classes which the interceptor wants modified will be loaded, and also
			// any classes which were already intercepted (they'll be saved in class hash).
			if (interceptor.isLoadedByInterceptor(className)) {
				// Classes defined earlier by this loader are cached here, so each one is read and
				// modified at most once.
				cl = (Class) classes.get(className);
				if (cl == null) {

					// Read the bytes in the class file, but don't create an actual class
					// instance yet.
					classBytes = readClass(className);
				}
			}

			// ---------------------------------------------------------------------------
			// We didn't find the class locally.  First see if we have it from the system
			// classpath.  If not, then we can stop now.
			// ---------------------------------------------------------------------------

			// We didn't find the class in memory, and we couldn't find it on disk
			if (cl == null && classBytes == null) {

				// We couldn't find the class locally, so check the classpath
				try {
					// A class that cannot be found here is reported with ClassNotFoundException.
					cl = findSystemClass(className);
				} catch (Exception ignore) {}
				if (cl == null) {
					throw new ClassNotFoundException(className);
				}

			} else {

				// ---------------------------------------------------------------------------
				// We found the class locally.  We'll get the class instance in this case.
				// ---------------------------------------------------------------------------
				try {

					// Ask the interceptor for the modified byte array. If it instead passes
					// back null, that means the class has already been modified and we should
					// just read it from the system classloader.
					classBytes = interceptor.modifyLoadedClass(className, classBytes);
					if (classBytes == null) {
						try {
							cl = findSystemClass(className);
						} catch (Exception ignore) {}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Define the class from the bytes we have
				if (classBytes != null) {
					cl = defineClass(className, classBytes, 0, classBytes.length);
					if (cl == null) {
						throw new ClassNotFoundException(className);
					}

					// Save class for later
					classes.put(className, cl);

					// Notify the interceptor's intercept handler
					if (interceptor != null) {
						interceptor.classLoaded(className, cl);
					}
				}
			}
		}

		// Resolve the class if that is requested.
		if (cl != null && resolve) {
			resolveClass(cl);
		}

		// Return successfully, or with a null class instance.
		return cl;
	}

	//-------------------------------------------------------------------------
	/**
	 * Read class file into byte array.
	 * @param className fully-qualified class name.
	 * @return class file's bytes, or null if file couldn't be found.
	 */
	public byte[] readClass(String className) {

		// Convert the class name to a file name, and open the file on disk or in a JAR
		String name = className.replace('.', '/');
		name = name + ".class";

		// Load the file's bytes into our buffer and return them
		byte[] classBytes = null;
		try {
			classBytes = openResource(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return classBytes;
	}

	//-------------------------------------------------------------------------
	/**
	 * Get resource using this class loader's current class path.
	 * @param resourceName name of the file to load from the classpath.
	 * @return file's bytes stored into a byte array, or null if file couldn't be found.
	 */
	protected byte[] openResource(String resourceName) throws Exception {

		byte[] data = null;

		// Get the different path components - the local classpath was
		// set by whoever loaded this instance of the interceptor loader
		String pathSep = getPathSeparator();
		// The search order is prepended paths, then the system class path, then the boot path,
		// then appended paths; the first hit wins.
		String path = System.getProperty("java.class.path");

			// Add the boot class path too
			String bootPath = System.getProperty("sun.boot.class.path");
			if (bootPath != null) {
				path += pathSep + bootPath;
			}


		// Build the total path.
		String totalPath = prependCP + path + appendCP;

		// Load the bytes of the class file data.  Check each component of the
		// classpath individually - can be jar or directory.
		int startIndex = 0;
		// The path is walked one component at a time; the last component is the one with no
		// separator after it, and the loop ends there even when nothing was found.
		int endIndex = totalPath.indexOf(pathSep);
		while (true) {

			// Get the next part of the full class path.
			String nextPath = "";
			if (endIndex == -1) {
				nextPath = totalPath.substring(startIndex);
			} else {
				nextPath = totalPath.substring(startIndex, endIndex);
			}

			// See if we can open the class file from the specified path.  Note that
			// this method can handle a .jar file explicitly, or a plain directory.
			byte[] data2 = openResource(resourceName, nextPath);
			// Stops at the first component that has the resource, or after the last component; in
			// that case data2 is null.
			if (data2 != null || endIndex == -1) {
				data = data2;
				break;
			}
			startIndex = endIndex + 1;
			endIndex = totalPath.indexOf(pathSep, startIndex);
		}
		return data;
	}

	//-------------------------------------------------------------------------
	/**
	 * Get resource as loaded from a JAR or plain directory.  Handles both cases
	 * transparently.
	 * @param resourceName the file to load from the JAR (or directory tree).
	 * @param path the JAR or directory from which file will be read.
	 * @return file's bytes loaded from the file, or null if it couldn't be found.
	 */
	protected byte[] openResource(String resourceName, String path) throws Exception {

		// Check whether the classpath component is a file (.jar) or a directory
		byte[] data = null;
		// The isFile test and the JAR both use the path as given.
		File file = new File(path);

		// If it's a file, we'll assume it's a .jar
		if (file.isFile()) {
			data = openResourceFromJar(resourceName, path);
		}

		// It's not a file, so treat the classpath component as a directory.
		else {
			if (!path.endsWith("\\") && !path.endsWith("/")) {
				// A directory component without a trailing slash gets one, so the resource name is
				// joined correctly.
				path += "/";
			}
			String fullPath = path + resourceName;
			file = new File(fullPath);

			// Read the file's contents
			if (file.exists()  && file.isFile()) {
				FileInputStream is = new FileInputStream(file);
				// The buffer is sized from the file length, so files above 2 GB would overflow the
				// int cast.
				data = new byte[(int)file.length()];

				// Keep reading until the whole buffer is filled
				int offset = 0;
				while (offset < data.length) {
					int read = is.read(data, offset, data.length - offset);
					// The file ended before the buffer was full, so it is reported as a read error
					// instead of returning partial bytes.
					if (read <= 0) {
						throw new Exception(RB.getString(this, "InterceptClassLoader.ReadError", resourceName));
					}
					offset += read;
				}
				is.close();
			}
		}
		return data;
	}

	//-------------------------------------------------------------------------
	/**
	 * Get resource as loaded from a JAR.
	 * @param resourceName the file to load from the JAR.
	 * @param jarName the JAR from which file will be read.
	 * @return byte array filled with bytes read from the jar file, or null if it couldn't be found.
	 */
	protected byte[] openResourceFromJar(String resourceName, String jarName) throws Exception {

		byte[] data = null;
		File file = new File(jarName);
		ZipFile zip = null;

		if (file.exists() && file.isFile()) {
			zip = new ZipFile(file);
			ZipEntry ze = zip.getEntry(resourceName);
			if (ze != null) {
				InputStream is = zip.getInputStream(ze);
				// The entry size must be known; getSize returns -1 when it is not, and creating
				// the array then throws.
				data = new byte[(int)ze.getSize()];

				// Keep reading until the whole buffer is filled
				int offset = 0;
				while (offset < data.length) {
					int read = is.read(data, offset, data.length - offset);
					if (read <= 0) {
						throw new Exception(RB.getString(this, "InterceptClassLoader.ReadError", resourceName));
					}
					offset += read;
				}
				is.close();
			}
		}

		if (zip != null) {
			zip.close();
		}
		return data;
	}
}
