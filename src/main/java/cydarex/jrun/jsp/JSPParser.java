/*
 * Turns a JSP page into an XML document rooted at jsp:root and writes it to a Writer. The public
 * generateXML finds the page through the servlet context and writes the prologue and root element,
 * and a parser instance then turns each construct into an XML fragment. Template text, comments,
 * directives, scriptlets, declarations, expressions and actions each have their own production. An
 * include directive parses the included resource with a fresh parser and writes its output in
 * place. A contentType that differs from the translation context's aborts the pass with
 * WrongContentTypeException, and generateXML then reparses once. During parsing the token manager
 * reads the context from a static field, and nested custom tags are tracked on a per-parser stack
 * of instance ids.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.util.FlatHashtable;
import cydarex.jrun.util.MIME2Java;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class JSPParser implements JSPParserConstants {

  public static final String TAGLIB_KEY = "cydarex.jrun.jsp.taglib";
  /**
   * Platform line separator; the XML declaration line is its only use.
   */
  static String line_sep = System.getProperty("line.separator");
  /**
   * Shared by every parser and every translation; directive() adds each newly resolved tag library
   * under its uri followed directly by its prefix, so uri "/t.tld" with prefix "x" is stored as
   * "/t.tldx".
   */
  static Hashtable taglibs = new Hashtable();

  /**
   * Ids of custom tags whose start tag has been read but whose end tag has not. writeXML seeds the
   * bottom with "null", which becomes the parent of top-level tags and tells an unmatched end tag
   * apart from a real one.
   */
  private Stack tagInstanceIdentifiers = new Stack();
  /**
   * When set, getToken counts from the lookahead cursor jj_scanpos instead of the last consumed
   * token.
   */
  public boolean lookingAhead = false;
  
  /**
   * Reads the page at tc's servlet path and writes its XML form into caw. If a page directive
   * changes the content type, the partial output is discarded and the page is parsed a second time
   * under the new type; a second change is an error.
   */
  public static void generateXML(TranslationContext tc, CharArrayWriter caw)
      throws ParseException, IOException, ServletException {

    // A null URL means the servlet context has no resource at that path, which is reported as HTTP
    // 404.
    URL url = tc.getServletContext().getResource(tc.getServletPath());

    if (url == null) {
    
      throw new JRunServletException(RB.getString(tc, "JSPServlet.PageNotFound", tc.getServletPath()), HttpServletResponse.SC_NOT_FOUND);
    }
    
    InputStream inputStream = url.openStream();
    // May be null; the private generateXML then leaves out the source attribute.
    String realPath = tc.getServletContext().getRealPath(tc.getServletPath());
    
    try {
      // The first pass decodes the page with the encoding tc holds before any page directive has
      // been seen.
      generateXML(tc, inputStream, caw, realPath);
    }
    catch (WrongContentTypeException wce) {
      // the page declares another content type: start over with it
      caw.reset();

      // close first content stream
      inputStream.close();

      // reopen input stream to file
      inputStream = url.openStream();

      try {
	// By now directive() has stored the declared content type in tc, so the logged encoding is the
	// one the second pass uses.
	Logger logger = LogManager.getLogger("jsp");
	if (logger.isDebugEnabled()) {
	  logger.logDebug(RB.getString(tc, "JSPParser.RereadingPage", tc.getCharacterEncoding()));
	}
	generateXML(tc, inputStream, caw, realPath);
      }
      catch (WrongContentTypeException wce2) {
	// The second pass found yet another content type, so the two declarations disagree.
	throw new ParseException(RB.getString(tc, "JSPParser.TwoDifferentContentTypes"));
      }
    }
    catch (UnsupportedEncodingException uee) {
      // Raised only when neither the charset name nor its MIME2Java mapping is a usable Java
      // encoding.
      throw new ParseException(RB.getString(tc, "JSPParser.UnsupportedEncoding", tc.getCharacterEncoding()));
    }
  }

  /**
   * Writes the XML declaration with tc's encoding and opens jsp:root with the class name. When a
   * real path is known it adds a source attribute with backslashes doubled, so C:\a\b.jsp becomes
   * C:\\a\\b.jsp. It then records the page itself as a dependency, parses the body and closes the
   * root.
   */
  private static void generateXML(TranslationContext tc, InputStream is,
				  Writer writer, String realPath)
       throws ParseException, WrongContentTypeException, UnsupportedEncodingException, IOException {

    writer.write("<?xml version=\"1.0\" ");
    writer.write("encoding=\"");
    writer.write(tc.getCharacterEncoding());
    writer.write("\"");
    writer.write("?>" + line_sep);
    writer.write("<jsp:root xmlns:jsp=\"http://java.sun.com/products/jsp/dtd/jsp_1_1.dtd");
    writer.write("\" name=\"" + tc.getClassName());

    if (realPath != null) {
      writer.write("\" source=\"" + StringUtils.substitute(realPath, "\\", "\\\\"));
    }
    writer.write("\">");

    writer.write("<jsp:dependency resource=\"" + tc.getServletPath() + "\"/>");
    
    // A page whose path ends with global.jsa is made to extend GlobalJSAPage by an injected page
    // directive.
    if (tc.getServletPath().endsWith("global.jsa")) {
      writer.write("<jsp:directive.page extends=\"cydarex.jrun.jsp.GlobalJSAPage\"/>");
    }

    // The token manager reads the context from this static field while tokenizing; it is cleared
    // again once writeXML returns.
    JSPParserTokenManager.tc = tc;
    writeXML(is, writer, tc, tc.getServletPath());
    JSPParserTokenManager.tc = null;

    writer.write("</jsp:root>");
  }

  /**
   * Parses one stream, the page or an included file, with its own parser, so each file has its own
   * token stream and tag stack. pathInfo is that file's context path, used to resolve relative
   * includes inside it. The stream is closed however parsing ends.
   */
  private static void writeXML(InputStream is, Writer writer,
			       TranslationContext tc, String pathInfo)
       throws ParseException, WrongContentTypeException, UnsupportedEncodingException, IOException {

    String cs = tc.getCharacterEncoding();
    JSPParser parser;
    try {
      // The charset name from tc is tried first as a Java encoding name.
      parser = new JSPParser(new InputStreamReader(is, cs));
    }
    catch (UnsupportedEncodingException uee) {
      String javacs = MIME2Java.convert(cs); // map the MIME charset name to a Java encoding name
      parser = new JSPParser(new InputStreamReader(is, javacs));
    }
    // Sentinel parent for top-level custom tags; action() treats popping it as an end tag with no
    // open start tag.
    parser.tagInstanceIdentifiers.push("null");

    try {
      parser.parse(writer, tc, pathInfo);
    }
    catch (TokenMgrError tokenMgrError) {
      // Lexical errors are rethrown as ParseException, so callers deal with one parse failure
      // type.
      throw new ParseException(tokenMgrError.getMessage());
    }
    finally {
      is.close();
    }
  }

  /**
   * Escapes template text so it can sit as a Java string literal inside CDATA. Backslashes are
   * doubled before quotes are escaped; otherwise the backslash added for each quote would be
   * doubled too. For example a"b\ becomes a\"b\\. The last step breaks ]]> so the text cannot
   * close the surrounding CDATA section.
   */
  private static String prepareTemplate(String template) {
    template =
      StringUtils.substitute(template, "<\\%", "<%" );
    template =
      StringUtils.substitute(template, "\\", "\\\\");
    template =
      StringUtils.substitute(template, "\"", "\\\"");
    template =
      StringUtils.substitute(template, "\n", "\\n");
    template =
      StringUtils.substitute(template, "\r", "\\r");
    template =
      StringUtils.substitute(template, "\t", "\\t");
    template =
       StringUtils.substitute(template, "]]>", "]]\\>");

    return template;
  }

  /**
   * Reads raw tokens of any kind until a tag token (kind 14) whose name after the colon equals
   * tagname is followed by a tag-end token (kind 23). Those two tokens are consumed but not kept,
   * and the collected text is escaped by prepareTemplate. For tagname "q", the tokens "</x:q" then
   * ">" end the loop.
   */
  private String readTagDependentBodyContents(String tagname) throws ParseException {

    StringBuffer tagDependentBodyContents = new StringBuffer();

    boolean body = true;

    while (body) {

      // getNextToken advances without checking the kind, so scriptlet markers and other constructs
      // inside the body are taken as plain text.
      Token token = getNextToken();
      // EOF before the end tag is a parse error
      if (token.kind == 0)
        throw new ParseException(RB.getString(this, "JSPParser.MissingEndTag", tagname));

      // stop at the matching end tag
      if (token.kind == 14) {
        // Only the part after the colon is compared, so the prefix does not affect the match.
        String tn = getTagName(token.image);
        if (tn.equals(tagname)) {
          token = getNextToken();
          if (token.kind == 23) {
              body = false;
          }
        }
      }

      if (body) {

        tagDependentBodyContents.append(token.image);

      }
    }

    return prepareTemplate(tagDependentBodyContents.toString());

  }

  /**
   * Builds the attribute text of a jsp: action as name=value pairs, each followed by a space, in
   * the Hashtable's enumeration order. A quoted value whose second character is '<' loses its
   * first and last inner characters and keeps its quote. For example '<%=x%>' becomes '%=x%'.
   */
  private static String handleExpressions(Hashtable atts) {

    StringBuffer ret = new StringBuffer();

    for (Enumeration e = atts.keys(); e.hasMoreElements(); ) {

      String attr = (String) e.nextElement();

      String value = (String) atts.get(attr);
      char toReplace = '"';

      if ( (value.charAt(0) == '"') || (value.charAt(0) == '\'')) {
        if (value.charAt(1) == '<') {
          toReplace = value.charAt(0);
          value = stripQuotes(value);
          value = value.substring(1,value.length() - 1);
          value = ""+toReplace+value+toReplace;
        }
      }

      ret.append(attr);
      ret.append('=');
      ret.append(value);
      ret.append(' ');

    }

    return ret.toString();
  }

  /**
   * Joins attributes as name=value pairs with trailing spaces, leaving the values exactly as
   * attributes() stored them, quotes included.
   */
  private static String attributesToString(Hashtable atts) {

    StringBuffer ret = new StringBuffer();

    for (Enumeration e = atts.keys(); e.hasMoreElements(); ) {
      String attr = (String) e.nextElement();
      String value = (String) atts.get(attr);
      ret.append(attr + "=" + value + " ");
    }

    return ret.toString();
  }

  /**
   * Trims the string, then removes at most one leading and one trailing quote character, each
   * checked on its own. "abc' and 'abc" both give abc. An empty or blank argument makes charAt
   * throw StringIndexOutOfBoundsException.
   */
  private static String stripQuotes(String s) {
    s = s.trim();

    int begin = 0, end = s.length();

    if (s.charAt(0) == '"' || s.charAt(0) == '\'') {
      begin = 1;
    }
    if (s.charAt(end - 1) == '"' || s.charAt(end - 1) == '\'') {
      end -= 1;
    }
    return s.substring(begin, end);
  }

  /**
   * Builds the TagData handed to tag validation and to TagExtraInfo, with quotes removed from each
   * value. attributes() has already rewritten <%=...%> into %=...%, so a value starting with %= is
   * replaced by the REQUEST_TIME_VALUE marker. A null table gives an empty TagData.
   */
  private TagData createTagData(Hashtable atts) {

    if (atts == null) {
      return new TagData(new Hashtable());
    }
    else {
      Hashtable newatts = new Hashtable();

      String attr, value;
      for (Enumeration e = atts.keys(); e.hasMoreElements(); ) {
        attr = (String) e.nextElement();
        value = (String) atts.get(attr);

        value = stripQuotes(value);

        if (value.startsWith("%=")) {
          newatts.put(attr, TagData.REQUEST_TIME_VALUE);
        }
        else {
          newatts.put(attr, value);
        }
      }
      return new TagData(newatts);
    }
  }

  /**
   * Reads the prefix from a tag token image, skipping the "<" or "</" in front, so "</c:out" gives
   * "c" and "<jsp:include" gives "jsp". It returns null when there is no colon.
   */
  static String getPrefix(String tagname) {
    // if there's no :, no prefix
    int colon = tagname.indexOf(':');
    if (colon == -1)
      return null;

    int startpos;
    if (tagname.startsWith("</")) {
      startpos = 2;
    } else {
      startpos = 1;
    }

    return tagname.substring(startpos, colon);
  }

  /**
   * Returns the trimmed text after the first colon, so "<jsp:useBean" gives "useBean". With no
   * colon, indexOf yields -1 and the whole image is returned trimmed.
   */
  private static String getTagName(String tagn) {
    int i = tagn.indexOf(':');
    return tagn.substring(i+1, tagn.length()).trim();
  }

  /**
   * Asks the TagInfo which scripting variables this use of the tag defines and emits one
   * jsp:tagVariable element for each. A scope outside NESTED, AT_BEGIN and AT_END leaves the scope
   * attribute empty, and a null array gives "".
   */
  private static String getScriptVariables(TagInfo tag, TagData data) {

    StringBuffer b = new StringBuffer();
    VariableInfo[] vars = tag.getVariableInfo(data);
    if (vars != null) {
      for (int i = 0; i < vars.length; i++) {
        b.append("<jsp:tagVariable name=\"");
        b.append(vars[i].getVarName());
        b.append("\" type=\"");
        b.append(vars[i].getClassName());
        b.append("\" declare=\"");
        b.append(vars[i].getDeclare()?"true":"false");
        b.append("\" scope=\"");
        switch (vars[i].getScope()) {
        case VariableInfo.NESTED:
          b.append("NESTED");
          break;
        case VariableInfo.AT_BEGIN:
          b.append("AT_BEGIN");
          break;
        case VariableInfo.AT_END:
          b.append("AT_END");
          break;
        }
        b.append("\"/>");
      }
    }

    return b.toString();
  }

  /**
   * Emits one jsp:tagAttribute element per attribute, naming the bean setter that BeanUtils
   * derives from the attribute name and giving the unquoted, trimmed value.
   */
  private static String getTagAttributes(Hashtable atts) {

    if (atts == null) return "";

    StringBuffer b = new StringBuffer();

    for (Enumeration e = atts.keys(); e.hasMoreElements(); ) {

      String attr = (String) e.nextElement();
      String value = (String) atts.get(attr);
      value = stripQuotes(value);
      value = value.trim();

      String setterName = BeanUtils.getSetterName(attr);

      // strip the enclosing < and > of a <%= %> expression
      if (value.length() > 3 && value.charAt(0) == '<' && value.charAt(1) == '%' &&
	  value.charAt(2) == '=') {
	// Drops the first and last characters, so "<%=a%>" becomes "%=a%".
	value = value.substring(1, value.length() - 1);
      }

      b.append("<jsp:tagAttribute setter=\"");
      b.append(setterName);
      b.append("\" value=\"");
      b.append(value);
      b.append("\"/>");
    }

    return b.toString();

  }

  /**
   * Checks the attributes in two passes. First, every attribute the TLD marks as required must be
   * present, and the names that accept request-time values are collected. Then any attribute
   * holding the REQUEST_TIME_VALUE marker must be one of those names.
   */
  private void validateTagAttributes(Token curtoken, TagInfo ti, TagData data)
        throws ParseException {

    TagAttributeInfo[] tai = ti.getAttributes();

    Hashtable requestTimeAllowed = new Hashtable();

    if (tai != null) {

      for (int i = 0; i < tai.length; i++) {

        if (tai[i].isRequired() && data.getAttribute(tai[i].getName()) == null) {
          throw new ParseException(RB.getString(this, "JSPParser.MissingRequiredAttr", ti.getTagName(), ""+curtoken.beginLine, tai[i].getName()));
        }

        if (tai[i].canBeRequestTime()) {
          requestTimeAllowed.put(tai[i].getName(), "");
        }
      }
    }

    for (Enumeration e = data.getAttributes(); e.hasMoreElements(); ) {

      String attName = (String) e.nextElement();

      // is it runtime-allowed?
      if (data.getAttribute(attName) == TagData.REQUEST_TIME_VALUE &&
  	  !requestTimeAllowed.containsKey(attName)) {

        // The == test works because createTagData stores the REQUEST_TIME_VALUE object itself.
        throw new ParseException(RB.getString(this, "JSPParser.AttrCantBeRQTEX", attName, ti.getTagName(), ""+curtoken.beginLine));
      }
    }
  }

  /**
   * Never returns normally; callers go on as if the condition had passed only because this always
   * throws.
   */
  private void throwDirectiveException(String directive, int line, String reason)
      throws ParseException {
    throw new ParseException(RB.getString(this, "JSPParser.ValidationException", directive, "directive", String.valueOf(line), reason));
  }

  /**
   * Same as throwDirectiveException, but the message calls the construct an action.
   */
  private void throwActionException(String directive, int line, String reason)
      throws ParseException {
    throw new ParseException(RB.getString(this, "JSPParser.ValidationException", directive, "action", String.valueOf(line), reason));
  }

  /**
   * Works on a clone, so the caller's table stays whole for the emitted directive element. The 11
   * names accepted by the page directive are removed, and the first leftover in enumeration order
   * is reported. The names are matched case-sensitively.
   */
  private void validatePageDirective(Token curtoken, Hashtable atts)
      throws ParseException {

    atts = (Hashtable) atts.clone();

    // remove all valid attributes, and if anything remains, we have an invalid attribute.

    atts.remove("extends");
    atts.remove("import");
    atts.remove("session");
    atts.remove("buffer");
    atts.remove("autoFlush");
    atts.remove("isThreadSafe");
    atts.remove("info");
    atts.remove("isErrorPage");
    atts.remove("language");
    atts.remove("errorPage");
    atts.remove("contentType");

    if (!atts.isEmpty()) {
      Enumeration e = atts.keys();
      throwDirectiveException("page", curtoken.beginLine,
		     RB.getString(this, "JSPParser.InvalidAttr", (String) e.nextElement()));
    }
  }

  /**
   * Removes each recognised jsp:useBean attribute from the clone so that validateJSPTag's
   * assertEmpty flags anything left over. id is required and scope optional. With class, type is
   * optional; otherwise beanName requires type, and type on its own is also accepted. If class and
   * beanName are both given, beanName stays behind and is reported as invalid.
   */
  private void validateUseBean(Token curtoken, Hashtable target)
          throws ParseException {

    checkRequiredAttribute(curtoken, "id", target);

    // this is not required
    target.remove("scope");

    if (target.containsKey("class")) {
      // then type may be specified, but is not required (can default to class)

      target.remove("type");
      target.remove("class");


    } else if (target.containsKey("beanName")) {
      // beanName and type are required
      checkRequiredAttribute(curtoken, "type", target);
      target.remove("beanName");


    } else if (target.containsKey("type")) {
      target.remove("type");
    } else {

      throwActionException("jsp:useBean", curtoken.beginLine, RB.getString(this, "JSPParser.UseBeanException"));
    }
  }

  /**
   * Each branch removes that action's required attributes through checkRequiredAttribute, which
   * throws when one is absent, and then its optional ones. assertEmpty then rejects whatever is
   * left. A name with no branch is an invalid jsp: action.
   */
  private void validateJSPTag(Token curtoken, Hashtable atts) throws ParseException {

    // if there's no error, all attributes must be removed.

    Hashtable target;
    // A null table, meaning a tag without attributes, is replaced by an empty table, so
    // required-attribute checks still fail cleanly.
    if (atts != null)
      target = (Hashtable) atts.clone();
    else
      target = new FlatHashtable(1);

    String tagName = getTagName(curtoken.image);

    if (tagName.equals("useBean")) {
      validateUseBean(curtoken, target);
    }
    else if (tagName.equals("setProperty")) {
      checkRequiredAttribute(curtoken, "name", target);
      checkRequiredAttribute(curtoken, "property", target);

      target.remove("param");
      target.remove("value");
    }
    else if (tagName.equals("getProperty")) {
      checkRequiredAttribute(curtoken, "name", target);
      checkRequiredAttribute(curtoken, "property", target);
    }
    else if (tagName.equals("include")) {
      checkRequiredAttribute(curtoken, "page", target);
      target.remove("flush");
    }
    else if (tagName.equals("forward")) {
      checkRequiredAttribute(curtoken, "page", target);
    }
    else if (tagName.equals("param")) {
      checkRequiredAttribute(curtoken, "name", target);
      checkRequiredAttribute(curtoken, "value", target);
    }
    else if (tagName.equals("plugin")) {

      checkRequiredAttribute(curtoken, "type", target);
      checkRequiredAttribute(curtoken, "code", target);

      target.remove("codebase");
      target.remove("archive");
      target.remove("align");
      target.remove("height");
      target.remove("hspace");
      target.remove("jreversion");
      target.remove("name");
      target.remove("vspace");
      target.remove("width");
      target.remove("nspluginurl");
      target.remove("iepluginurl");
    }
    else if (tagName.equals("params") || tagName.equals("fallback")) {
      // these take no attributes
    }
    else {
      throwActionException("jsp:" + tagName, curtoken.beginLine, RB.getString(this, "JSPParser.InvalidTag"));
    }

    assertEmpty(curtoken, target);

  }

  /**
   * Removes the attribute before any throw, so a present attribute is consumed and assertEmpty
   * does not report it later.
   */
  private void checkRequiredAttribute(Token curtoken, String attName, Hashtable target) throws ParseException {

    boolean isThere = target.containsKey(attName);

    target.remove(attName);

    if (!isThere) {
      throwActionException( "jsp:" + getTagName(curtoken.image), curtoken.beginLine, RB.getString(this, "JSPParser.MissingAttr", attName));
    }
  }

  private void assertEmpty(Token curtoken, Hashtable target)
      throws ParseException {

    // Only the first leftover attribute in enumeration order is named in the error.
    if (!target.isEmpty()) {

      Enumeration e = target.keys();

      throwActionException( "jsp:" + getTagName(curtoken.image), curtoken.beginLine, RB.getString(this, "JSPParser.InvalidAttr", (String) e.nextElement()));

    }
  }

  /**
   * Replaces each character that cannot appear at its position in a Java identifier with '_' and
   * keeps the length. "my-tag" gives "my_tag" and "1x" gives "_x"; an empty string stays empty.
   */
  private static final String makeLegalJavaIdentifier(String in) {
    StringBuffer out = new StringBuffer(in.length());
    char[] inchars = in.toCharArray();

    for (int i = 0; i < inchars.length; i++) {
      char c = inchars[i];
      if (i == 0 && !Character.isJavaIdentifierStart(c))
        out.append('_');
      else {
        if (!Character.isJavaIdentifierPart(c))
          out.append('_');
        else
          out.append(c);
      }
    }
    return out.toString();
  }

