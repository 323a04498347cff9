package cydarex.jrun.util;

import java.util.Vector;

/**
 * Represents an element of a simple XML document object model.
 * <pre>
 * Example:
 * &lt;this_element&gt;
 *  &lt;name type="string"&gt;Alex&lt;/name&gt;
 *  &lt;title type="string" /&gt;
 *  &lt;income type="number"&gt;100000&lt;/income&gt;
 * &lt;/this_element&gt;
 * 
 * DocumentElement doc = new DocumentElement("this_element","");
 *	doc.addElement(new DocumentElement("name","Alex","string"));
 *	doc.addElement(new DocumentElement("title","","string"));
 *	doc.addElement(new DocumentElement("income","100000","number"));
 * 
 * </pre>
 */
public class DocumentElement {
	String name;
	String type;
	String value;
	/**
	 * This is created at construction and never replaced, so the null checks below never take
	 * their else branch.
	 */
	Vector elements = new Vector();
	DocumentElement parent;
	/**
	 * Creates a DocumentElement representing an XML element.
	 * Equivalent to calling <code>DocumentElement(name,value,"CDATA")</code>
	 * 
	 * @param name Name of the element being created.
	 * @param value Text value of element enclosed by the element tags.
	 *
	 */
	public DocumentElement(String name,String value) {
		this(name,value,"CDATA");
	}
	
	/**
	 * Creates an XML element.
	 * 
	 * @param name Name of the element being created.
	 * @param value Text value of element enclosed by the element tags.	 
	 * @param type Data type.
	 *
	 */
	public DocumentElement(String name,String value,String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Gets the name of the element
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the value of this element
	 * @param value Text value of element enclosed by the element tags.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Gets the value of this element
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Gets the data type of this element
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Add sub-element.
	 */
	public void addElement(DocumentElement value) {
		// The child's parent link is set before the child is added, so the child appears only with
		// its parent already set. An element added to two parents keeps only the last one as its
		// parent.
		value.setParent(this);
		elements.addElement(value);
	}

	/**
	 * Gets the sub-elements of this element
	 */
	public Vector getElements() {
		// This returns the live Vector, not a copy, so changes made by the caller change this
		// element's children.
		return elements;
	}
	
	/**
	 * Gets the children of this element with the given name
	 */
	public Vector getElements(String name) {
		Vector v = new Vector();
		if (elements != null) {
			for (int i=0; i<elements.size(); i++) {
				DocumentElement de = (DocumentElement) elements.elementAt(i);
				// Every child must have a non-null name, or this line throws a
				// NullPointerException.
				if(de.getName().equals(name)) 
					v.addElement(de);
			}
		} else {
			return v;
		}
		return v;
	}
	
	/**
	 * Gets the first child document of this element with the given name
	 */
	public DocumentElement getElement(String name) {
		if (elements != null) {
			for (int i=0; i<elements.size(); i++) {
				DocumentElement de = (DocumentElement) elements.elementAt(i);
				if(de.getName().equals(name)) 
					return de;
			}
		} else {
			return null;
		}
		return null;
	}
	
	/**
	 * Sets the parent of this element. Intended for internal use only.
	 */
	public void setParent(DocumentElement e) {
	  parent = e;
	}
	
	/**
	 * Gets the parent of this DocumentElement, or null if this is the 
	 * root element.
	 */
	public DocumentElement getParent() {
  	return parent;
	}	
	
	/**
	 * Returns a string representation of this element including the name, value and type of
	 * of the element and the number of children.
	 */
	public String toString() {
		return name + " value=" + value + " type=" + type + " " + elements.size() + " sub-element(s)";
	}
}
