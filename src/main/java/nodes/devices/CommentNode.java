package nodes.devices;

import javax.swing.JOptionPane;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;

import sceneManager.AFOGraphPinScene;

/**
 * A note on the scene: an editable text with no pins and no board addresses. It is left out of
 * the configuration, the database and the simulation.
 */
public class CommentNode extends GenericNode {

    public CommentNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.Comment;
        numberOfInputs = 0;
        addressSpace = 0;
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("Comment");
        getScene().addNode(this);
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        cleanSimDialog();
    }

    /** Edits the note's text. */
    @Override
    public void showPropertiesDialog() throws Exception {
        Object text = JOptionPane.showInputDialog(null, message.getString("properties"),
                CommonDefinitions.blockTypes.Comment.toString(), JOptionPane.PLAIN_MESSAGE, null, null, comment);
        if (text != null && !text.toString().equals(comment)) {
            setComment(text.toString());
            getScene().sceneChanged();
        }
    }

    @Override
    public void showSimulationDialog() {
    }
}
