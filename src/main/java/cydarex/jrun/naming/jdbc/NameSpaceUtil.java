/*
 * Splits SQL text into tokens and collects comma-separated lists from a token array. parseSQL
 * calls parseWord repeatedly on the text that remains, and each call returns a prefix that
 * includes any leading spaces.
 */
package cydarex.jrun.naming.jdbc;

import java.util.Vector;

public class NameSpaceUtil {
	
	public static String [] parseSQL(String sql) {
		Vector tokens = new Vector();
		int p = 0;
		String token = parseWord(sql);
		while (token.length() > 0) {
			// The offset advances by the untrimmed length so the skipped spaces count as consumed.
			// For "select a", the first token is "select" and p becomes 6; parseWord(" a") returns
			// " a", p becomes 8, and "a" is stored. The loop ends when parseWord returns "".
			p += token.length();
			token = token.trim();
			if (token.length() > 0)
				tokens.addElement(token);
			token = parseWord(sql.substring(p));
		}		
		String [] result = new String [tokens.size()];
		for (int i=0; i<tokens.size(); i++) {
			result[i] = (String) tokens.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Starting at p, adds every token that is not a comma until it meets the terminator, compared
	 * without case. It returns the terminator's index, or -1 if the terminator is null or absent.
	 * For example, "a , b FROM" gives [a, b] and the index of FROM.
	 */
	public static int getList(String [] tokens, int p, String terminator, Vector list) {
		int result = -1;
		for (int i = p; i < tokens.length; i++) {
			if (! tokens[i].equals(",")) {
				if ((terminator != null) && (tokens[i].equalsIgnoreCase(terminator))) {
					result = i;
					break;
				}
				list.addElement(tokens[i]);
			}
		}
		return result;
	}
	
	/**
	 * Skips spaces, then returns either a single delimiter character or a run of characters that
	 * stops at the first delimiter outside quotes. A quoted run ends right after its closing
	 * quote, so "'a b' x" yields "'a b'". An unclosed quote runs to the end of the string.
	 */
	public static String parseWord(String str) {
		String delimiters;
		
		if (str.length() == 0)
			return "";
				
		int p = 0;
		boolean quote = false;
		boolean dquote = false;
		delimiters = "()*=,? <>";
		do {
			if (str.charAt(p) == ' ') {
				p++;
				if (p >= str.length())
					return "";
				continue;
			}
			char c = str.charAt(p);
			boolean returnDelimiter = false;
			for (int i = 0; i < delimiters.length(); i++) {
				if (c == delimiters.charAt(i)) {
					returnDelimiter = true;
					break;
				}
			}
			// The returned prefix keeps any spaces before the delimiter, so "  =" is returned
			// whole, and the caller's offset counts them.
			if (returnDelimiter)
				return str.substring(0, p + 1);
			while (p < str.length()) {
				c = str.charAt(p);
				if (c == '\'' && ! dquote) {
					if (quote) {
						p++;
						return str.substring(0, p);
					}	
					quote = true;
				}
				if (c == '"' && ! quote) {
					if (dquote) {
						p++;
						return str.substring(0, p);
					}
					dquote = true;
				}
				if (!dquote && ! quote) {
					boolean inDelimiters = false;
					for (int i = 0; i < delimiters.length(); i++) {
						if (c == delimiters.charAt(i)) {
							inDelimiters = true;
							break;
						}
					}
					if (inDelimiters)
						break;
				}
				p++;
			}
			return str.substring(0, p);
		} while (true);
	}
}
