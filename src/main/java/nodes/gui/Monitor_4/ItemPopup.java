/*
 * Builds the right-click menu for a node of a monitor tree and carries out the chosen action by
 * calling the owning MonitorDialog_5 (add, remove or paste nodes). setupMenu must run before the
 * menu is shown, because it stores the node that every later action works on and picks the entries
 * from that node's kind. A one-node clipboard (treeItemSelectedClone) and the cut flag stay in the
 * popup between rebuilds, so a Copy or Cut on one node can be pasted on another. Paste is offered
 * only when the clipboard is filled and the selected node is a Menu item.
 */
package nodes.gui.Monitor_4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import nodes.devices.MonitorVars.MonitorBaseItem;
import nodes.gui.Monitor_5.MonitorDialog_5;

public class ItemPopup extends JPopupMenu implements ActionListener {
	
	private JTree treeMenu;
	private DefaultMutableTreeNode treeItemSelected;
	/**
	 * Clipboard holding the node last chosen with Copy or Cut. It is a reference to the tree node
	 * itself, not a copy, and it survives each setupMenu call.
	 */
	private DefaultMutableTreeNode treeItemSelectedClone;

	/**
	 * True only from a Cut until the next Copy, Add, Delete or Paste. Paste reads it to decide
	 * whether to remove the source node afterwards.
	 */
	private boolean isCutnPaste = false;
	private boolean isMPID3 = false;
	
	public final static String ADD_MENU 		= "Add Menu";
	public final static String ADD_VARIABLE = "Add Variable";
	
	private final static String DELETE_NODE   = "Delete Node";
	private final static String COPY_NODE 		= "Copy Node";
	private final static String PASTE_NODE 		= "Paste Node";
	private final static String CUT_NODE 		  = "Cut Node";
	
	MonitorDialog_5 parent;

	public ItemPopup(JTree tree, MonitorDialog_5 pp) {
		this.parent = pp;
		this.treeMenu = tree;
		this.treeItemSelectedClone = null;
	}

	public void setupMenu(DefaultMutableTreeNode treeItemSelected, boolean isMPID3) {
		this.treeItemSelected = treeItemSelected;
		this.isMPID3 = isMPID3;
		
		// The user object must be a MonitorBaseItem, or this throws ClassCastException.
		MonitorBaseItem item = (MonitorBaseItem) treeItemSelected.getUserObject();

		/** Remove all old menus */
		this.removeAll();
		
		/* Add delete menu **/
		JMenuItem mi = new JMenuItem("Delete");
		mi.setActionCommand(DELETE_NODE);
		mi.addActionListener(this);
		add(mi);
		
		/** Add separator **/
		add(new JSeparator());
		
		// createMenu and createDeleteMenu both begin with removeAll, so the Delete item and
		// separator added above stay only when none of these branches is taken.
		if (treeItemSelected.isRoot()) {
			this.createMenu();
		} else if (item.getType().equals(MonitorBaseItem.monitor4Types.Menu) ) {
			this.createMenu();
		} else if (item.getType().equals(MonitorBaseItem.monitor4Types.Variable)) {
			this.createDeleteMenu();
		}
	}
	
