/*
 * Builds and handles a right-click menu for nodes of a JTree whose user objects are
 * MonitorBaseItem instances. setupMenu must run first: it records the clicked node and picks an
 * item list from the node's position and type. actionPerformed then acts on that stored node. Add,
 * delete and paste are handed to the parent dialog. Copy and cut only record a node and a cut
 * flag, and Paste later uses both.
 */
package nodes.gui.Monitor_5;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import nodes.devices.MonitorVars.MonitorBaseItem;


public class ItemPopup_5 extends JPopupMenu implements ActionListener
{
  private JTree treeMenu;
  private DefaultMutableTreeNode treeItemSelected;
  /**
   * Holds the node reference from the last Copy or Cut, not a duplicate of it. It is null until
   * then and is not cleared by Paste, so Paste stays on offer for Menu nodes afterwards.
   */
  private DefaultMutableTreeNode treeItemSelectedClone;
  /**
   * True only from a Cut until the next Delete, Add, Copy or Paste.
   */
  private boolean isCutnPaste = false;
  private boolean isMPID3 = false;
  public final static String ADD_MENU = "Add Menu";
  public final static String ADD_VARIABLE = "Add Variable";
  public final static String ADD_TOUCH_VARIABLE = "Add Touch Variable";
  private final static String DELETE_NODE = "Delete Node";
  private final static String COPY_NODE = "Copy Node";
  private final static String PASTE_NODE = "Paste Node";
  private final static String CUT_NODE = "Cut Node";

      
/**
 * Needs setupMenu to have stored treeItemSelected; a command arriving before that would
 * dereference null.
 */
public void actionPerformed(ActionEvent e){
    /**
     * Se viene un comando add => dice al parent di aggiungere,
     * se è uno delete => dice al parent di rimuovere.
     */
    
    MonitorBaseItem treeItem = new MonitorBaseItem();
    DefaultTreeModel treeModel=(DefaultTreeModel)treeMenu.getModel();

    switch (e.getActionCommand()) {
      case DELETE_NODE:

        // The root is never removed here, even though setupMenu starts every list with a Delete
        // entry.
        if (treeItemSelected.isRoot())
          return;

        isCutnPaste = false;
        
        parent.removeNode(treeItemSelected);

        break;

      case ADD_VARIABLE:

      case ADD_MENU:

      case ADD_TOUCH_VARIABLE:

        // All three add commands fall through to this call and pass the command text itself, so
        // the parent tells them apart by these constants' strings.
        parent.addNode(treeItemSelected,e.getActionCommand());
				
        // adding always clears the cut state
        isCutnPaste = false;
        
        break;

      case COPY_NODE:

        treeItemSelectedClone = treeItemSelected;

        isCutnPaste = false;
				
        break;

      case PASTE_NODE:

        // The cut flag is passed on and also checked below, so after a Cut the source node is
        // removed only once the paste call returns.
        parent.pasteTree(treeItemSelected,treeItemSelectedClone,isCutnPaste);
				
        // if cut, remove the source node
        if (isCutnPaste)
          parent.removeNode(treeItemSelectedClone);

        // After this, a second Paste of the same stored node takes the copy path with no removal.
        isCutnPaste = false;
        
        break;

      case CUT_NODE:

        isCutnPaste = true;

        treeItemSelectedClone = treeItemSelected;
        break;
        
    } // chiudo switch
  } // chiudo actionPerformed


 /**
  * Call before each showing. The first Delete entry and separator are wiped by removeAll in
  * createMenu or createDeleteMenu, so they remain only for a non-root node whose type is none of
  * Menu, Variable or TouchVariable.
  */
 public void setupMenu(DefaultMutableTreeNode treeItemSelected, boolean isMPID3)
  {
    this.treeItemSelected = treeItemSelected;
    this.isMPID3 = isMPID3;
   
    // Throws ClassCastException if the node's user object is not a MonitorBaseItem.
    MonitorBaseItem item = (MonitorBaseItem)treeItemSelected.getUserObject();
    
    JMenuItem mi;
    
    removeAll();
    
    
		
    mi = new JMenuItem("Delete");
    mi.setActionCommand(DELETE_NODE);
    mi.addActionListener(this);
    add(mi);

    add(new JSeparator());
		
    if (treeItemSelected.isRoot()) {
      createMenu();
    } // fine isRoot
    else {
      // create menu if it is a .Menu or root
      if (item.getType().equals(MonitorBaseItem.monitor4Types.Menu))
      {
        createMenu();
      } // fine isMenu
			
      // create delete only menu if it is a .Var or .Touch
      else if (item.getType().equals(MonitorBaseItem.monitor4Types.Variable)
              || item.getType().equals(MonitorBaseItem.monitor4Types.TouchVariable))
      {
        createDeleteMenu();
      } // fine isMenu
    } // fine else isRoot
  } // fine setupmenu


