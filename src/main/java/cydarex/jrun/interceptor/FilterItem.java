package cydarex.jrun.interceptor;

//---------------------------------------------------------------------
/**
 * Each FilterList will be made up of these FilterItems.  Each filter
 * item corresponds to one class/method to match (or several classes/methods,
 * if a wildcard is involved).
 *  
 * A FilterItem class/method name may end with a '*' character to match
 * anything after that point.  (e.g. "com.example.*").  If you need to
 * match all possible values, just use "*".
 *  
 */
public class FilterItem {

	String item;
	public static final int MATCH_EXACT = 1;
	public static final int MATCH_STARTS_WITH = 2;
	public static final int MATCH_ALL = 3;
	int matchType;

	//---------------------------------------------------------------------
	/**
	 * Store the class/method name and figure out how to match it.
	 * @param item the name (or pattern) to match
	 */
	public FilterItem(String item) {
		this.item = item;
		this.matchType = MATCH_EXACT;
		// A lone "*" matches every name; any other trailing '*' is stripped below and becomes a
		// prefix match, e.g. "com.example.*" keeps "com.example.".
		if (this.item.equals("*")) {
			this.matchType = MATCH_ALL;
		} else if (this.item.endsWith("*")) {
			this.matchType = MATCH_STARTS_WITH;
			// Only the last '*' is removed, so "a**" keeps "a*" and only matches names that really
			// start with "a*". An empty item throws here on neither branch and stays an exact
			// match.
			this.item = this.item.substring(0, this.item.length() - 1);
		}
	}

	//-------------------------------------------------------------------------
	/** 
	 * Determine if the specified name matches this item.
	 * @param name the name to match (name to check)
	 * @return flag telling whether name matched this filter
	 */
	public boolean isMatch(String name) {
		boolean matched = false;
		// A null name never matches, not even a "*" item.
		if (name != null) {
			switch (matchType) {
				case MATCH_EXACT :
					matched = name.equals(item);
					break;
				case MATCH_STARTS_WITH : 
					matched = name.startsWith(item);
					break;
				case MATCH_ALL :
					matched = true;
					break;
			}
		}
		return matched;
	}

	/** 
	 * @return #MATCH_EXACT, #MATCH_STARTS_WITH, or #MATCH_ALL
	 */
	public int getMatchType() {
		return matchType;
	}
	
	/**
	 * Debug helper: dump contents to string.
	 */
	public String toString() {
		// The "*" default covers MATCH_ALL; the stripped prefix is shown in place of the original
		// pattern.
		String result = "*";
		if (matchType == MATCH_STARTS_WITH) {
			result = "startsWith('" + item + "')";
		} else if (matchType == MATCH_EXACT) {
			result = "equals('" + item + "')";
		}
		return result;
	}
}
