package cydarex.jrun.servlet;

/**
 * This object is cached in the user's session for form based authentications
 * to store the name of the page they attempted to access, so when the login
 * form returns we can redirect the successful logon to the desired page.
 */
class ResourcePageAttributes {

	public String page;
	/**
	 * Held without the leading '?'.
	 */
	public String queryString;

	public String toString() {
		return "Page=" + page + " QueryString=" + queryString;
	}

}