  private void createMenu()
  {
    JMenuItem mi;
		
    removeAll();
		
    // Example: isMPID3 true, root selected, allowsDelete false, nothing copied. This gives Add
    // Touch Variable, a separator, Copia and a separator. With isMPID3 false, Add Menu comes
    // first.
    if (isMPID3)
    {
      // excludes root
      if (!treeItemSelected.isRoot())
      {
        mi = new JMenuItem(ADD_MENU);
        mi.addActionListener(this);
        mi.setActionCommand(ADD_MENU);
        add(mi);
      }
    } // fine isMPID3
    
    else 
    {
      mi = new JMenuItem(ADD_MENU);
      mi.addActionListener(this);
      mi.setActionCommand(ADD_MENU);
      add(mi);
    } // fine else
			
		
    if (!treeItemSelected.isRoot())
    {
      mi = new JMenuItem(ADD_VARIABLE);
      mi.addActionListener(this);
      mi.setActionCommand(ADD_VARIABLE);
      add(mi);
    } // finisce if isRoot
    else
    {
      mi = new JMenuItem(ADD_TOUCH_VARIABLE);
      mi.addActionListener(this);
      mi.setActionCommand(ADD_TOUCH_VARIABLE);
      add(mi);

    } // fine else

    add(new JSeparator());

    mi = new JMenuItem("Copia");
    mi.addActionListener(this);
    mi.setActionCommand(COPY_NODE);
    add(mi);
    
    MonitorBaseItem item1 = (MonitorBaseItem)(MonitorBaseItem)treeItemSelected.getUserObject();
    
    if (item1.allowsDelete)
    {
      mi = new JMenuItem("Taglia");
      mi.addActionListener(this);
      mi.setActionCommand(CUT_NODE);
      add(mi);
    } // fine AllowsDelete
      
    // Paste needs a stored node and a selected node whose itemType field is Menu. Here the field
    // is read directly, whereas setupMenu chose the branch through getType().
    if (treeItemSelectedClone != null && 
        ((MonitorBaseItem)treeItemSelected.getUserObject()).itemType == MonitorBaseItem.monitor4Types.Menu)
    {
      mi = new JMenuItem("Incolla");
      mi.addActionListener(this);
      mi.setActionCommand(PASTE_NODE);
      add(mi);
    } // fine if treeItemSelectedClone

    add(new JSeparator());

    
    if (item1.allowsDelete)
    {
      mi = new JMenuItem("Delete");
      mi.addActionListener(this);
      mi.setActionCommand(DELETE_NODE);
      add(mi);
    } // fine AllowsDelete

  } // fine createMenu

  /**
   * Used for Variable and TouchVariable nodes. Delete and Cut appear here without the allowsDelete
   * check that createMenu applies.
   */
  private void createDeleteMenu()
  {
    JMenuItem mi;

    removeAll();
		
    mi = new JMenuItem("Delete");
    mi.addActionListener(this);
    mi.setActionCommand(DELETE_NODE);
    add(mi);
		
    mi = new JMenuItem("Taglia");
    mi.addActionListener(this);
    mi.setActionCommand(CUT_NODE);
    add(mi);

		
    mi = new JMenuItem("Copia");
    mi.addActionListener(this);
    mi.setActionCommand(COPY_NODE);
    add(mi);
		
    if (treeItemSelectedClone != null && 
        ((MonitorBaseItem)treeItemSelected.getUserObject()).itemType == MonitorBaseItem.monitor4Types.Menu)
    {
      mi = new JMenuItem("Incolla");
      mi.addActionListener(this);
      mi.setActionCommand(PASTE_NODE);
      add(mi);
    } // fine if treeItemSelectedClone
  } // fine DeleteMenu
  
  public ItemPopup_5( JTree tree, MonitorDialog_5 pp)
  {
    
    
  } // fine costruttore vecchio 
  
  MonitorDialog_5_2 parent;

  /**
   * The clipboard starts empty, so no Paste entry appears until a Copy or Cut has run.
   */
  ItemPopup_5(JTree treeMenu, MonitorDialog_5_2 pp) {
      parent = pp;
      this.treeMenu = treeMenu;
      treeItemSelectedClone = null;
  }
}
