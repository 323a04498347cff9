<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the XML form of a page with language="javascript" into a Java
  servlet that runs the page as a script. The script and the
  declarations are handed to XTHelper, which keeps them in the request
  that caused the translation; the servlet takes them from there and
  has its script engine compile them on its first request, and loads
  the compiled script otherwise.

  Template text, expressions, scriptlets, declarations, the page and
  include directives, jsp:include and jsp:forward are supported.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:jsp="http://java.sun.com/products/jsp/dtd/jsp_1_1.dtd"
    xmlns:xth="http://xml.apache.org/xalan/java/cydarex.jrun.jsp.XTHelper"
    exclude-result-prefixes="jsp xth">

<xsl:import href="jsp-java.xsl"/>

<xsl:output method="text" encoding="UTF-8"/>

<xsl:variable name="language" select="string((//jsp:directive.page/@language)[last()])"/>

<xsl:template name="declarations">
  <xsl:text>    private cydarex.jrun.scripting.ScriptEngine __engine;&#10;</xsl:text>
</xsl:template>

<xsl:template name="service-body">
  <!-- each piece of code is put on the line it has in the page where the
       lines before allow it, so that the line of a script error is the
       page's line; RhinoRunner puts the declarations first and then two
       lines before the script -->
  <xsl:variable name="declarations">
    <xsl:call-template name="script-lines">
      <xsl:with-param name="nodes" select="//jsp:declaration"/>
      <xsl:with-param name="mode" select="'declaration'"/>
      <xsl:with-param name="line" select="1"/>
    </xsl:call-template>
  </xsl:variable>
  <xsl:variable name="script">
    <xsl:call-template name="script-lines">
      <xsl:with-param name="nodes" select="jsp:root/node()"/>
      <xsl:with-param name="mode" select="'script'"/>
      <xsl:with-param name="line" select="string-length($declarations) - string-length(translate($declarations, '&#10;', '')) + 3"/>
    </xsl:call-template>
  </xsl:variable>
  <xsl:value-of select="xth:checkScriptingLanguage($language)"/>
  <xsl:value-of select="xth:storeScriptInRequest(string($script))"/>
  <xsl:value-of select="xth:storeDeclarationsInRequest(string($declarations))"/>
  <xsl:text>            synchronized (this) {
                if (__engine == null) {
                    cydarex.jrun.scripting.ScriptEngine engine =
                        cydarex.jrun.scripting.ScriptEngineFactory.getScriptEngine(</xsl:text>
  <xsl:call-template name="literal"><xsl:with-param name="v" select="$language"/></xsl:call-template>
  <xsl:text>);
                    String script = (String) request.getAttribute(cydarex.jrun.jsp.JRunJspPage.SCRIPT_KEY);
                    String declarations = (String) request.getAttribute(cydarex.jrun.jsp.JRunJspPage.DECLARATION_KEY);
                    // the code is meant for this page only, not for pages it includes
                    request.removeAttribute(cydarex.jrun.jsp.JRunJspPage.SCRIPT_KEY);
                    request.removeAttribute(cydarex.jrun.jsp.JRunJspPage.DECLARATION_KEY);
                    if (script != null)
                        engine.init(pageContext, script, declarations);
                    else
                        engine.init(pageContext);
                    __engine = engine;
                }
            }
            __engine.evaluate(pageContext);
</xsl:text>
</xsl:template>

<!-- ================================================================ -->
<!-- the script                                                         -->

<!-- writes the code of the nodes, each from its start-line where that is
     not before the line the code so far has reached -->
