/*
 * Common base for monitor tree items. Every item has a kind tag from the enum below, a two-entry
 * label, a program number, a flag saying whether it may be deleted, and an optional Swing panel.
 * The serialize and deserialize hooks do nothing at this level. Two DOM helpers write and read
 * string attributes on XML nodes.
 */
package nodes.devices.MonitorVars;

import javax.swing.JPanel;

import org.openide.util.Exceptions;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MonitorBaseItem
{
    public enum monitor4Types{
        None,
        Menu,
        Variable,
        TouchVariable
    }
    
    /**
     * Subclass constructors replace this tag, so an item built as a plain base or leaf keeps None.
     */
    public monitor4Types itemType = monitor4Types.None;
    
    protected JPanel guiPanel;
    
    /**
     * Filled by the subclass constructors. Entry 0 is what toString returns, so it is null after a
     * no-argument constructor.
     */
    public String[] label = new String[2];
    
    public int program=0;
    
    public boolean allowsDelete = true;
    
    
    /**
     * Writes nothing and returns the element it was given; deserialize likewise reads nothing.
     */
    public Element serialize(Document xml, Element data) throws Exception
    {
        return data;
    }
    
    public void deserialize(Node d) throws Exception
    {
        
    }
    
    @Override
    public String toString()
    {
        return label[0];
    }  
    
    public monitor4Types getType(){
        return itemType;
    }
    
    public JPanel getPanel()
    {
        return guiPanel;
    }

    /**
     * The node must be an element, since other DOM node kinds return no attribute map. An existing
     * attribute of the same name is replaced.
     */
    public void setAttribute(Document xml, Node node, String name, String value) 
    {
        NamedNodeMap map = node.getAttributes();
        Attr attr = xml.createAttribute(name);
        attr.setValue(value);
        map.setNamedItem(attr);
    }

    /**
     * Yields null for a null node, a node without attributes or a missing attribute. A
     * DOMException also yields null; it is logged through the platform's Exceptions helper instead
     * of thrown.
     */
    public static String getAttributeValue(Node node, String attr) 
    {
        try {
            if(node == null) return null;
            NamedNodeMap attrs = node.getAttributes();
            if(attrs == null) return null;
            Node element = attrs.getNamedItem(attr);
            if(element == null) return null;
            return element.getNodeValue();
        } catch (DOMException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }            
}
