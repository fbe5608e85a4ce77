/*
 * Builds the right-click menu for widgets in a pin graph scene and carries out the chosen entry.
 * getPopupMenu stores the clicked widget in a field and rebuilds one shared JPopupMenu from
 * scratch. It picks entries by whether the clicked object is an edge, the node's block type, and
 * whether the project's kernel reports a connection. Each entry gets a fixed action command string
 * and this object as its listener, so actionPerformed dispatches on that string and acts on the
 * widget stored by the latest getPopupMenu call. That call must therefore come before any action.
 * Item labels come from a resource bundle chosen by the locale in the loaded options.
 */
package nodes;

import ValnoVik.AppOptions;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileNameExtensionFilter;

import nodes.devices.GenericNode;
import nodes.devices.ScopeNode;

import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.widget.Widget;
import org.openide.util.Exceptions;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFONode;

public class WidgetPopupMenu implements PopupMenuProvider, ActionListener {

    private AFOGraphPinScene scene;
    private AFOSystemManager systemManager;
    private JPopupMenu menu;
    /**
     * Widget the menu was last opened on. actionPerformed reads it, so every action refers to the
     * most recent popup.
     */
    private Widget node;
    Locale currentLocale;
    ResourceBundle message;
    private Point point;
    private AppOptions options = new AppOptions();

    /**
     * Options must be loaded first because the locale's language and country come from them. The
     * bundle must exist before the menu title and dialog title are looked up, and getString throws
     * MissingResourceException for an absent key.
     */
    public WidgetPopupMenu(AFOGraphPinScene scene, AFOSystemManager systemManager) {
        this.scene = scene;
        this.systemManager = systemManager;
        options.LoadOptions();
        currentLocale = new Locale(options.language, options.country);
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", currentLocale);
        menu = new JPopupMenu(message.getString("nodemenu"));
        colorChooser = new JColorChooser();
        colordialog= JColorChooser.createDialog(null, message.getString("colori"),true,colorChooser,null,null);
        colorChooser.setColor(Color.blue);
    }
    Color currentColor;
    JColorChooser colorChooser;
    JDialog colordialog;

