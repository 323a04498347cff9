package cydarex.jrun.jsp;

/**
 * Token literal values and constants.
 */
public interface JSPParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int GT = 1;
  /** RegularExpression Id. */
  int SLASH = 2;
  /** RegularExpression Id. */
  int WS = 3;
  /** RegularExpression Id. */
  int TAG_NAME = 4;
  /** RegularExpression Id. */
  int LT = 5;
  /** RegularExpression Id. */
  int DIRECTIVE_LIST = 6;
  /** RegularExpression Id. */
  int PASS = 7;
  /** RegularExpression Id. */
  int TAGO = 8;
  /** RegularExpression Id. */
  int COMMENT_START = 9;
  /** RegularExpression Id. */
  int DIRECTIVE = 10;
  /** RegularExpression Id. */
  int SCRIPTLET = 11;
  /** RegularExpression Id. */
  int DECLARATION = 12;
  /** RegularExpression Id. */
  int EXPRESSION = 13;
  /** RegularExpression Id. */
  int TAG = 14;
  /** RegularExpression Id. */
  int MISC = 15;
  /** RegularExpression Id. */
  int IGNORED = 16;
  /** RegularExpression Id. */
  int COMMENT_END = 17;
  /** RegularExpression Id. */
  int DIRECTIVE_TYPE = 18;
  /** RegularExpression Id. */
  int BODY = 19;
  /** RegularExpression Id. */
  int END_TAG = 20;
  /** RegularExpression Id. */
  int TAGC = 23;
  /** RegularExpression Id. */
  int JSP_TAGC = 24;
  /** RegularExpression Id. */
  int A_EQ = 25;
  /** RegularExpression Id. */
  int ALPHA = 26;
  /** RegularExpression Id. */
  int NUM = 27;
  /** RegularExpression Id. */
  int ALPHANUM = 28;
  /** RegularExpression Id. */
  int A_NAME = 29;
  /** RegularExpression Id. */
  int CDATA = 30;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_TAG = 1;
  /** Lexical state. */
  int IN_COMMENT = 2;
  /** Lexical state. */
  int IN_DIRECTIVE = 3;
  /** Lexical state. */
  int IN_JSP_TAG = 4;
  /** Lexical state. */
  int ATTLIST = 5;
  /** Lexical state. */
  int ATTRVAL = 6;
  /** Lexical state. */
  int ATTCOMM = 7;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\">\"",
    "\"/\"",
    "<WS>",
    "<TAG_NAME>",
    "\"<\"",
    "<DIRECTIVE_LIST>",
    "<PASS>",
    "<TAGO>",
    "\"%--\"",
    "<DIRECTIVE>",
    "<SCRIPTLET>",
    "<DECLARATION>",
    "<EXPRESSION>",
    "<TAG>",
    "<MISC>",
    "<IGNORED>",
    "\"--%>\"",
    "<DIRECTIVE_TYPE>",
    "<BODY>",
    "<END_TAG>",
    "<token of kind 21>",
    "<token of kind 22>",
    "<TAGC>",
    "\"%>\"",
    "<A_EQ>",
    "<ALPHA>",
    "<NUM>",
    "<ALPHANUM>",
    "<A_NAME>",
    "<CDATA>",
    "<token of kind 31>",
    "<token of kind 32>",
    "\"--\"",
  };
  
}
