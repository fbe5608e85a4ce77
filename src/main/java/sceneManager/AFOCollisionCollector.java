/*
 * Supplies obstacle rectangles to the orthogonal router for one fixed connection: one box for the
 * module at the source end and one for the module at the target end. For each end, it takes the
 * parent of the anchor's related widget. If an AFONodeWidget's outputs (for the source) or inputs
 * (for the target) match that widget, it is replaced by that node's widget and overall widget.
 * Both lists are cleared and then get the same two rectangles.
 */
package sceneManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import nodes.AFONodeWidget;

import org.netbeans.api.visual.router.CollisionsCollector;
import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;

public class AFOCollisionCollector implements CollisionsCollector
{
	
	private AFOGraphPinScene scene;
	
	ConnectionWidget connWidget;

	
	public AFOCollisionCollector(AFOGraphPinScene scene, ConnectionWidget cw)
	{
		this.scene=scene;
		connWidget = cw;
	}
	public void collectCollisions(List<Rectangle> verticalCollisions, List<Rectangle> horizontalCollisions)
	{
		try {
		Point point = new Point();
		Widget nodeWidget = connWidget.getSourceAnchor().getRelatedWidget().getParentWidget();
		Widget moduleWidget = nodeWidget.getParentWidget();

		
		Iterator it = this.scene.getNodes().iterator();
		while(it.hasNext())
		{
			// Scene nodes whose widget is not an AFONodeWidget are skipped through the
			// ClassCastException. If several nodes match, the last match wins.
			AFONode afoNode = (AFONode)it.next();

			try {	
			Widget tempWdg = ((AFONodeWidget)afoNode.getWidget()).getOutputs();
			if (tempWdg.equals(nodeWidget)) {
				nodeWidget = afoNode.getWidget();
				moduleWidget = afoNode.getOverallWidget();
			}
			}  catch (java.lang.ClassCastException ex) {}
		}

		// The box starts at the node widget's location plus the module's location, and it takes
		// its size from the module's bounds.
		point.x = nodeWidget.getLocation().x + moduleWidget.getLocation().x;
		point.y = nodeWidget.getLocation().y + moduleWidget.getLocation().y;

		Dimension dim = new Dimension(moduleWidget.getBounds().width, moduleWidget.getBounds().height);
    Rectangle rec = new Rectangle(point, dim);

    verticalCollisions.clear();
    horizontalCollisions.clear();

		horizontalCollisions.add(rec);
		verticalCollisions.add(rec);
		
		nodeWidget = connWidget.getTargetAnchor().getRelatedWidget().getParentWidget();
		moduleWidget = nodeWidget.getParentWidget();
		
		it = this.scene.getNodes().iterator();
		while(it.hasNext())
		{
			AFONode afoNode = (AFONode)it.next();
			
			try {	
				Widget tempWdg = ((AFONodeWidget)afoNode.getWidget()).getInputs();
				if (tempWdg.equals(nodeWidget)) {
					nodeWidget = afoNode.getWidget();
					moduleWidget = afoNode.getOverallWidget();
				}
			}  catch (java.lang.ClassCastException ex) {}
		}
		
		point.x = nodeWidget.getLocation().x + moduleWidget.getLocation().x;
		point.y = nodeWidget.getLocation().y + moduleWidget.getLocation().y;
      
		dim = new Dimension(moduleWidget.getBounds().width, moduleWidget.getBounds().height);
    rec = new Rectangle(point, dim);
    
		horizontalCollisions.add(rec);
		verticalCollisions.add(rec);
		} catch (NullPointerException ex) {}
}
}