/*
_page
::= ( pass | comment | directive | scriptlet | declaration | expression | action )*
*/
  final public void parse(Writer out, TranslationContext tc, String pathInfo)
              throws ParseException,ParseException,WrongContentTypeException,UnsupportedEncodingException,IOException{
    Token curtoken = null;

    // Reads the page one construct at a time and writes each returned fragment to out in source
    // order. The first switch accepts kinds 7 and 9 through 14; any other kind ends the loop. That
    // kind must be end of input (kind 0), or jj_consume_token throws a ParseException listing what
    // was expected here.
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        break;
      default:
        // Records that this choice point was reached at the current generation, so an error report
        // includes the kinds it would have accepted.
        jj_la1[0] = jj_gen;
        jj_consume_token(0);
        return;
      }
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 7:
        out.write(pass(tc));
        break;
      case 9:
        // Comments produce no output.
        comment();
        break;
      case 10:
        // For an include, directive() has already written the included file's XML into out before
        // returning its dependency element.
        out.write(directive(out,tc,pathInfo));
        break;
      case 11:
        out.write(scriptlet(tc));
        break;
      case 12:
        out.write(declaration(tc));
        break;
      case 13:
        out.write(expression(tc));
        break;
      case 14:
        out.write(action(tc));
        break;
      default:
        jj_la1[1] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Consumes the directive start (kind 10), the name (kind 18), its attributes and the directive
   * end (kind 24), then acts on the name. Include writes the included file inline and returns a
   * dependency element. Page validates and normalises attributes and may end the pass over a
   * content type. Taglib registers a library and emits nothing. Page and include-free directives
   * return a jsp:directive element.
   */
  final public String directive(Writer out, TranslationContext tc, String pathInfo)
              throws ParseException,IOException,ParseException,WrongContentTypeException,UnsupportedEncodingException{
    Token name;
    Hashtable t;
    jj_consume_token(10);
    name = jj_consume_token(18);
    t = attributes(tc);
    jj_consume_token(24);

    if (name.image.equals("include")) {
      String path = (String) t.get("file");
      if (path == null) {
        throwDirectiveException("include", name.beginLine, RB.getString(this, "JSPParser.MissingAttr", "file"));
      }
      path = stripQuotes(path);
      if (!path.startsWith("/")) {
        // A relative file is resolved against the including file's directory, so pathInfo
        // "/a/b/page.jsp" with file "x.jsp" gives "/a/b/x.jsp".
        String base = pathInfo.substring(0, pathInfo.lastIndexOf('/'));
        path = base + "/" + path;
      }
      InputStream inputStream = null;
      try {
        URL url = tc.getServletContext().getResource(path);
        if (url == null) {
          throwDirectiveException("include", name.beginLine, RB.getString(this, "JSPServlet.ResourceNotFound", path));
        }
        // throwDirectiveException always throws, so url is non-null here.
        inputStream = url.openStream();

        String realPath = tc.getServletContext().getRealPath(path);

        if (realPath != null) {
          out.write("<jsp:page file=\"" + StringUtils.substitute(realPath, "\\", "\\\\") + "\"/>");
	}
        // The included path becomes the new pathInfo, so relative includes inside the included
        // file resolve against its own directory.
        writeXML(inputStream, out, tc, path);

        // Marks the point where output returns to the enclosing file after the earlier jsp:page
        // file marker.
        out.write("<jsp:page file=\"end\"/>");
      }
      catch (MalformedURLException mue) {
        // the resource can't be addressed as a URL; it is left out
      } finally {
        // writeXML also closes this stream in its own finally block.
        if (inputStream != null) {
          inputStream.close();
        }
      }
          
      // record the included file as a dependency
      return "<jsp:dependency resource=\"" + path + "\"/>";
    }
    else if (name.image.equals("page")) {
      // Any attribute outside the page directive's set fails here, before the values are
      // interpreted.
      validatePageDirective(name, t);

      // Spaces are removed and case is ignored, so "text/html; charset=UTF-8" matches
      // "text/html;charset=utf-8". On a mismatch the new type is stored in tc and the pass is
      // abandoned, so generateXML can reparse.
      if (t.containsKey("contentType")) {
        String contentTypeAndMaybeEncoding = stripQuotes((String) t.get("contentType"));

        // compare without spaces
        String cur = StringUtils.substitute(tc.getContentType(), " ", "");
        String to = StringUtils.substitute(contentTypeAndMaybeEncoding, " ", "");

        if (!cur.equalsIgnoreCase(to)) {
          tc.setContentType(to);
          throw new WrongContentTypeException();
        }

      }

      // Rewrites the buffer size as a quoted byte count: "8kb" gives 8192, "16k" gives 16384,
      // "none" gives 0 and "4096" stays 4096. A value that is not a number makes Integer.valueOf
      // throw NumberFormatException.
      if (t.containsKey("buffer")) {
        String buffer = stripQuotes((String) t.get("buffer"));

        int bytes = 0;

        String ratio = buffer.toLowerCase().trim();

        if (!ratio.equals("none")) {
          if (ratio.endsWith("kb") || ratio.endsWith("k")) {
            int suffixLength = ratio.endsWith("kb") ? 2 : 1;
            bytes = (Integer.valueOf(ratio.substring(0, ratio.length() - suffixLength))).intValue() * 1024;
          }
          else {
            bytes = Integer.valueOf(ratio);
          }
        }
        t.put("buffer", "\"" + String.valueOf(bytes) + "\"");
      }
      // strip a trailing ; from the import list
      if (t.containsKey("import")) {
        // Only one trailing semicolon is removed, so "java.util.*;" becomes "java.util.*",
        // requoted with double quotes.
        String imp = stripQuotes((String) t.get("import")).trim();

        if (imp.endsWith(";")) {
          t.put("import", "\"" + imp.substring(0, imp.length() - 1) + "\"");
        }
      }

      if (t.containsKey("language")) {
        // The unquoted language is kept in tc, and the attribute still appears in the emitted
        // directive.
        tc.setLanguage(stripQuotes((String) t.get("language")));
      }

    }
    else if (name.image.equals("taglib")) {

      // Both prefix and uri are required; each missing one fails through throwDirectiveException.
      String prefix = (String) t.get("prefix");
      String uri = (String) t.get("uri");

      if (prefix == null) {
          throwDirectiveException("taglib", name.beginLine, RB.getString(this, "JSPParser.MissingAttr", "prefix"));
      }

      if (uri == null) {
          throwDirectiveException("taglib", name.beginLine, RB.getString(this, "JSPParser.MissingAttr", "uri"));
      }

      prefix = stripQuotes(prefix);
      uri = stripQuotes(uri);

      // a prefix already bound in this page must point to the same TLD;
      // otherwise the taglib is registered under its uri and prefix

      JRunTagLibraryInfo taglibInfo = tc.getTaglib(prefix);

      // A prefix already bound in this translation may be declared again only if it resolves to
      // the same TLD location.
      if (taglibInfo != null &&
          !taglibInfo.getLocation().equals(JRunTagLibraryInfo.resolveTLDLocation(prefix, uri, tc))) {
	  // is it already defined in this page?
	  throwDirectiveException("taglib", name.beginLine, RB.getString(this, "JSPParser.TaglibPrefixEncounteredTwice", prefix, uri, taglibInfo.getURI()));
      }

      // First use of this prefix: the TLD must resolve, then the library is stored in the static
      // table and in tc. action() looks custom tags up in tc by prefix.
      if (taglibInfo == null) {
	
	String tluri = JRunTagLibraryInfo.resolveTLDLocation(prefix, uri, tc);

	if (tluri == null) {
	  throwDirectiveException("taglib", name.beginLine, RB.getString(this, "JSPParser.TLDNotFound", uri));
	}

	taglibInfo = new JRunTagLibraryInfo(prefix, uri, tc, tluri);

        taglibs.put(uri + prefix, taglibInfo);

	tc.putTaglib(prefix, taglibInfo);

      }

      // A taglib directive adds nothing to the XML.
      return "";
    }
    else {
      throwDirectiveException( name.image, name.beginLine, RB.getString(this, "JSPParser.InvalidDirective"));
    }
    // Attribute values are written as attributes() left them, still quoted and escaped. num-lines
    // counts the lines the name token spans, so beginLine 3 and endLine 3 give num-lines="1".
    return "<jsp:directive." + name.image + " " + attributesToString(t) +
      " start-line=\"" + name.beginLine + "\" num-lines=\"" + ((name.endLine - name.beginLine) + 1) + "\"" + "/>";
  }

  /**
   * Consumes the expression start (kind 13), its body (kind 19) and the closing marker (kind 20).
   * The body is unescaped from %\> to %>, trimmed, and ]]> is broken so the CDATA stays closed.
   * One trailing semicolon is dropped, so "<%= x + 1; %>" yields x + 1.
   */
  final public String expression(TranslationContext tc) throws ParseException{
    Token curtoken;
    jj_consume_token(13);
    curtoken = jj_consume_token(19);
    jj_consume_token(20);
    String expr;
    expr = StringUtils.substitute(curtoken.image, "%\\>", "%>");
    expr = expr.trim();
    expr = StringUtils.substitute(expr, "]]>", "]]\\>");

    if(expr.endsWith(";")) {
      expr = expr.substring(0, expr.length() - 1);
    }
    return "<jsp:expression start-line=\"" + curtoken.beginLine +
      "\" num-lines=\"" + ((curtoken.endLine - curtoken.beginLine) + 1) + "\"><![CDATA["
      + expr + "]]></jsp:expression>";
  }

  /**
   * Handled like expression(), except that a trailing semicolon is kept because it belongs to the
   * Java statement.
   */
  final public String scriptlet(TranslationContext tc) throws ParseException{
    Token curtoken;
    jj_consume_token(11);
    curtoken = jj_consume_token(19);
    jj_consume_token(20);
    String scriptlet;
    scriptlet = StringUtils.substitute(curtoken.image, "%\\>", "%>");
    scriptlet = scriptlet.trim();
    scriptlet = StringUtils.substitute(scriptlet, "]]>", "]]\\>");

    return "<jsp:scriptlet start-line=\"" + curtoken.beginLine +
        "\" num-lines=\"" + ((curtoken.endLine - curtoken.beginLine) + 1) +
            "\"><![CDATA[" + scriptlet + "]]></jsp:scriptlet>";
  }

  /**
   * Handled like scriptlet(), with the body emitted inside a jsp:declaration element.
   */
  final public String declaration(TranslationContext tc) throws ParseException{
    Token curtoken;
    jj_consume_token(12);
    curtoken = jj_consume_token(19);
    jj_consume_token(20);
    String declaration;
    declaration = StringUtils.substitute(curtoken.image, "%\\>", "%>");
    declaration = declaration.trim();
    declaration = StringUtils.substitute(declaration, "]]>", "]]\\>");

    return "<jsp:declaration start-line=\"" + curtoken.beginLine +
      "\" num-lines=\"" + ((curtoken.endLine - curtoken.beginLine) + 1) + "\"><![CDATA["
      + declaration + "]]></jsp:declaration>";
  }

  /**
   * Reads name (kind 29), '=' (kind 25), value (kind 30) triples while the next token is another
   * name. A repeated name overwrites the earlier value. Each stored value keeps its original quote
   * character around an XML-escaped body. The expression '<%= a<b %>' is stored as '%= a&lt;b %',
   * and a plain C:\dir is stored as C:\\dir inside its quotes.
   */
  final public Hashtable attributes(TranslationContext tc) throws ParseException{
    Hashtable t = new Hashtable();
    Token curtoken;
    String attribute_name;
    while (true) {
      attribute_name = jj_consume_token(29).image;
      jj_consume_token(25);
      curtoken = jj_consume_token(30);
      // remember the quote character, then strip the quotes
      char quoteChar = curtoken.image.trim().charAt(0);

	// unescape escaped quotes
	String s = StringUtils.substitute(stripQuotes(curtoken.image.trim()), "\\'", "'");
	s = StringUtils.substitute(s, "\\\"", "\"");

      // Removes the enclosing < and > of a request-time expression, so <%=x%> becomes %=x%, the
      // form createTagData and later steps recognise.
      if (s.startsWith("<%=") && s.endsWith("%>"))
	s = s.substring(1, s.length() - 1);

      // inThere is true exactly for such an expression.
      boolean inThere = (s.startsWith("%=") && s.endsWith("%"));

      // escape the template

      s =
	  StringUtils.substitute(s, "%\\>", "%>");
      s =
	  StringUtils.substitute(s, "<\\%", "<%" );
      // & must be replaced first so that the entities added by the later replacements are not
      // escaped twice. For example, a<b becomes a&lt;b.
      s =
	  StringUtils.substitute(s, "&", "&amp;");
      s =
	  StringUtils.substitute(s, "<", "&lt;");
      s =
	  StringUtils.substitute(s, ">", "&gt;");
      s =
	  StringUtils.substitute(s, "'", "&apos;");
      s =
	  StringUtils.substitute(s, "\"", "&quot;");

      // Backslashes are doubled only for literal values; expression bodies are Java code and keep
      // theirs.
      if (!inThere) {
        s =
	  StringUtils.substitute(s, "\\", "\\\\");
      }

      s = ""+quoteChar+s+quoteChar;

        Logger logger = LogManager.getLogger("jsp");
        if (logger.isDebugEnabled()) {
          logger.logDebug("Mangled attribute " + attribute_name + "'s value from '" + curtoken.image + "' to '" + s + "'");
        }

      t.put(attribute_name, s);
      // Another attribute name (kind 29) continues the loop; anything else ends the list and
      // returns the table.
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 29:
        break;
      default:
        jj_la1[2] = jj_gen;
        return t;
      }
    }
  }

  /**
   * Consumes a tag token (kind 14), optional attributes and the tag end (kind 23), whose image is
   * ">" or "/>". Non-jsp prefixes are custom tags: their library, TagInfo and handler class are
   * looked up and an XML tag element is emitted. Start tags push their id when a body follows, and
   * end tags pop and check it. jsp: actions are validated and echoed with a start-line added.
   */
  final public String action(TranslationContext tc) throws ParseException{
    Hashtable atts = null;
    Token curtoken = null;

    // start or end tag (<prefix:tagname or </prefix:tagname)
    Token tag_token = jj_consume_token(14);
    switch (jj_ntk==-1?jj_ntk():jj_ntk) {
    case 29:
      atts = attributes(tc);
      break;
    default:
      jj_la1[3] = jj_gen;
    }

    // the tag end can be > or />
    curtoken = jj_consume_token(23);
    StringBuffer target = new StringBuffer();

    String prefix = getPrefix(tag_token.image);

    if (!prefix.equals("jsp")) {

      TagLibraryInfo taglibInfo = tc.getTaglib(prefix);

      if (taglibInfo == null) {
        throw new ParseException(RB.getString(this, "JSPParser.UnknownPrefix", prefix, ""+tag_token.beginLine));
      }

      // is there a tag handler for it?
      String tagName = getTagName(tag_token.image);
      TagInfo tagInfo = taglibInfo.getTag(tagName);


      if (tagInfo == null) {
        throw new ParseException(RB.getString(this, "JSPParser.TagNotFound", tagName, taglibInfo.getURI(), ""+tag_token.beginLine));
      }

      Class tagHandlerClass = null;
      
      try {
          // The servlet context must also be a ServletLoader, or this cast throws
          // ClassCastException.
          tagHandlerClass = ((ServletLoader) 
              tc.getServletContext()).loadClass(tagInfo.getTagClassName());
      } catch (ClassNotFoundException tagHandlerNotFound) {
          throw new ParseException(RB.getString(this, "JSPParser.TagHandlerClassNotFound", tagInfo.getTagClassName(), tagName, ""+tag_token.beginLine));
      }

      // do not validate the attributes for end tags
      if (!tag_token.image.startsWith("</")) {


        // are we not expecting body? if so, does it have body?
        if ((tagInfo.getBodyContent() == TagInfo.BODY_CONTENT_EMPTY) &&
	          (!curtoken.image.equals("/>"))) {
          throw new ParseException(RB.getString(this, "JSPParser.TagCantHaveBody", tagName, String.valueOf(tag_token.beginLine)));
	    }

        TagData tagData = createTagData(atts);

        // Checks the TLD's own attribute rules before the optional TagExtraInfo has its say.
        validateTagAttributes(tag_token, tagInfo, tagData);

        // let the TagExtraInfo validate the tag, if there is one

        if (tagInfo.getTagExtraInfo() != null) {
          if (!tagInfo.getTagExtraInfo().isValid(tagData)) {
            throw new ParseException(RB.getString(this, "JSPParser.TagNotValid", tagName, String.valueOf(tag_token.beginLine)));

          }
	    }

        if (curtoken.image.equals("/>")) {
          target.append("<jsp:tagNoBody");
        }
        else {
	      boolean implementsBodyTag;
          // The BodyTag class is loaded once and cached in a static field shared by all parsers.
          if (bodyTagClass == null) {
              bodyTagClass = classForName("javax.servlet.jsp.tagext.BodyTag");
          }

          implementsBodyTag = bodyTagClass.isAssignableFrom(tagHandlerClass);

	      if (implementsBodyTag) {
	        target.append("<jsp:bodyTagWithBody");
	      }
	      else {
	        target.append("<jsp:tagWithBody");
	      }
	    }

        target.append(" start-line=\"");
        target.append(tag_token.beginLine);
        target.append("\" num-lines=\"1\"");

        String tagInstanceIdentifier = makeLegalJavaIdentifier(tagName) + "__" + tag_token.beginLine + "_" + tag_token.beginColumn;
        // The enclosing open custom tag, or "null" at top level.
        String parent = (String) tagInstanceIdentifiers.peek();

        target.append(" id=\"" + tagInstanceIdentifier);
        target.append("\" parent=\"" + parent);
        target.append("\" class=\"" + tagInfo.getTagClassName() + "\">");

        target.append(getScriptVariables(tagInfo, tagData));
        target.append(getTagAttributes(atts));

        // even if it's not an empty tag, if it ends right away, it can be translated to tagNoBody
        if (curtoken.image.equals("/>")) {
          target.append("</jsp:tagNoBody>");
        }
        else {
          // Later tags in the body name this id as their parent until the matching end tag pops
          // it.
          tagInstanceIdentifiers.push(tagInstanceIdentifier);

	      // A tagdependent body is not parsed into constructs. readTagDependentBodyContents
	      // consumes through the end tag, so the element is closed here and no separate end-tag
	      // action follows.
	      if (tagInfo.getBodyContent().equals(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {
	        // need to skip body and wrap in CDATA
            target.append("<![CDATA[" + readTagDependentBodyContents(tagName) + "]]>");
            // the end tag was read with the body, so its id comes off the stack here
            tagInstanceIdentifiers.pop();
	          if (bodyTagClass == null) {
	              bodyTagClass = classForName("javax.servlet.jsp.tagext.BodyTag");
	          }
	          if (bodyTagClass.isAssignableFrom(tagHandlerClass)) {
	            target.append("</jsp:bodyTagWithBody>");
	          }
	          else {
	            target.append("</jsp:tagWithBody>");
	          }
	      }
	    }
      } else { // if end tag
      	// The closing element is chosen from the handler class again, so it matches the opening
      	// element written for the start tag.
      	boolean implementsBodyTag;

	    if (bodyTagClass == null) {
	        bodyTagClass = classForName("javax.servlet.jsp.tagext.BodyTag");
	    }
	    implementsBodyTag = bodyTagClass.isAssignableFrom(tagHandlerClass);
	    
	    if (implementsBodyTag) {
	      target.append("</jsp:bodyTagWithBody>");
	    }
	    else {
	      target.append("</jsp:tagWithBody>");
	    }
        String tagInstanceIdentifier = (String) tagInstanceIdentifiers.pop();

        // Popping the sentinel means this end tag has no open custom start tag in the current
        // file.
        if (tagInstanceIdentifier.equals("null")) {
          throw new ParseException(RB.getString(this, "JSPParser.EndTagFirst", String.valueOf(tag_token.beginLine), tagName));
		}

        // The ids are compared by prefix; the error names the open tag, taken as the part of its
        // id before "__".
        if (!tagInstanceIdentifier.startsWith(makeLegalJavaIdentifier(tagName))) {
          throw new ParseException(RB.getString(this, "JSPParser.UnbalancedEndTag", String.valueOf(tag_token.beginLine), tagInstanceIdentifier.substring(0, tagInstanceIdentifier.indexOf("__"))));
        
        }

      }

    }
    else { // it's jsp:xx
      if (!tag_token.image.startsWith("</")) {

        validateJSPTag(tag_token, atts);

        target.append(tag_token.image);

        target.append(" start-line=\"");
        target.append(tag_token.beginLine);
        target.append("\" num-lines=\"1\"");

        if (atts != null) {
          target.append(" " + handleExpressions(atts) + curtoken.image);
        }
        else {
          target.append(curtoken.image);
        }
      }
      else {
        // a closing jsp: tag is written out as is
        if (prefix.equals("jsp")) {
          // The outer prefix test already limits this branch to jsp, so this condition always
          // holds.
          target.append(tag_token.image);
          target.append(curtoken.image);
        }
      }
    }

    return target.toString();
  }

  /**
   * Consumes one template token (kind 7) and keeps appending while the one-token lookahead sees
   * another. The text is escaped by prepareTemplate and wrapped in CDATA.
   */
  final public String pass(TranslationContext tc) throws ParseException{
  StringBuffer text = new StringBuffer();
  Token curtoken;
    do {
      curtoken = jj_consume_token(7);
text = text.append(curtoken.image);
    } while (jj_2_1(2));

	final int modulo = 65535;
	int size = text.length();

    // text longer than 65535 chars is split into chunks separated by empty scriptlets
    if (size > modulo) {
      StringBuffer sb = new StringBuffer(size);

      // The text is split before escaping, so a chunk can grow past 65535 characters once escaped.
      // With 140000 characters, two full chunks cover 131070 and the last 8930 follow; with
      // exactly 131070, the final CDATA is empty.
      for (int i = 0; i < size / modulo; i ++) {
        sb.append("<![CDATA[");
        sb.append(prepareTemplate(text.toString().substring(i * modulo, (i + 1) * modulo)));
        sb.append("]]><jsp:scriptlet/>");
      }
      sb.append("<![CDATA[");
      sb.append(prepareTemplate(text.toString().substring(size - (size % modulo))));
      sb.append("]]>");

      return sb.toString();
    }
    else {
        return "<![CDATA["
                   + prepareTemplate(text.toString())
                   + "]]>";
    }
  }

  /**
   * Consumes the comment start (kind 9), any number of body tokens (kind 16) and the closing token
   * (kind 17); nothing is emitted.
   */
  final public void comment() throws ParseException{
    jj_consume_token(9);
    while (true) {
      switch (jj_ntk==-1?jj_ntk():jj_ntk) {
      case 16:
        break;
      default:
        jj_la1[4] = jj_gen;
        jj_consume_token(17);
        return;
      }
      jj_consume_token(16);
    }
  }

  /** Generated Token Manager. */
  public JSPParserTokenManager token_source;
  /**
   * Character source for the token manager; the constructor that takes a token manager leaves it
   * unset.
   */
  ASCII_CharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Cached kind of the token after the current one, where -1 means not yet read; each consume
   * resets it.
   */
  private int jj_ntk;
  /**
   * Lookahead cursors: jj_scanpos is the token being tested and jj_lastpos the furthest token
   * reached in this attempt.
   */
  private Token jj_scanpos, jj_lastpos;
  /**
   * Tokens of lookahead left; jj_scan_token decrements it each time the scan moves past
   * jj_lastpos.
   */
  private int jj_la;
  private boolean jj_semLA;
  /**
   * Incremented on every consumed token; choice points and saved lookahead attempts are stamped
   * with it.
   */
  private int jj_gen;
  /**
   * One slot per choice point: 0 and 1 in parse, 2 in attributes, 3 in action and 4 in comment. A
   * slot equal to jj_gen at error time means that point was reached at the failing token.
   */
  final private int[] jj_la1 = new int[5];
  /**
   * Bit masks of the kinds each choice point accepts. 0x7e80 sets bits 7 and 9 to 14, the kinds
   * parse dispatches on; 0x20000000 is kind 29, an attribute name; 0x10000 is kind 16, a comment
   * body.
   */
  static private int[] jj_la1_0;
  /**
   * The same masks for kinds 32 and up, all zero here.
   */
  static private int[] jj_la1_1;
  static {
      jj_la1_0();
      jj_la1_1();
   }
   private static void jj_la1_0() {
      jj_la1_0 = new int[] {0x7e80,0x7e80,0x20000000,0x20000000,0x10000,};
   }
   private static void jj_la1_1() {
      jj_la1_1 = new int[] {0x0,0x0,0x0,0x0,0x0,};
   }
  /**
   * Memo chain for the single lookahead routine jj_2_1, used by rescans to replay attempts.
   */
  final private JJCalls[] jj_2_rtns = new JJCalls[1];
  /**
   * True only inside jj_rescan_token, when jj_scan_token records the kinds it tests.
   */
  private boolean jj_rescan = false;
  /**
   * Counts consumed tokens; past 100 the memo chain drops its saved start tokens from older
   * generations.
   */
  private int jj_gc = 0;

  /** Constructor with InputStream. */
  public JSPParser(InputStream stream) {
     jj_input_stream = new ASCII_CharStream(stream, 1, 1);
     token_source = new JSPParserTokenManager(jj_input_stream);
     token = new Token();
     jj_ntk = -1;
     jj_gen = 0;
     // -1 never equals a generation, so no choice point shows up in error reports before it has
     // been reached.
     for (int i = 0; i < 5; i++) jj_la1[i] = -1;
     for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
     // Resets the same state as the constructors, so one parser can read a new stream.
     jj_input_stream.ReInit(stream, 1, 1);
     token_source.ReInit(jj_input_stream);
     token = new Token();
     jj_ntk = -1;
     jj_gen = 0;
     for (int i = 0; i < 5; i++) jj_la1[i] = -1;
     for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /** Constructor. */
  public JSPParser(Reader stream) {
     jj_input_stream = new ASCII_CharStream(stream, 1, 1);
     token_source = new JSPParserTokenManager(jj_input_stream);
     token = new Token();
     jj_ntk = -1;
     jj_gen = 0;
     for (int i = 0; i < 5; i++) jj_la1[i] = -1;
     for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 5; i++) jj_la1[i] = -1;
    for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /** Constructor with generated Token Manager. */
  public JSPParser(JSPParserTokenManager tm) {
     token_source = tm;
     token = new Token();
     jj_ntk = -1;
     jj_gen = 0;
     for (int i = 0; i < 5; i++) jj_la1[i] = -1;
     for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(JSPParserTokenManager tm) {
     token_source = tm;
     token = new Token();
     jj_ntk = -1;
     jj_gen = 0;
     for (int i = 0; i < 5; i++) jj_la1[i] = -1;
     for (int i = 0; i < jj_2_rtns.length; i++) jj_2_rtns[i] = new JJCalls();
  }

  /**
   * Moves to the next token, reusing one already read by lookahead. A matching kind bumps the
   * generation and returns the token. On a mismatch the current token is restored and a
   * ParseException is thrown with this kind marked as expected.
   */
  final private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      // On the 101st consume since the last sweep, memo entries older than the current generation
      // lose their start token.
      if (++jj_gc > 100) {
        jj_gc = 0;
        for (int i = 0; i < jj_2_rtns.length; i++) {
          JJCalls c = jj_2_rtns[i];
          while (c != null) {
            if (c.gen < jj_gen) c.first = null;
            c = c.next;
          }
        }
      }
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Advances the lookahead cursor one token, reading from the token manager only past anything
   * already read. It returns true on a mismatch, which callers treat as failure.
   */
  final private boolean jj_scan_token(int kind) {
    if (jj_scanpos == jj_lastpos) {
      jj_la--;
      if (jj_scanpos.next == null) {
        jj_lastpos = jj_scanpos = jj_scanpos.next = token_source.getNextToken();
      } else {
        jj_lastpos = jj_scanpos = jj_scanpos.next;
      }
    } else {
      jj_scanpos = jj_scanpos.next;
    }
    // During a rescan, records the tested kind at its distance from the current token so the error
    // report can list expected sequences.
    if (jj_rescan) {
      int i = 0; Token tok = token;
      while (tok != null && tok != jj_scanpos) { i++; tok = tok.next; }
      if (tok != null) jj_add_error_token(kind, i);
    }
    if (jj_scanpos.kind != kind) return true;
    return false;
  }


/** Get the next Token. */
  final public Token getNextToken() {
    // Advances one token whatever its kind; readTagDependentBodyContents relies on this to read
    // raw body tokens.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

/** Get the specific Token. */
  final public Token getToken(int index) {
    // Index 0 returns the current token; each further step reads ahead and caches as needed.
    Token t = lookingAhead ? jj_scanpos : token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token's kind, reading it at most once and caching it in token.next and
   * jj_ntk.
   */
  final private int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;
  /**
   * Holds one expected sequence being built; positions of 100 or more are ignored.
   */
  private int[] jj_lasttokens = new int[100];
  private int jj_endpos;

  /**
   * Extends the sequence when pos is the next position. Otherwise the sequence built so far is
   * stored unless an equal one exists, and building restarts at pos.
   */
  private void jj_add_error_token(int kind, int pos) {
    if (pos >= 100) return;
    if (pos == jj_endpos + 1) {
      jj_lasttokens[jj_endpos++] = kind;
    } else if (jj_endpos != 0) {
      jj_expentry = new int[jj_endpos];
      for (int i = 0; i < jj_endpos; i++) {
        jj_expentry[i] = jj_lasttokens[i];
      }
      boolean exists = false;
      for (Enumeration e = jj_expentries.elements(); e.hasMoreElements();) {
        int[] oldentry = (int[])(e.nextElement());
        if (oldentry.length == jj_expentry.length) {
          exists = true;
          for (int i = 0; i < jj_expentry.length; i++) {
            if (oldentry[i] != jj_expentry[i]) {
              exists = false;
              break;
            }
          }
          if (exists) break;
        }
      }
      if (!exists) jj_expentries.addElement(jj_expentry);
      if (pos != 0) jj_lasttokens[(jj_endpos = pos) - 1] = kind;
    }
  }

  /** Generate ParseException. */
  final public ParseException generateParseException() {
    jj_expentries.removeAllElements();
    // One flag per token kind, covering kinds 0 through 33.
    boolean[] la1tokens = new boolean[34];
    for (int i = 0; i < 34; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 5; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 34; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    jj_endpos = 0;
    jj_rescan_token();
    // Kind 0 at position 0 only flushes a pending sequence into jj_expentries.
    jj_add_error_token(0, 0);
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

  /**
   * Replays each saved lookahead attempt whose generation is still ahead of jj_gen, with jj_rescan
   * set so jj_scan_token records the kinds tried.
   */
  final private void jj_rescan_token() {
    jj_rescan = true;
    for (int i = 0; i < 1; i++) {
    JJCalls p = jj_2_rtns[i];
    do {
      if (p.gen > jj_gen) {
      jj_la = p.arg; jj_lastpos = jj_scanpos = p.first;
      switch (i) {
        case 0: jj_3_1(); break;
      }
      }
      p = p.next;
    } while (p != null);
    }
    jj_rescan = false;
  }

  /**
   * Saves the attempt in the first chain entry whose generation has passed, or appends one. gen is
   * jj_gen plus the tokens the attempt scanned, xla - jj_la.
   */
  final private void jj_save(int index, int xla) {
    JJCalls p = jj_2_rtns[index];
    while (p.gen > jj_gen) {
      if (p.next == null) { p = p.next = new JJCalls(); break; }
      p = p.next;
    }
    p.gen = jj_gen + xla - jj_la; p.first = token; p.arg = xla;
  }

  /**
   * Memo entry: the generation up to which an attempt stays relevant, its start token, its
   * lookahead depth and the next entry.
   */
  static final class JJCalls {
    int gen;
    Token first;
    int arg;
    JJCalls next;
  }

static Class bodyTagClass;

/**
 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so action() need not declare
 * it.
 */
static Class classForName(String className) {
    try {
        return Class.forName(className);
    }
    catch (ClassNotFoundException cfne) {
        throw new NoClassDefFoundError(cfne.getMessage());
    }
}

  /**
   * Scans xla tokens ahead from the current token and returns true when jj_3_1 reports a match,
   * meaning another template token (kind 7) follows. pass() uses it to merge adjacent template
   * tokens.
   */
  final private boolean jj_2_1(int xla) {
    jj_la = xla; jj_lastpos = jj_scanpos = token;
    boolean retval = !jj_3_1();
    jj_save(0, xla);
    return retval;
  }

  /**
   * Tests one token for kind 7, returning true on a mismatch; both later statements return false,
   * so any match counts as success.
   */
  final private boolean jj_3_1()
{
    if (jj_scan_token(7)) return true;
    if (jj_la == 0 && jj_scanpos == jj_lastpos) return false;
    return false;
  }

}
