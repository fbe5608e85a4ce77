/*
 * Graph edge element that adds a mutable color to the base element's id, label and widget. The
 * color is null until setColor is called.
 */
package sceneManager;

import java.awt.Color;

import org.netbeans.api.visual.widget.Widget;

public class AFOEdge extends AFOGraphElement
{

	Color edgeColor;
	
	public AFOEdge(String id, String label, Widget widget)
	{
		super(id, label, widget);
	}	
	
	
	public Color getColor()
	{
		return edgeColor;
	}
	
	public void setColor(Color color)
	{
		edgeColor = color;
	}

}
