package cydarex.jrun.interceptor;

import java.util.StringTokenizer;
import java.util.Vector;

//---------------------------------------------------------------------
/**
 * Filter list class which can match classes and methods against sets of
 * filters.  A FilterList consists of a set of FilterItems, which can 
 * use "*" wildcard for a prefix match.
 *  
 */
public class FilterList {

	String stringList;
	Vector items = new Vector();

	//-------------------------------------------------------------------------
	/**
	 * Creates a filter list and parses it's string format for
	 * FilterItems .
	 * @param stringList comma-separated list of FilterItems, each of which 
	 * may optionally end with '*' (e.g. "com.example.*")
	 */
	public FilterList(String stringList) {
		this.stringList = stringList;
		if (stringList != null) {
			// Tokens are not trimmed, so "a, b" yields " b" with a leading space. Empty entries
			// between adjacent commas are dropped by the tokenizer. A null list leaves the list
			// empty, so nothing ever matches.
			StringTokenizer st = new StringTokenizer(stringList, ",");
			while (st.hasMoreTokens()) {

				// Parse out the next filter item.
				String nextItem = st.nextToken();
				FilterItem filter = new FilterItem(nextItem);

				// Add it to the vector of filter items.
				items.addElement(filter);
			}
		}
	}
	
	//-------------------------------------------------------------------------
	/** 
	 * Determine if the specified name matches any of the filters in this list.
	 * @param name the name to match (name to check)
	 * @return flag telling whether name matched one of the filters
	 */
	public boolean isMatch(String name) {
		return isMatch(name, true);
	}

	//-------------------------------------------------------------------------
	/** 
	 * Determine if the specified name matches any of the filters in this list.
	 * @param name the name to match (name to check)
	 * @param wildOK whether a "*" (match all) filter may count as a match
	 * @return flag telling whether name matched one of the filters
	 */
	public boolean isMatch(String name, boolean wildOK) {
		boolean matched = false;
		for (int i=0, len=items.size(); i<len; i++) {
			FilterItem item = (FilterItem)items.elementAt(i);
			// With wildOK false a "*" entry is skipped, so only explicit names or prefixes can
			// match; callers can use this to tell a catch-all from a real listing.
			if (!wildOK && item.getMatchType() == FilterItem.MATCH_ALL) {
				// ignore item
			} else if (item.isMatch(name)) {
				matched = true;
				break;
			}
		}
		return matched;
	}

	/**
	 * True when any entry is a lone "*", whatever the other entries are.
	 */
	public boolean hasMatchAll() {
		boolean matched = false;
		for (int i=0, len=items.size(); i<len; i++) {
			FilterItem item = (FilterItem)items.elementAt(i);
			if (item.getMatchType() == FilterItem.MATCH_ALL) {
				matched = true;
				break;
			}
		}
		return matched;
	}
	/**
	 * Debug helper: dump contents to string.
	 */
	public String toString() {
		// Items are joined with " or ", e.g. "equals('A') or startsWith('b.')".
		String result = "";
		for (int i=0; i<items.size(); i++) {
			if (i > 0) {
				result += " or ";
			}
			result += items.elementAt(i);
		}
		return result;
	}
}