<xsl:template name="script-lines">
  <xsl:param name="nodes"/>
  <xsl:param name="mode"/>
  <xsl:param name="line"/>
  <xsl:param name="i" select="1"/>
  <xsl:if test="$i &lt;= count($nodes)">
    <xsl:variable name="node" select="$nodes[$i]"/>
    <xsl:variable name="code">
      <xsl:if test="$node/@start-line &gt; $line">
        <xsl:call-template name="newlines"><xsl:with-param name="n" select="$node/@start-line - $line"/></xsl:call-template>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="$mode = 'declaration'"><xsl:apply-templates select="$node" mode="script-declaration"/></xsl:when>
        <xsl:otherwise><xsl:apply-templates select="$node" mode="script"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:value-of select="$code"/>
    <xsl:call-template name="script-lines">
      <xsl:with-param name="nodes" select="$nodes"/>
      <xsl:with-param name="mode" select="$mode"/>
      <xsl:with-param name="line" select="$line + string-length($code) - string-length(translate($code, '&#10;', ''))"/>
      <xsl:with-param name="i" select="$i + 1"/>
    </xsl:call-template>
  </xsl:if>
</xsl:template>

<xsl:template name="newlines">
  <xsl:param name="n"/>
  <xsl:if test="$n &gt; 0">
    <xsl:text>&#10;</xsl:text>
    <xsl:call-template name="newlines"><xsl:with-param name="n" select="$n - 1"/></xsl:call-template>
  </xsl:if>
</xsl:template>

<!-- only code ends its line, as it may end in a comment -->
<xsl:template match="text()" mode="script">
  <xsl:text>out.print("</xsl:text>
  <xsl:call-template name="code"/>
  <xsl:text>"); </xsl:text>
</xsl:template>

<xsl:template match="jsp:expression" mode="script">
  <xsl:text>out.print(String(</xsl:text>
  <xsl:call-template name="code"/>
  <xsl:text>)); </xsl:text>
</xsl:template>

<xsl:template match="jsp:scriptlet" mode="script">
  <xsl:call-template name="code"/>
  <xsl:text>&#10;</xsl:text>
</xsl:template>

<xsl:template match="jsp:declaration" mode="script-declaration">
  <xsl:call-template name="code"/>
  <xsl:text>&#10;</xsl:text>
</xsl:template>

<xsl:template match="jsp:declaration|jsp:directive.page|jsp:dependency|jsp:page" mode="script"/>

<xsl:template match="jsp:include" mode="script">
  <xsl:if test="@flush = 'true'">
    <xsl:text>out.flush(); </xsl:text>
  </xsl:if>
  <xsl:text>pageContext.include(</xsl:text>
  <xsl:call-template name="script-url"/>
  <xsl:text>); </xsl:text>
</xsl:template>

<xsl:template match="jsp:forward" mode="script">
  <xsl:text>out.clear(); pageContext.forward(</xsl:text>
  <xsl:call-template name="script-url"/>
  <xsl:text>); return; </xsl:text>
</xsl:template>

<!-- the page attribute with the jsp:param children added to its query -->
<xsl:template name="script-url">
  <xsl:text>String(</xsl:text>
  <xsl:call-template name="value"><xsl:with-param name="v" select="@page"/></xsl:call-template>
  <xsl:text>)</xsl:text>
  <xsl:for-each select="jsp:param">
    <xsl:choose>
      <xsl:when test="position() = 1 and contains(../@page, '?')"> + "&amp;"</xsl:when>
      <xsl:when test="position() = 1"> + "?"</xsl:when>
      <xsl:otherwise> + "&amp;"</xsl:otherwise>
    </xsl:choose>
    <xsl:text> + </xsl:text>
    <xsl:call-template name="literal"><xsl:with-param name="v" select="concat(@name, '=')"/></xsl:call-template>
    <xsl:text> + java.net.URLEncoder.encode(String(</xsl:text>
    <xsl:call-template name="value"><xsl:with-param name="v" select="@value"/></xsl:call-template>
    <xsl:text>), "ISO-8859-1")</xsl:text>
  </xsl:for-each>
</xsl:template>

<xsl:template match="*" mode="script">
  <xsl:message terminate="yes">
    <xsl:value-of select="concat('Line ', @start-line, ': ', name(), ' is not supported in a page in ', $language, '.')"/>
  </xsl:message>
</xsl:template>

</xsl:stylesheet>
