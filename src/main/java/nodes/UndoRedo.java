/*
 * Records one addition or deletion of a node so Swing's undo machinery can reverse or repeat it.
 * Undoing an addition or redoing a deletion removes the node's widget from the system, and the
 * opposite cases put the node back. The widget location is shared between the two: it is read when
 * the edit is built and again just before each removal, then reused as the placement when the node
 * is re-added.
 */
package nodes;

import java.awt.Point;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import nodes.devices.GenericNode;

class UndoRedo extends AbstractUndoableEdit {

    public AFOSystemManager system;
    public GenericNode node;
    //the ID of the deleted object
    String elementID;
    //position of the deleted element
    Point position;
    //address of the deleted element
    Integer address;
    // tells if the action is deletion or addition
    boolean isDelete;

    /**
     * The node must already have a widget here, because its current location is read immediately.
     */
    public UndoRedo(GenericNode node, AFOSystemManager system, boolean isDelete) {
        this.node = node;
        this.system = system;
        this.isDelete = isDelete;
        this.position = node.getWidget().getLocation();
    }

    @Override
    public String getPresentationName() {
        return "UNDO/REDO";
    }

    @Override
    public void undo() throws CannotUndoException {

        // super.undo() throws CannotUndoException unless the edit is alive and not already undone,
        // so nothing below runs in that case.
        super.undo();
        // if it was an addition remove the element, if it was a deletion add it back

        if (!isDelete) {
            if (node instanceof AFOSystemManager) {
                position = node.getWidget().getLocation();
                system.deleteElementFromSystem(node.getWidget(), true);
            } else {
                position = node.getWidget().getLocation();
                system.deleteElementFromSystem(node.getWidget(), true);
            }
        } else {
            // A subsystem is reattached to the project rather than added as an element, then its
            // IO pins are rescanned between two scene validations.
            if (this.node instanceof AFOSystemManager) {   
                system.getProject().addSubSystem(system, (AFOSystemManager) this.node);
                system.getSubSystemScene().validate();
                ((AFOSystemManager) this.node).rescanIOPins();
                system.getSubSystemScene().validate();
            } else {
                elementID = this.node.getId();
                address = null;

                // Slot 0 holds the block type and slot 1 the subtype, left null when the node has
                // none; the same id and saved position are reused, with a null address.
                String[] splitted = new String[2];
                splitted[0] = node.getBlockType().toString();
                if (node.getSubType() != null) {
                    splitted[1] = node.getSubType().toString();
                }
                this.system.addElementToSystem(splitted, position, elementID,
                        address, system.getProject().isDbEnabled(), true);
                // The last node in the list is taken as the one just added, and later steps act on
                // that new instance.
                node = (GenericNode) this.system.getNodeAtIndex(system.getNodeListSize() - 1);
            }
        }

    }

    @Override
    public void redo() throws CannotRedoException {
        // super.redo() throws CannotRedoException unless the edit was undone first.
        super.redo();
        if (isDelete) {
            if (node instanceof AFOSystemManager) {
                position = node.getWidget().getLocation();
                system.deleteElementFromSystem(node.getWidget(), true);                
            } else {
                position = node.getWidget().getLocation();
                system.deleteElementFromSystem(node.getWidget(), true);
            }
        } else {
            if (this.node instanceof AFOSystemManager) {
                system.getProject().addSubSystem(system, (AFOSystemManager) this.node);
                system.getSubSystemScene().validate();
                ((AFOSystemManager) this.node).rescanIOPins();
                system.getSubSystemScene().validate();
            } else {
                elementID = this.node.getId();
                address = null;
                String[] splitted = new String[2];
                splitted[0] = node.getBlockType().toString();
                if (node.getSubType() != null) {
                    splitted[1] = node.getSubType().toString();
                }
                this.system.addElementToSystem(splitted, position, elementID,
                        address, system.getProject().isDbEnabled(), true);
                node = (GenericNode) this.system.getNodeAtIndex(system.getNodeListSize() - 1);
            }
        }
    }
}
