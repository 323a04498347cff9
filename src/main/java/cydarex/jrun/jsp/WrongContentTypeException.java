package cydarex.jrun.jsp;

/**
 * Thrown by the parser when a page directive declares a content type other
 * than the one the page is being read with.  The new content type is already
 * set on the TranslationContext, so the page can be read again with it.
 */
public class WrongContentTypeException extends Exception {
}
