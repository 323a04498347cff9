package cydarex.jrun.jsp;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.servlet.JRunURLConnection;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.SAXReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JRunTagLibraryInfo extends TagLibraryInfo {

    /** The DocumentBuilder for parsing the TLD file */
    private static DocumentBuilder docBuilder;

    /** Servlet context of the TranslationContext that created this instance */
    private ServletContext context;

    /** Location of source TLD */
    private String location;

    private Logger logger;

    /**
     * Default Constructor.
     * @param prefix A string containing the tag prefix.
     * @param uri The uri of the taglibrary.
     * @param context The <tt>TranslationContext</tt> completing the translation.
     * @param location The location of the TLD file.
     */
    JRunTagLibraryInfo(String prefix, String uri, TranslationContext context,
     String location) throws IOException, ParseException {
        super(prefix, uri);
        this.context = context.getServletContext();
        this.location = location;
        this.logger = LogManager.getLogger("jsp");
        try {
            InputStream tldStream = this.context.getResourceAsStream(location);
            // docBuilder is one static instance shared by all constructions, so setting its
            // resolver and parsing are done while holding the class lock.
            Document tldDoc;
            synchronized (JRunTagLibraryInfo.class) {
                docBuilder.setEntityResolver(new SAXReader(getDtdMappings()));
                tldDoc = docBuilder.parse(tldStream);
            }
            // The stream is not closed when parsing throws.
            tldStream.close();
            initialize(tldDoc);
        } catch (Exception e) {
            throw new ParseException(
             RB.getString(this, "JRunTagLibraryInfo.ErrorParsingTLD",
             location, e.getMessage()));
        }
    }

    /**
     * Returns a Properties object containing a collection of the DTD mappings
     * found in the webapp.dtd-mapping.* init parameters.
     */
    protected Properties getDtdMappings() {
        Properties dtdMappings = new Properties();

        // Check for context and service context
        if ((context == null) || (!(context instanceof ServletService))) {
            return dtdMappings;
        }
            
        ServletContext servletContext =
         ((ServletService) context).getServletContext();
   
        // Check for valid servlet context
        if (servletContext == null) {
            return dtdMappings;
        }
   
        // Get DTD mappings
        String prefix = "webapp.dtd-mapping.";
        Enumeration initParams = servletContext.getInitParameterNames();
        while (initParams.hasMoreElements()) {
            String paramName = (String) initParams.nextElement();
            // The prefix is stripped from each key, so "webapp.dtd-mapping.X" maps key X to the
            // value of that parameter.
            if (paramName.startsWith(prefix)) {
                String key = paramName.substring(prefix.length());
                // The value is read from context, not servletContext, although the names were
                // listed from servletContext.
                dtdMappings.put(key, context.getInitParameter(paramName));
            }
        }

        // Return DTD Mappings        
        return dtdMappings;
    }

    /**
     * Determines the location of the TLD file to be used for the taglibrary
     * identified by the specified <code>prefix</code> and 
     * <code>uri</code>. 
     * @param prefix The prefix for the tag library.
     * @param uri The URI that identifies the tag library.
     * @param ctxt The <tt>TranslationContext</tt> completing the translation.
     * @return The location of the TLD file, or null if it cannot be found.
     */
    public static String resolveTLDLocation(String prefix, 
     String uri, 
     TranslationContext ctxt) {
        ServletContext sc = ctxt.getServletContext();
        String tldURI = null;
        
        // The taglib-uri init parameter for web.xml performs any mapping first
        tldURI = sc.getInitParameter("web-app.taglib-uri." + uri);
        
        // If init parameter wasn't set, the URL is the taglib location
        if (tldURI == null) {
            // Absolute paths are used as given; relative ones are resolved against the page by
            // expandURI.
            if(uri.startsWith("/"))
                tldURI = uri;
            else
                tldURI = ctxt.expandURI(uri);
        }
        
        // tldURI should be set at this point
        try { 
            URL url = sc.getResource(tldURI);
            if (url == null)
                return null;

            // Assumes the container's URLs open a JRunURLConnection; any other connection fails
            // the cast.
            JRunURLConnection conn = (JRunURLConnection) url.openConnection();
            conn.connect();
            Object res = conn.getTargetResource();
            // A resource container holds its TLD under META-INF
            if (res instanceof ResourceContainer) {
                // For example, "/lib/tags.jar" becomes "/lib/tags.jar/META-INF/taglib.tld"; a
                // container without that entry resolves to null.
                String containedTld = tldURI + "/META-INF/taglib.tld";
                if (sc.getResource(containedTld) != null)
                    tldURI = containedTld;
                else
                    tldURI = null;
            }

        } catch (MalformedURLException e2) {
            tldURI = null;
        } catch (IOException e3) {
            tldURI = null;
        }

        if (tldURI != null && LogManager.getLogger().isDebugEnabled())
            LogManager.getLogger().logDebug(
             RB.getString(JRunTagLibraryInfo.class, "JRunTagLibraryInfo.ResolvedTLD", uri, tldURI));
        return tldURI;
    }

    /**
     * @return string with location to full TLD file.
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Reads the TagLibraryInfo from the tags/tag declarations located in the
     * specified TLD file.
     * @param tldDoc An <tt>org.w3c.doc.Document</tt> containing the parsed 
     * TLD file.
     */
    private void initialize(Document tldDoc) throws ParseException {
        Element root = tldDoc.getDocumentElement();
        this.info = getChildElementData(root, "info");
        this.jspversion = getChildElementData(root, "jspversion");
        this.shortname = getChildElementData(root, "shortname");
        this.tlibversion = getChildElementData(root, "tlibversion");

        String uri1 = getChildElementData(root, "uri");
        if(uri1!=null) {
            // A uri element in the TLD replaces the uri given by the caller.
            this.uri = uri1;
        }

        // getElementsByTagName searches all descendants, so nested elements named "tag" are
        // collected as well.
        NodeList tagList = root.getElementsByTagName("tag");
        this.tags = new TagInfo[tagList.getLength()];
        for(int i=0; i<tags.length; i++) {
            tags[i] = buildTagInfo((Element) tagList.item(i));
        }
    }

    /**
     * Constructs a TagInfo object with the description contained in
     * the specified XML doc node.
     */
    private TagInfo buildTagInfo(Element tagElem) throws ParseException {
        String name = getChildElementData(tagElem, "name");
        String tagClass = getChildElementData(tagElem, "tagclass");
        String bodyContent = getChildElementData(tagElem, "bodycontent");
        String info = getChildElementData(tagElem, "info");

        // If the "teiclass" element is specified, create an
        // instance of that class.  Otherwise no TagExtraInfo is used.
        String teiClassName = getChildElementData(tagElem, "teiclass");
        TagExtraInfo teiClass = null;
        ServletLoader classloader = null;
        if(teiClassName!=null) {
            try {
                // The servlet context is assumed to be a ServletLoader; any other context gives
                // ClassCastException, which is not caught here.
                classloader = (ServletLoader)context;
                Class cls = classloader.loadClass(teiClassName);
                teiClass = (TagExtraInfo)cls.newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new ParseException(
                 RB.getString(this, "JRunTagLibraryInfo.TEIClassNotFound",
                 teiClassName, name));
            } catch (InstantiationException ie) {
                throw new ParseException(
                 RB.getString(this, "JRunTagLibraryInfo.TEIInitException",
                 teiClassName, name, ie.getMessage()));
            } catch (IllegalAccessException iae) {
                throw new ParseException(
                 RB.getString(this, "JRunTagLibraryInfo.TEIInitException",
                 teiClassName, name, iae.getMessage()));
            }
        }

        // Process any attribute definitions
        NodeList attrList = tagElem.getElementsByTagName("attribute");
        TagAttributeInfo[] attrs = new TagAttributeInfo[attrList.getLength()];
        for(int i=0; i<attrs.length; i++) {
            attrs[i] = buildAttributeInfo((Element) attrList.item(i));
        }

        // Convert the bodyContent to the matching TagInfo constant
        String typeSafeBody = TagInfo.BODY_CONTENT_JSP;
        // Any value other than tagdependent or empty, including a missing one, gives JSP body
        // content.
        if ("tagdependent".equalsIgnoreCase(bodyContent))
            typeSafeBody = TagInfo.BODY_CONTENT_TAG_DEPENDENT;
        else if ("empty".equalsIgnoreCase(bodyContent))
            typeSafeBody = TagInfo.BODY_CONTENT_EMPTY;

        return new TagInfo(name, tagClass, typeSafeBody, info, this,
         teiClass, attrs);
    }

    /**
     * Constructs a TagAttributeInfo object with the description contained
     * in the specified XML doc node.
     */
    private TagAttributeInfo buildAttributeInfo(Element attrElem) {
        String name = getChildElementData(attrElem, "name");
        String type = getChildElementData(attrElem, "type");
        String attrVal = getChildElementData(attrElem, "required");
        String rtconst = getChildElementData(attrElem, "rtexprvalue");

        boolean required = false;
        boolean rtexp = false;
        // Only the exact lowercase strings "true" and "yes" count; anything else, or a missing
        // element, means false.
        if("true".equals(attrVal) || "yes".equals(attrVal))
            required = true;
        if("true".equals(rtconst) || "yes".equals(rtconst))
            rtexp = true;

        return new TagAttributeInfo(name, required, type, rtexp);
    }

    /**
     * Returns the text of the first descendant element whose tag name
     * matches childTagName, or null if there is none.
     */
    private String getChildElementData(Element parent, String childTagName) {
        NodeList nodes = parent.getElementsByTagName(childTagName);
        if (nodes.getLength() == 0)
            return null;
        else
            return nodes.item(0).getFirstChild() == null ? ""
             : nodes.item(0).getFirstChild().getNodeValue();
    }

    /**
     * Prints out this TagLibraryInfo as plain text.
     */
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("");
        pw.println("-------------------------");
        pw.println("");
        pw.print("Info: ");
        pw.println(this.info);
        pw.print("Version: ");
        pw.println(this.tlibversion);
        pw.print("Prefix: ");
        pw.println(this.prefix);
        pw.print("URI: ");
        pw.println(this.uri);
        pw.print("JSP Version: ");
        pw.println(this.jspversion);
        pw.print("----------  ");
        pw.print("Tags: ");
        pw.print(this.tags.length);
        pw.println("  ----------");
        for(int i=0; i<this.tags.length; i++) {
            tagToString(this.tags[i], pw);
        }

        return sw.toString();
    }

    /**
     * Pretty-print the contents of the specified TagInfo to the given writer.
     */
    public void tagToString(TagInfo tag, PrintWriter pw) {
        pw.println("\t -------------------------");
        pw.print("\t Name: ");
        pw.println(tag.getTagName());
        pw.print("\t Info: ");
        pw.println(tag.getInfoString());
        pw.print("\t Class: ");
        pw.println(tag.getTagClassName());
        pw.print("\t BodyContent: ");
        pw.println(tag.getBodyContent());
        if(tag.getTagExtraInfo()!=null) {
            pw.println("\t TagExtraInfo: " +
             tag.getTagExtraInfo().getClass().getName());
        }
        if(tag.getAttributes()!=null){
            tagAttributesToString(tag.getTagName(), tag.getAttributes(), pw);
        }
    }

    /**
     * Pretty-print the contents of the specified TagAttributeInfo array to
     * the given writer.
     */
    public void tagAttributesToString(String tagName, TagAttributeInfo[] attribs,
     PrintWriter pw) {
        pw.print("\t\t-----------  ");
        pw.print(tagName + " Attributes: " + attribs.length);
        pw.println("  -----------");
        for(int i=0; i<attribs.length; i++) {
            pw.println("\t\t  Name: " + attribs[i].getName());
            pw.println("\t\t  Type: " + attribs[i].getTypeName());
            pw.println("\t\t  Required?: " + attribs[i].isRequired());
            pw.println("\t\t  Run Time Expression?: " +
               attribs[i].canBeRequestTime());
        }
    }

    static {
        try {
            // If no builder can be made, docBuilder stays null and every later construction fails
            // with a ParseException.
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch(Exception e) {
            System.err.println("Error: " + e);
        }
    }
}
