/*
 * Router that wraps the library's orthogonal search router, which uses an AFOCollisionCollector as
 * its obstacle source. The collector is bound to the connection given to the constructor, not to
 * the one passed to routeConnection.
 */
package sceneManager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.visual.router.Router;
import org.netbeans.api.visual.router.RouterFactory;
import org.netbeans.api.visual.widget.ConnectionWidget;

public class AFORouter implements Router {

	
	AFOGraphPinScene scene;
	Router rt;

	public AFORouter(AFOGraphPinScene scene, ConnectionWidget cw) {
		this.scene=scene;
		rt = RouterFactory.createOrthogonalSearchRouter(new AFOCollisionCollector(scene, cw));		
	}
	
	@Override
	public List<Point> routeConnection(ConnectionWidget connWidget) {
		List<Point> pointList=new ArrayList<Point>();
		
		// The delegate's list replaces the empty list created above.
		pointList = rt.routeConnection(connWidget);
		
		return pointList;		

	}
}
