package nodes.devices;

import nodes.AFONodeWidget;
import nodes.CommonDefinitions;
import nodes.Project;
import nodes.SceneSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sceneManager.AFOGraphPinScene;
import sceneManager.AFONode;

/**
 * A climatic curve of a subsystem. The project numbers its curves: every curve's ID is zeroed,
 * then each takes the lowest ID no other curve holds (Project.regenerateClimaticIDs).
 */
public class ClimaticCurveNode extends GenericNode {

    private int climateID = 0;

    public ClimaticCurveNode(String id, String label, AFOGraphPinScene scene) {
        super(id, label, scene);
        blockType = CommonDefinitions.blockTypes.ClimaticCurve;
        numberOfInputs = 0;
        addressSpace = 0;
        widget = new AFONodeWidget(getScene());
        ((AFONodeWidget) widget).setName("ClimaticCurve");
        getScene().addNode(this);
        ((AFONodeWidget) widget).getModuleComment().getActions().addAction(editorAction);
        cleanSimDialog();
        showID();
    }

    /** A curve placed in a project takes a free ID; a loaded one then gets its stored ID back. */
    @Override
    public void setProject(Project prj) {
        super.setProject(prj);
        calculateClimaticID();
    }

    public int getClimateID() {
        return climateID;
    }

    public void setClimateID(int climateID) {
        this.climateID = climateID;
        showID();
    }

    /** Takes the lowest ID from 1 up that no other curve of the project holds. */
    public void calculateClimaticID() {
        int candidate = 1;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (AFONode node : prj == null ? getScene().getNodes() : prj.getNodeList()) {
                if (node != this && node instanceof ClimaticCurveNode
                        && ((ClimaticCurveNode) node).getClimateID() == candidate) {
                    taken = true;
                    candidate++;
                    break;
                }
            }
        }
        setClimateID(candidate);
    }

    private void showID() {
        ((AFONodeWidget) widget).setSubType("ID " + climateID);
    }

    @Override
    public Element serializeNode(Document document, Element nodeElement) throws Exception {
        SceneSerializer.setAttribute(document, nodeElement, "ClimateID", Integer.toString(climateID));
        return nodeElement;
    }

    @Override
    public void deserializeNode(Node node) throws Exception {
        String value = SceneSerializer.getAttributeValue(node, "ClimateID");
        if (value != null) {
            setClimateID(Integer.parseInt(value));
        }
    }

    @Override
    public void showSimulationDialog() {
    }
}