	/**
	 * This method will create the menu and populate it with its items
	 */
	private void createMenu() {
		JMenuItem mi;
		
		/** Remove all old menus */
		this.removeAll();
		
		// In MPID3 mode the root node does not offer Add Menu, but it still offers Add Variable.
		if (this.isMPID3) {
			if (!treeItemSelected.isRoot()) {
				mi = new JMenuItem(ADD_MENU);
				mi.addActionListener(this);
				mi.setActionCommand(ADD_MENU);
				add(mi);
			}
		} else {
			mi = new JMenuItem(ADD_MENU);
			mi.addActionListener(this);
			mi.setActionCommand(ADD_MENU);
			add(mi);
		}
		
		/** Add variable menu **/
		mi = new JMenuItem(ADD_VARIABLE);
		mi.addActionListener(this);
		mi.setActionCommand(ADD_VARIABLE);
		add(mi);
		
		/** Add separator **/
		add(new JSeparator());
		
		/** Add copy node menu **/
		mi = new JMenuItem("Copia");
		mi.addActionListener(this);
		mi.setActionCommand(COPY_NODE);
		add(mi);

		/** Add cut node menu */
		MonitorBaseItem selectedItem = (MonitorBaseItem) treeItemSelected.getUserObject(); 
				
		// Cut and the trailing Delete appear only for items whose allowsDelete is set.
		if (selectedItem.allowsDelete) {
			mi = new JMenuItem("Taglia");
			mi.addActionListener(this);
			mi.setActionCommand(CUT_NODE);
			add(mi);
		}
		
		/** If clipboard is filled add paste **/
		if (this.treeItemSelectedClone != null) {
			// Items are pasted only under a Menu node, so Paste is hidden for any other selected
			// kind.
			if ((((MonitorBaseItem) treeItemSelected.getUserObject()).itemType == MonitorBaseItem.monitor4Types.Menu)){
				/* Add paste node menu */
				mi = new JMenuItem("Incolla");
				mi.addActionListener(this);
				mi.setActionCommand(PASTE_NODE);
				add(mi);
			}
		}
		
		/** Add separator **/
		add(new JSeparator());
		
		/** Add delete menu **/
		if (selectedItem.allowsDelete) {
			mi = new JMenuItem("Delete");
			mi.addActionListener(this);
			mi.setActionCommand(DELETE_NODE);
			add(mi);
		}
	}
	
	private void createDeleteMenu() {
		JMenuItem mi;
		/** Remove all old menus */
		this.removeAll();
		
		/* Add delete menu **/
		mi = new JMenuItem("Delete");
		mi.addActionListener(this);
		mi.setActionCommand(DELETE_NODE);
		add(mi);
		
		/** Add cut node menu */
		mi = new JMenuItem("Taglia");
		mi.addActionListener(this);
		mi.setActionCommand(CUT_NODE);
		add(mi);
		
		/** Add copy node menu **/
		mi = new JMenuItem("Copia");
		mi.addActionListener(this);
		mi.setActionCommand(COPY_NODE);
		add(mi);

		/** If clipboard is filled add paste **/
		if (this.treeItemSelectedClone != null) {
			if ((((MonitorBaseItem) treeItemSelected.getUserObject()).itemType == MonitorBaseItem.monitor4Types.Menu)){
				/* Add paste node menu */
				mi = new JMenuItem("Incolla");
				mi.addActionListener(this);
				mi.setActionCommand(PASTE_NODE);
				add(mi);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		new MonitorBaseItem();
		DefaultTreeModel model = (DefaultTreeModel) treeMenu.getModel();
		
		// A Delete on the root does nothing, even if its item allows delete.
		if (e.getActionCommand().equals(DELETE_NODE)) {
			/** DO not allow to delete root */
			if (treeItemSelected.isRoot()) {
				return;
			}
			
			this.isCutnPaste = false;
			parent.removeNode(treeItemSelected);
		
		} else if ((e.getActionCommand().equals(ADD_VARIABLE))|| 
				   (e.getActionCommand().equals(ADD_MENU     ))) {	
			// The command string is passed on unchanged, so the parent tells "Add Menu" from "Add
			// Variable" by its text.
			parent.addNode(treeItemSelected, e.getActionCommand());
			this.isCutnPaste = false;
		
		} else if (e.getActionCommand().equals(COPY_NODE)) {
				this.treeItemSelectedClone = this.treeItemSelected;
				this.isCutnPaste = false;
		
		} else if (e.getActionCommand().equals(PASTE_NODE)) {					
			// Refuses to paste a cut node into itself or into its own subtree. For example, after
			// cutting A and selecting A's child B, isNodeDescendant(B) is true, so the action
			// stops here.
			if (this.isCutnPaste && this.treeItemSelectedClone.isNodeDescendant(this.treeItemSelected)) {
				return;
			}
			parent.pasteTree(this.treeItemSelected, this.treeItemSelectedClone, this.isCutnPaste);
	
			// After a cut, the source node is removed once its subtree has been pasted. A copy
			// leaves the source in place.
			if (this.isCutnPaste) {
				parent.removeNode(this.treeItemSelectedClone);
			}
			
			this.isCutnPaste = false;	
		} else if  (e.getActionCommand().equals(CUT_NODE)) {
			this.isCutnPaste = true;
			this.treeItemSelectedClone = this.treeItemSelected;
		}
	}
}
