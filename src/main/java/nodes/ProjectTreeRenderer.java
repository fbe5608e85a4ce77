/*
 * Labels each cell of the tree from the user object of its DefaultMutableTreeNode. A pin shows its
 * label and pin id string with the leaf icon. A block shows its type, its comment if it has one
 * and its first address, with the open or closed folder icon. Any other object keeps the default
 * text and icon.
 */
package nodes;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import nodes.devices.GenericNode;
import sceneManager.AFOPin;

/**
 * Draws the database window's tree: the project, its blocks and subsystems, and the pins of each
 * block as leaves.
 */
public class ProjectTreeRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Runs first, so the selection colours and default text and icon are set; the branches
        // below only overwrite the text and icon.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Every value is cast, so the tree model must hold only DefaultMutableTreeNode cells.
        Object item = ((DefaultMutableTreeNode) value).getUserObject();
        if (item instanceof AFOPin) {
            AFOPin pin = (AFOPin) item;
            setText(pin.getLabel() + " (" + pin.getPinIDString() + ")");
            setIcon(getLeafIcon());
        } else if (item instanceof GenericNode) {
            GenericNode node = (GenericNode) item;
            String comment = node.getComment();
            setText(node.getBlockType() + (comment == null || comment.isEmpty() ? "" : " - " + comment)
                    + (node.getAddressList().isEmpty() ? "" : " [" + node.getAddressList().get(0) + "]"));
            setIcon(expanded ? getOpenIcon() : getClosedIcon());
        }
        return this;
    }
}
