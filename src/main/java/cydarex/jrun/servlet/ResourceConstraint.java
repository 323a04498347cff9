/*
 * Holds one security constraint's name, description, URL patterns, HTTP methods and role names,
 * and renders them as one string.
 */
package cydarex.jrun.servlet;

/**
 * This class is a holder for resource constraints
 *
 */
class ResourceConstraint {
	public String name;
	public String desc;
	public String[] patterns;
	public String[] methods;
	public String[] roles;

	public String toString() {
		return new StringBuffer("ResourceConstraint ").append(name).append(" [desc=").append(desc).append("] [patterns=").append(arrayToString(patterns)).append("] [methods=").append(arrayToString(methods)).append("] [roles=").append(arrayToString(roles)).append("]").toString();
	}

	/**
	 * A null array yields null, which toString appends as "null"; an empty array yields an empty
	 * string.
	 */
	protected String arrayToString(String[] array) {
		String result = null;
		if (array != null) {
			StringBuffer tempBuf = new StringBuffer(10 * array.length);
			for (int i = 0; i < array.length; i++) {
				if (i > 0) tempBuf.append(',');
				tempBuf.append(array[i]);
			}
			result = tempBuf.toString();
		}
		return result;
	}

}