   @Override
    public JPopupMenu getPopupMenu(Widget widget, Point point) {
       boolean isConnected = false;
        node = widget;
        this.point = point;
        // The same menu instance is reused on every open, so without clearing it entries from
        // earlier clicks would pile up.
        menu.removeAll();

        // With no kernel the project counts as disconnected, so the editing entries are offered.
        if (systemManager.getProject().getKernel() != null) {
            if (systemManager.getProject().getKernel().isConnected()) {
                isConnected = true;
            }
        }
        // Edges get only colour change and delete, with fixed English labels, and only while
        // disconnected. A connected edge gets an empty menu.
        if (scene.isEdge(scene.findObject(widget))) {

            if (!isConnected) {
                JMenuItem delSub = new JMenuItem("Change Color");
                delSub.setActionCommand("Change Color");
                delSub.addActionListener(this);
                menu.add(delSub);
                JMenuItem delete = new JMenuItem("Delete Object");
                delete.setActionCommand("Delete Object");
                delete.addActionListener(this);
                menu.add(delete);

            }
            return menu;
        }
        JMenuItem delete;
        // Non-edge objects are cast to AFONode. Any exception in the try block below is swallowed,
        // so the Properties entry further down is still added.
        AFONode selectedNode = (AFONode) scene.findObject(node);
        try {
            // && binds tighter than ||, so this reads as (ordinal up to DigitalOUT and not
            // Monitor) or Monitor_4 or Monitor_2. Such blocks get only Hide, connected or not.
            // Plain Monitor falls to the else branch and can be deleted and copied.
            if (selectedNode.getBlockType().ordinal() <= CommonDefinitions.blockTypes.DigitalOUT.ordinal() && !selectedNode.getBlockType().equals(CommonDefinitions.blockTypes.Monitor) || selectedNode.getBlockType().equals(CommonDefinitions.blockTypes.Monitor_4) || selectedNode.getBlockType().equals(CommonDefinitions.blockTypes.Monitor_2)) {
                delete = new JMenuItem(message.getString("nascondi"));
                delete.setActionCommand("Hide Object");
                delete.addActionListener(this);
                menu.add(delete);
            } else {
                // Delete and copy are offered only while no kernel connection is active.
                if (!isConnected) {
                    delete = new JMenuItem(message.getString("cancellaoggetto"));
                    delete.setActionCommand("Delete Object");
                    delete.addActionListener(this);
                    menu.add(delete);
                    menu.add(new JSeparator());
                    delete = new JMenuItem(message.getString("copiaoggetto"));
                    delete.setActionCommand("Copy Object");
                    delete.addActionListener(this);
                    menu.add(delete);

                }
            }
            // Subsystem nodes (AFOSystemManager) get an export entry. Scope nodes get a chart
            // entry. Other nodes get neither.
            if (selectedNode instanceof AFOSystemManager) {
                delete = new JMenuItem(message.getString("export"));
                delete.setActionCommand("Export Node");
                delete.addActionListener(this);
                menu.add(delete);
            } else if (selectedNode instanceof ScopeNode) {
                delete = new JMenuItem(message.getString("mostranasc"));
                delete.setActionCommand("Show Chart");
                delete.addActionListener(this);
                menu.add(delete);
            }

        } catch (Exception e) {
            //non facciamo nulla
        }
        menu.add(new JSeparator());
        JMenuItem editNode = new JMenuItem(message.getString("properties"));
        editNode.setActionCommand("Edit Node");
        editNode.addActionListener(this);
        menu.add(editNode);
        // When connected, every node type except the five excluded ones gets the update-data and
        // update-params entries. Their handlers cast to GenericNode.
        if (isConnected &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.Subsystem &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.Comment &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.Scope &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.IN &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.OUT) {
            menu.add(new JSeparator());
            editNode = new JMenuItem(message.getString("update"));
            editNode.setActionCommand("Update Node Data");
            editNode.addActionListener(this);
            menu.add(editNode);
            editNode = new JMenuItem(message.getString("updateParams"));
            editNode.setActionCommand("Update Node Params");
            editNode.addActionListener(this);
            menu.add(editNode);
        }
         // This is the disconnected counterpart of the block above, with the same exclusions. For
         // a given node, only one of the two blocks ever adds entries.
         if (!isConnected &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.Subsystem &&
                selectedNode.getBlockType() != CommonDefinitions.blockTypes.Comment &&
                 selectedNode.getBlockType() != CommonDefinitions.blockTypes.Scope &&
                 selectedNode.getBlockType() != CommonDefinitions.blockTypes.IN &&
                 selectedNode.getBlockType() != CommonDefinitions.blockTypes.OUT ) {
            menu.add(new JSeparator());
            editNode = new JMenuItem(message.getString("simProperties"));
            editNode.setActionCommand("Edit simulation node");
            editNode.addActionListener(this);
            menu.add(editNode);
        }
        return menu;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Commands are matched by exact string, so each string here must equal the one set on its
        // menu item in getPopupMenu.
        if (ev.getActionCommand().equals("Delete Object")) {
            systemManager.deleteElementFromSystem(node,false);
        }else if (ev.getActionCommand().equals("Hide Object")) {
            // Hiding only makes the widget invisible. The node stays in the scene and is still
            // serialized.
            node.setVisible(false);
        }else if (ev.getActionCommand().equals("Copy Object")) {
            systemManager.copySystem(node,scene);
        } else if (ev.getActionCommand().equals("Edit Node")) {

            CommonDefinitions.blockTypes blockType = null;
            AFONode selectedNode = (AFONode) scene.findObject(node);
            try {
                selectedNode.showPropertiesDialog();
                // Inside a subsystem the owning manager's scene is validated so that changes from
                // the dialog are laid out.
                if (systemManager.isSubSystem()) {
                    systemManager.getScene().validate();
                }

            } catch (Exception ex) {
                // Failures from the dialog, including a bad number typed into it, are printed to
                // standard output rather than shown to the user.
                System.out.println(message.getString("errselnodo") + ex.getLocalizedMessage());
            }

        }else if (ev.getActionCommand().equals("Update Node Data")) {
            // The cast holds only for nodes that passed the type filter in getPopupMenu.
            GenericNode selectedNode = (GenericNode) scene.findObject(node);
                    try {
                        selectedNode.updateBlockIO();
                    } catch (Exception ex) {
                        Exceptions.printStackTrace(ex);
        
                    }               
           
        }else if (ev.getActionCommand().equals("Update Node Params")) {
            GenericNode selectedNode = (GenericNode) scene.findObject(node);
                    try {
                        selectedNode.requestData();
                    } catch (Exception ex) {
                        Exceptions.printStackTrace(ex);
        
                    }               
           
        }
        else if (ev.getActionCommand().equals("Edit simulation node")) {

            GenericNode selectedNode = (GenericNode) scene.findObject(node);
            try {
                selectedNode.showSimulationDialog();
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (ev.getActionCommand().equals("Export Node")) {
            String fileName;
            // Export works from the selection in the subsystem scene, not from the clicked widget.
            // It silently does nothing unless exactly one object is selected and that object is a
            // subsystem manager.
            Set<?> blockList = systemManager.getSubSystemScene().getSelectedObjects();
            Object[] blockArray = blockList.toArray();
            if (blockList.size() != 1 || !(blockArray[0] instanceof AFOSystemManager)) {
                return;
            }

            AFOSystemManager manager = (AFOSystemManager) blockArray[0];

            JFileChooser fileSystem = new JFileChooser();
            // substring(1) drops the dot, since FileNameExtensionFilter takes extensions without
            // it.
            FileNameExtensionFilter f= new FileNameExtensionFilter("AFO Subsystems", ".sub".substring(1));
            fileSystem.setDialogTitle(message.getString("savesub"));
            fileSystem.setMultiSelectionEnabled(false);
            fileSystem.setFileSelectionMode(JFileChooser.FILES_ONLY);
             fileSystem.addChoosableFileFilter(f);
            fileSystem.setCurrentDirectory(new File(systemManager.getProject().getProjectFolder()));
            // The suggested file name is the subsystem's comment plus ".sub", placed in the
            // project folder.
            fileSystem.setSelectedFile(new File(manager.getComment() + ".sub"));
            if (fileSystem.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                fileName = fileSystem.getSelectedFile().toString();
                // A typed name without the extension gets it appended; for example "pump" becomes
                // "pump.sub".
                if (!fileName.endsWith(".sub")) {
                    fileName += ".sub";
                }
                File saveFile = new File(fileName);

                // An existing file is removed and recreated empty before serialization. If
                // creation fails, an error dialog is shown and nothing is written.
                if (saveFile.exists()) {
                    saveFile.delete();
                }

                try {

                    saveFile.createNewFile();
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                    JOptionPane.showMessageDialog(null, message.getString("errfile"), message.getString("er"), JOptionPane.ERROR_MESSAGE);
                    return;

                }

                // The serializer's static counter is reset to 1 before each export, so numbering
                // starts fresh rather than continuing from an earlier save.
                SceneSerializer.subSystemNumber = 1;
                SceneSerializer.serialize(systemManager.getProject(), manager.getSubSystemScene(), saveFile,true);
            }
        }else if (ev.getActionCommand().equals("Show Chart")) {

            // Offered only for ScopeNode instances, so the cast below matches the menu filter.
            AFONode selectedNode =(AFONode) scene.findObject(node);
            ((ScopeNode)selectedNode).showChartFrame();
        } else if (ev.getActionCommand().equals("Change Color")) {
            // showDialog returns null when the user cancels, and the edge colour then stays
            // unchanged.
            Color selected_new_Color = JColorChooser.showDialog(null, message.getString("newcolor"), Color.blue);
            if (selected_new_Color != null) {
                systemManager.changeEdgeColor(selected_new_Color);
            }
        }
    }
}
