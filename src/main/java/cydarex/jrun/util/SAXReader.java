/*
 * Builds an in-memory tree of DocumentElement objects from SAX callbacks, using the elements
 * vector and the level counter as a shared stack, and records parser warnings and errors for the
 * caller. startElement pushes a node and links it to its parent, characters accumulates text on
 * the open node, and endElement trims that text and pops the level. resolveEntity can redirect DTD
 * lookups to files on disk through the initialization properties.
 */
package cydarex.jrun.util;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXReader extends HandlerBase
{
    /**
     * Index level-1 holds the open element and level-2 its parent; after parsing, index 0 holds
     * the root.
     */
    Vector elements = new Vector();
    int level = 0;
    Vector warnings = new Vector();
    Vector errors = new Vector();
    /**
     * Maps a DTD file name to a disk path; null disables the mapping in resolveEntity.
     */
    Properties initProps = null;

    public SAXReader()
	{
	    super();
	}

    // used to supply initialization properties for the parser, such as
    // DTD file mappings
    public SAXReader(Properties initProperties)
    {
        initProps = initProperties;
    }

    public void startElement (String name, AttributeList atts)
	{
	    ++level;

        DocumentElement docEl = new DocumentElement (name, null);
        // Inserting rather than replacing keeps ancestors at lower indices: after root/a ends and
        // root/b starts, b sits at 1 and a shifts to 2.
        elements.insertElementAt (docEl, level - 1);
        if (level > 1)
            ((DocumentElement)elements.elementAt(level - 2)).addElement (docEl);

        // load up all the attributes of this element
        int count = atts.getLength();
        // Attributes are stored as child elements of this element, carrying name, value and type.
        for (int x = 0; x < count; x++)
            docEl.addElement (new DocumentElement (atts.getName(x), atts.getValue(x), atts.getType(x)));

	}

    /**
     * SAX may split one text run into several calls, so chunks are appended rather than replaced.
     */
    public void characters(char[] ch, int start, int length)
	{
	    String value = new String (ch, start, length);
        if (value.length() > 0)
        {
            DocumentElement docEl = (DocumentElement)elements.elementAt(level - 1);
            String existing = docEl.getValue();

            if (existing == null)
                docEl.setValue (value);
            else
                docEl.setValue (existing + value);
        }
	}

    /**
     * Trimming waits until the end tag, when every chunk has arrived.
     */
    public void endElement(String name)
	{
        DocumentElement docEl = (DocumentElement)elements.elementAt(level - 1);
        String value = docEl.getValue();
        if (value != null)
            docEl.setValue (value.trim());
        --level;
	}


    public void warning(SAXParseException exception)
	{
        warnings.addElement (exception);

        Logger log = LogManager.getLogger();
        if (log == null)
            exception.printStackTrace();
        else
        {
            if (log.isWarningEnabled())
                log.logWarning (exception.getMessage(), exception);
        }
	}

    /**
     * Non-fatal errors are collected so parsing continues and the caller can inspect getErrors
     * afterwards.
     */
    public void error(SAXParseException exception)
	{
        errors.addElement (exception);

        Logger log = LogManager.getLogger();
        if (log == null)
            exception.printStackTrace(System.err);
        else
        {
            if (log.isErrorEnabled())
                log.logError (exception.getMessage(), exception);
        }
	}

    /**
     * Fatal errors are logged but not added to the errors vector; rethrowing aborts the parse.
     */
    public void fatalError(SAXParseException exception)
	throws SAXException
	{
        Logger log = LogManager.getLogger();
        if (log == null)
            exception.printStackTrace(System.err);
        else
        {
            if (log.isErrorEnabled())
                log.logError (exception.getMessage(), exception);
        }

        throw exception;
    }



    public InputSource resolveEntity(String publicId, String systemId)
    throws org.xml.sax.SAXException
	{
        InputSource is = null;

        // Determine if the systemId is an actual URL, and if so, if there is
        // an initialization property which maps DTD's to actual disk files.
        if ((initProps != null) && (systemId != null))
        {
            URL url = null;
            try
            {
                url = new URL (systemId);
            }
            catch (MalformedURLException mfe)
            {
                // not an URL
            }

            // Found a URL, now determine if an initialization property exists
            // (which maps this DTD URL to an actual file)
            if (url != null)
            {
                // Only the last path segment is the key: a systemId whose path ends in
                // /dtds/app.dtd looks up app.dtd.
                String path = url.getFile();
                String dtdFile = new File (path).getName();

                String dtdOnDisk = (String)initProps.get (dtdFile);
                if (dtdOnDisk != null)
                {
                    try
                    {
                        is = new InputSource (new FileInputStream (dtdOnDisk));
                    }
                    catch (FileNotFoundException fe)
                    {
                        // A mapped but missing file fails the parse instead of falling back to the
                        // network lookup.
                        throw new SAXException (RB.getString(this, "WebAppUtil.MappedDTDFileNotFound", dtdOnDisk));
                    }
                }
            }
        }


        if (is != null)
            return is;

	    // Reached when systemId is null, not a URL, or unmapped; HandlerBase returns null so the
	    // parser resolves normally.
	    return super.resolveEntity (publicId, systemId);

	}

    /**
     * The getters return the live vectors, not copies.
     */
    public Vector getWarnings()
	{
	return warnings;
	}


    public Vector getErrors()
	{
	return errors;
	}

    public Vector getElements()
	{
	return elements;
	}

}
