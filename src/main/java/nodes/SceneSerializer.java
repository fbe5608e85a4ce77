/*
 * Converts between a project's block scenes and XML documents, using the DOM and a JAXP
 * transformer. Saving walks a system's node list with writeScene and writeNode and recurses into
 * subsystems, either inline or by writing a separate subsystem file whose name comes from the
 * shared static subSystemNumber counter. Loading reverses this with readScene and readNode: it
 * creates the blocks first, then resolves each edge through the ids found in the file and a stored
 * pin index or pin id string. The header pre-reads store the version, block count and board type
 * in static fields, so their getters reflect the last file read. Clipboard copies use the same
 * node writer under a different root element.
 */
package nodes;

import ValnoVik.ValnoVikAboutBox;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nodes.devices.AfoTimerEx;
import nodes.devices.DeviceNode;
import nodes.devices.GenericNode;
import nodes.devices.ITimer;

import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sceneManager.AFOEdge;
import sceneManager.AFONode;
import sceneManager.AFOPin;

/**
 * Writes and reads projects (.prj), subsystems (.sub) and copied blocks as XML.
 *
 * A project file holds the version and block count, the Common element (Project.serialize), the
 * timers and the main scene. A scene holds one Node element per block (the block's own attributes
 * and children plus id, type, position, comment, address, subType and driverID) and one Edge
 * element per connection. A subsystem block points at its own SubSystem&lt;n&gt;.sub file when a
 * project is saved, and holds its scene inline when it is exported or copied.
 */
public class SceneSerializer {

    /** Number of the next SubSystem&lt;n&gt;.sub file; callers reset it to 1 before each save. */
    public static int subSystemNumber = 1;

    /**
     * The root names tell project, subsystem and clipboard documents apart; nodeFromString rejects
     * any root other than ROOT_CLIPBOARD.
     */
    static final String ROOT_PROJECT = "AFOProject";
    static final String ROOT_SUBSYSTEM = "AFOSubSystem";
    static final String ROOT_CLIPBOARD = "AFOClipboard";
    static final String COMMON = "Common";
    static final String TIMERS = "Timers";
    static final String SCENE = "Scene";
    static final String NODE = "Node";
    static final String EDGE = "Edge";

    /**
     * These three fields are filled by readHeader and kept until the next header read; "1.0", -1
     * and the default board stand in for missing attributes.
     */
    private static String version = "1.0";
    private static BoardsTypesAndDescription.BoardType typeSerialized = BoardsTypesAndDescription.BoardType.mPID9_2017;
    private static int nofBlocks = -1;

    // ---------------------------------------------------------------- attribute helpers

    /**
     * A null value writes no attribute, so getAttributeValue reads it back as null.
     */
    public static void setAttribute(Document document, Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    public static void setAttributeBool(Document document, Element element, String name, boolean value) {
        // Always written, as "true" or "false"; getAttributeBoolean reads a missing attribute as
        // false, because Boolean.parseBoolean(null) is false.
        element.setAttribute(name, Boolean.toString(value));
    }

    /**
     * The attribute's text, or null when the node has no such attribute.
     */
    public static String getAttributeValue(Node node, String name) {
        NamedNodeMap attributes = node.getAttributes();
        // Only element nodes carry attributes in the DOM; other kinds of node return null here.
        if (attributes == null) {
            return null;
        }
        Node attribute = attributes.getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    public static boolean getAttributeBoolean(Node node, String name) {
        return Boolean.parseBoolean(getAttributeValue(node, name));
    }

    /**
     * The element children of the node, in document order.
     */
    public static Iterable<Node> getChildNode(Node node) {
        // Text and whitespace nodes, which the indented output places between elements, are
        // skipped so callers see only elements.
        List<Node> children = new ArrayList<Node>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(list.item(i));
            }
        }
        return children;
    }

    /**
     * Returns the first element child with that name; any later duplicates are ignored.
     */
    private static Element getChildElement(Node node, String name) {
        for (Node child : getChildNode(node)) {
            if (child.getNodeName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- pre-reads

    public static void deserializeVersion(File file, boolean isSubSystem) throws Exception {
        // Both pre-reads run the same full header parse, so either call refreshes the version, the
        // block count and the board type together.
        readHeader(file);
    }

    public static String getVersion() {
        return version;
    }

    public static void deserializeType(File file, boolean isSubSystem) throws Exception {
        readHeader(file);
    }

    public static BoardsTypesAndDescription.BoardType getTypeSerialized() {
        return typeSerialized;
    }

    public static int getNofBlocks() {
        return nofBlocks;
    }

    private static void readHeader(File file) throws Exception {
        Element root = parse(file).getDocumentElement();
        String attr = getAttributeValue(root, "version");
        // A file without a version attribute is taken as "1.0".
        version = attr == null ? "1.0" : attr;
        attr = getAttributeValue(root, "nOfBlocks");
        // A missing count stays -1; a non-numeric one throws NumberFormatException to the caller.
        nofBlocks = attr == null ? -1 : Integer.parseInt(attr);
        // Same rule as Project.deserialize: an unknown name keeps the default board.
        typeSerialized = BoardsTypesAndDescription.BoardType.mPID9_2017;
        // A file with no Common element, such as a .sub file written by serialize, keeps the
        // default board.
        Element common = getChildElement(root, COMMON);
        String type = common == null ? null : getAttributeValue(common, "BoardType");
        if (type != null) {
            for (BoardsTypesAndDescription.BoardType bt : BoardsTypesAndDescription.BoardType.values()) {
                // Matches on toString; if no constant matches, the default board set above
                // remains.
                if (bt.toString().equals(type)) {
                    typeSerialized = bt;
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes the whole project to file, each subsystem to SubSystem&lt;n&gt;.sub beside it; with
     * subsystemOnly, writes just the scene's system, nested subsystems inline. A written project no
     * longer counts as changed. Errors are reported and not thrown.
     */
    public static void serialize(Project project, MyGraphPinScene scene, File file, boolean subsystemOnly) {
        try {
            // A scene that belongs to no system throws IllegalArgumentException, which is caught
            // below and reported like any other error.
            AFOSystemManager system = findSystem(project, scene);
            // Subsystem files are written into this same folder.
            File folder = file.getAbsoluteFile().getParentFile();
            Document doc = newDocument();
            Element root = doc.createElement(subsystemOnly ? ROOT_SUBSYSTEM : ROOT_PROJECT);
            doc.appendChild(root);
            setAttribute(doc, root, "version", ValnoVikAboutBox.getCurrentVersion());
            // A whole project stores Project's own count; a subsystem export counts its blocks
            // with countBlocks.
            setAttribute(doc, root, "nOfBlocks", "" + (subsystemOnly ? countBlocks(system) : project.getNofBlocks()));
            if (!subsystemOnly) {
                Element common = doc.createElement(COMMON);
                project.serialize(doc, common);
                root.appendChild(common);
                Element timers = doc.createElement(TIMERS);
                for (ITimer timer : project.getTimerList()) {
                    timer.serialize(doc, timers);
                }
                root.appendChild(timers);
            }
            // With subsystemOnly the scene is written inline, so nested subsystems stay in this
            // one file; otherwise writeNode writes each subsystem to its own file while this
            // element is built.
            root.appendChild(writeScene(doc, system, folder, subsystemOnly));
            // The .sub files are already on disk at this point, so a failure before this line
            // leaves the project file as it was but may leave new .sub files beside it.
            try (FileOutputStream out = new FileOutputStream(file)) {
                write(doc, new StreamResult(out));
            }
            if (!subsystemOnly) {
                // Only a full project save clears the dirty flag; exporting a subsystem leaves it
                // as it was.
                project.projectDirty = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Without a display no dialog is shown, and the printed stack trace is the only
            // report.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, ex.toString(), file.getName(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The blocks Project.getNofBlocks counts, in this system and the ones nested in it.
     */
    private static int countBlocks(AFOSystemManager system) {
        // Example: two ordinary blocks, an IN and a Comment, plus a subsystem holding one block
        // and an OUT, count 2 + 1 = 3.
        int count = 0;
        for (AFONode node : system.getNodeList()) {
            switch (node.getBlockType()) {
                case Subsystem:
                    // The cast relies on every Subsystem-typed node being an AFOSystemManager.
                    count += countBlocks((AFOSystemManager) node);
                    break;
                case IN:
                case OUT:
                case Comment:
                case TeleportIn:
                    break;
                default:
                    count++;
            }
        }
        return count;
    }

    static Element writeScene(Document doc, AFOSystemManager system, File folder, boolean inline) throws Exception {
        Element sceneElement = doc.createElement(SCENE);
        // Nodes are written in node-list order, then the edges; readScene makes two separate
        // passes over the children, so it does not depend on this order.
        for (AFONode node : system.getNodeList()) {
            sceneElement.appendChild(writeNode(doc, node, folder, inline));
        }
        MyGraphPinScene scene = system.getSubSystemScene();
        for (AFOEdge edge : scene.getEdges()) {
            AFOPin source = scene.getEdgeSource(edge);
            AFOPin target = scene.getEdgeTarget(edge);
            // Edges that lack either end are left out of the file.
            if (source == null || target == null) {
                continue;
            }
            AFONode sourceNode = scene.getPinNode(source);
            AFONode targetNode = scene.getPinNode(target);
            Element edgeElement = doc.createElement(EDGE);
            setAttribute(doc, edgeElement, "source", sourceNode.getId());
            // Both the pin index and the pin id string are stored. findPin uses the index while it
            // still names the same pin id, and otherwise searches by id, so edges are kept even
            // when pins are reordered.
            setAttribute(doc, edgeElement, "sourcePin", "" + sourceNode.getPinList().indexOf(source));
            setAttribute(doc, edgeElement, "sourcePinID", source.getPinIDString());
            setAttribute(doc, edgeElement, "target", targetNode.getId());
            setAttribute(doc, edgeElement, "targetPin", "" + targetNode.getPinList().indexOf(target));
            setAttribute(doc, edgeElement, "targetPinID", target.getPinIDString());
            if (edge.getColor() != null) {
                // Stored as the signed ARGB int from getRGB; readScene rebuilds the colour with
                // its alpha.
                setAttribute(doc, edgeElement, "color", "" + edge.getColor().getRGB());
            }
            sceneElement.appendChild(edgeElement);
        }
        return sceneElement;
    }

    static Element writeNode(Document doc, AFONode node, File folder, boolean inline) throws Exception {
        Element element = doc.createElement(NODE);
        setAttribute(doc, element, "id", node.getId());
        setAttribute(doc, element, "type", node.getBlockType().toString());
        Point position = node.getWidget().getPreferredLocation();
        // A widget with no preferred location falls back to its current location.
        if (position == null) {
            position = node.getWidget().getLocation();
        }
        setAttribute(doc, element, "x", "" + position.x);
        setAttribute(doc, element, "y", "" + position.y);
        setAttribute(doc, element, "comment", node.getComment());
        if (!node.getAddressList().isEmpty()) {
            // Only the first address is stored; readNode passes it to assignAddress, which lays
            // out the range again.
            setAttribute(doc, element, "address", "" + node.getAddressList().get(0));
        }
        if (node instanceof AFOSystemManager) {
            AFOSystemManager subSystem = (AFOSystemManager) node;
            if (inline) {
                element.appendChild(writeScene(doc, subSystem, folder, true));
            } else {
                // Numbers come from the shared static counter, depth first. Example: a main scene
                // with subsystem A, which holds C, and a subsystem B writes SubSystem1 for A,
                // SubSystem2 for C and SubSystem3 for B.
                String fileName = "SubSystem" + (subSystemNumber++) + ".sub";
                // The subsystem keeps the file name it was last saved under.
                subSystem.setFileName(fileName);
                setAttribute(doc, element, "file", fileName);
                Document subDoc = newDocument();
                Element root = subDoc.createElement(ROOT_SUBSYSTEM);
                subDoc.appendChild(root);
                setAttribute(subDoc, root, "version", ValnoVikAboutBox.getCurrentVersion());
                setAttribute(subDoc, root, "nOfBlocks", "" + countBlocks(subSystem));
                root.appendChild(writeScene(subDoc, subSystem, folder, false));
                // Nested files also go into the top folder rather than a folder of their parent
                // .sub, which matches readNode resolving each name against the folder of the file
                // that refers to it.
                try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
                    write(subDoc, new StreamResult(out));
                }
            }
            // Subsystems return here; they get no subType, driverID or block-specific attributes.
            return element;
        }
        // Every node that is not a subsystem must be a GenericNode, or this cast throws and the
        // save fails.
        GenericNode block = (GenericNode) node;
        if (block.getSubType() != null) {
            setAttribute(doc, element, "subType", block.getSubType().toString());
        }
        if (block instanceof DeviceNode) {
            // The driver id is stored so that readNode can use it in place of subType when it
            // rebuilds the block.
            setAttribute(doc, element, "driverID", ((DeviceNode) block).getDeviceID());
        }
        // Block-specific attributes and children are added last to the same element, so a block
        // that used a name written above would overwrite it.
        block.serializeNode(doc, element);
        return element;
    }

    // ---------------------------------------------------------------- reading

    /**
     * Loads a whole project written by serialize into a new Project whose main scene is scene.
     */
    public static void deserialize(Project project, MyGraphPinScene scene, File file, boolean isSubSystem) throws Exception {
        // The header attributes are not read here; deserializeVersion and deserializeType are the
        // pre-reads for them.
        Element root = parse(file).getDocumentElement();
        AFOSystemManager system = findSystem(project, scene);
        for (Node child : getChildNode(root)) {
            if (child.getNodeName().equals(COMMON)) {
                project.deserialize(child);
            } else if (child.getNodeName().equals(TIMERS)) {
                for (Node timerNode : getChildNode(child)) {
                    // Each timer element needs a numeric id attribute; Integer.parseInt throws on
                    // a missing one and the load stops.
                    int id = Integer.parseInt(getAttributeValue(timerNode, "id"));
                    // The id also gives the timer its initial name, e.g. id 2 gives "Clock 2",
                    // before timer.deserialize reads the element.
                    AfoTimerEx timer = new AfoTimerEx(id, "Clock " + id, null, project, null);
                    timer.deserialize(timerNode);
                    project.addTimer(timer);
                }
            } else if (child.getNodeName().equals(SCENE)) {
                // keepIds is true, so the stored ids and addresses are reused when a project is
                // opened.
                readScene(project, system, (Element) child, file.getAbsoluteFile().getParentFile(), true);
            }
        }
    }

    /**
     * Reads the scene of a project or subsystem file into the existing system of target (subsystem
     * import, old-project import). Blocks get new ids; they keep their addresses where those are
     * free, else they get new ones.
     */
    public static void deserializeScene(Project project, MyGraphPinScene target, File file, boolean isSubSystem) throws Exception {
        Element root = parse(file).getDocumentElement();
        // Only the first Scene child is read; the Common and Timers parts of a project file are
        // ignored, and a file with no Scene adds nothing.
        Element sceneElement = getChildElement(root, SCENE);
        if (sceneElement != null) {
            // keepIds is false, so readNode passes no id and no stored address to
            // addElementToSystem.
            readScene(project, findSystem(project, target), sceneElement, file.getAbsoluteFile().getParentFile(), false);
        }
    }

    /**
     * Creates the blocks and subsystems of a Scene element in system, then its edges and, for a
     * subsystem, its pins.
     * keepIds keeps the stored ids and addresses (opening a project).
     */
    static void readScene(Project project, AFOSystemManager system, Element sceneElement, File folder, boolean keepIds) throws Exception {
        // Maps the ids in the file to the nodes just created, which carry new ids when keepIds is
        // false; the edges are resolved only through this map.
        Map<String, AFONode> nodesById = new HashMap<String, AFONode>();
        for (Node child : getChildNode(sceneElement)) {
            if (child.getNodeName().equals(NODE)) {
                AFONode node = readNode(project, system, (Element) child, folder, keepIds, null);
                if (node != null) {
                    // A block that could not be created is left out of the map, so its edges are
                    // skipped below; if an id appears twice, the later node replaces the earlier
                    // one.
                    nodesById.put(getAttributeValue(child, "id"), node);
                }
            }
        }
        MyGraphPinScene scene = system.getSubSystemScene();
        for (Node child : getChildNode(sceneElement)) {
            if (!child.getNodeName().equals(EDGE)) {
                continue;
            }
            AFONode sourceNode = nodesById.get(getAttributeValue(child, "source"));
            AFONode targetNode = nodesById.get(getAttributeValue(child, "target"));
            // Edges whose source or target was not created are dropped without notice.
            if (sourceNode == null || targetNode == null) {
                continue;
            }
            // A non-numeric stored pin index makes findPin throw NumberFormatException.
            AFOPin source = findPin(sourceNode, getAttributeValue(child, "sourcePin"), getAttributeValue(child, "sourcePinID"));
            AFOPin target = findPin(targetNode, getAttributeValue(child, "targetPin"), getAttributeValue(child, "targetPinID"));
            if (source == null || target == null) {
                continue;
            }
            // The edge id is built from the two pin ids: pins with ids p1 and p7 give "edgep1_p7".
            AFOEdge edge = new AFOEdge("edge" + source.getId() + "_" + target.getId(), "", null);
            String color = getAttributeValue(child, "color");
            if (color != null) {
                // The true flag keeps the alpha byte that getRGB wrote.
                edge.setColor(new Color(Integer.parseInt(color), true));
            }
            // The edge is added before its ends are set, and its widget is looked up only after
            // addEdge, which is when the scene creates it.
            scene.addEdge(edge);
            scene.setEdgeSource(edge, source);
            scene.setEdgeTarget(edge, target);
            if (edge.getColor() != null) {
                Widget edgeWidget = scene.findWidget(edge);
                if (edgeWidget instanceof ConnectionWidget) {
                    ((ConnectionWidget) edgeWidget).setLineColor(edge.getColor());
                }
            }
        }
        // the subsystem's pins, named after its IN and OUT blocks
        system.rescanIOPins();
        // Lays out the edge widgets created above and the pins that rescanIOPins created.
        scene.validate();
    }

    /**
     * The pin at the stored index when it carries the stored id string, else the pin with that id
     * string.
     */
    private static AFOPin findPin(AFONode node, String index, String pinID) {
        // Example: index "2" with id "OUT1" returns pins.get(2) if that pin is OUT1; if OUT1 has
        // moved to index 0, the loop finds it there. A null id accepts whatever pin is at the
        // index.
        List<AFOPin> pins = node.getPinList();
        if (index != null) {
            int i = Integer.parseInt(index);
            if (i >= 0 && i < pins.size() && (pinID == null || pinID.equals(pins.get(i).getPinIDString()))) {
                return pins.get(i);
            }
        }
        for (AFOPin pin : pins) {
            if (pinID != null && pinID.equals(pin.getPinIDString())) {
                return pin;
            }
        }
        return null;
    }

    /**
     * Re-creates one stored block or subsystem in system. position, when given, replaces the
     * stored one (paste).
     */
    static AFONode readNode(Project project, AFOSystemManager system, Element element, File folder, boolean keepIds, Point position) throws Exception {
        String type = getAttributeValue(element, "type");
        // A null id lets addElementToSystem choose a new one.
        String id = keepIds ? getAttributeValue(element, "id") : null;
        if (position == null) {
            // Without a given position, x and y must be stored; a missing one makes parseInt
            // throw.
            position = new Point(Integer.parseInt(getAttributeValue(element, "x")), Integer.parseInt(getAttributeValue(element, "y")));
        }
        String comment = getAttributeValue(element, "comment");

        // The type attribute is required; without it this line throws NullPointerException.
        if (type.equals(CommonDefinitions.blockTypes.Subsystem.toString())) {
            // The main system and nested subsystems use different addSubSystem overloads.
            if (system == project.getMainSystem()) {
                project.addSubSystem(position, id);
            } else {
                project.addSubSystem(system, position, id);
            }
            // The new subsystem is taken as the last one in the project's subsystem list.
            AFOSystemManager subSystem = project.getSubSystemList().get(project.getSubSystemList().size() - 1);
            if (comment != null) {
                subSystem.setComment(comment);
            }
            Element subScene = getChildElement(element, SCENE);
            File subFolder = folder;
            String fileName = getAttributeValue(element, "file");
            // An inline scene, as written for exports and the clipboard, is used ahead of a file
            // reference; a saved project's subsystem has only the file.
            if (subScene == null && fileName != null) {
                File subFile = new File(folder, fileName);
                subScene = getChildElement(parse(subFile).getDocumentElement(), SCENE);
                // Files referred to inside this subsystem are resolved against this file's folder.
                subFolder = subFile.getAbsoluteFile().getParentFile();
            }
            if (subScene != null) {
                // Recurses with the same keepIds, so nested blocks follow the same id and address
                // rule.
                readScene(project, subSystem, subScene, subFolder, keepIds);
            }
            return subSystem;
        }

        // params[1] holds the driver id or, if there is none, the subType, and it is null when
        // neither is stored.
        String[] params = new String[2];
        params[0] = type;
        params[1] = getAttributeValue(element, "driverID");
        if (params[1] == null) {
            params[1] = getAttributeValue(element, "subType");
        }
        String address = getAttributeValue(element, "address");
        Integer storedAddress = address == null ? null : Integer.valueOf(address);
        // The stored address is passed only when opening a project; imports and pastes pass null.
        GenericNode node = system.addElementToSystem(params, position, id, keepIds ? storedAddress : null, project.isDbEnabled(), true);
        if (node == null) {
            // If addElementToSystem returns null, the block is skipped, and readScene then drops
            // its edges too.
            return null;
        }
        if (comment != null) {
            node.setComment(comment);
        }
        node.deserializeNode(element);
        // deserializeNode may change the address space, so the range is laid out again.
        system.assignAddress(node, storedAddress, keepIds);
        return node;
    }

    // ---------------------------------------------------------------- copy and paste

    /**
     * One block, a subsystem with its scene inline, as XML text.
     */
    static String nodeToString(AFONode node) throws Exception {
        Document doc = newDocument();
        Element root = doc.createElement(ROOT_CLIPBOARD);
        doc.appendChild(root);
        // A null folder is never used, because inline writing creates no subsystem files.
        root.appendChild(writeNode(doc, node, null, true));
        StringWriter writer = new StringWriter();
        write(doc, new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Re-creates the block held by text (from nodeToString) in system at position, with a new id
     * and address. Null when the text holds no block.
     */
    static AFONode nodeFromString(Project project, AFOSystemManager system, String text, Point position) throws Exception {
        // Null or blank text, such as an empty clipboard, gives null without parsing.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Text that is not well-formed XML throws a parse exception to the caller.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        if (!doc.getDocumentElement().getNodeName().equals(ROOT_CLIPBOARD)) {
            // Any other root, such as that of a project file, is rejected.
            return null;
        }
        Element nodeElement = getChildElement(doc.getDocumentElement(), NODE);
        if (nodeElement == null) {
            return null;
        }
        // Pasted blocks always get new ids and addresses; a non-null position replaces the stored
        // one.
        return readNode(project, system, nodeElement, null, false, position);
    }

    // ---------------------------------------------------------------- plumbing

    /**
     * The system (main or subsystem) whose scene this is.
     */
    static AFOSystemManager findSystem(Project project, MyGraphPinScene scene) {
        // A scene that knows its system answers directly; otherwise the main system and then each
        // subsystem is compared by identity.
        if (scene.getSystemManager() != null) {
            return scene.getSystemManager();
        }
        if (project.getMainSystem().getSubSystemScene() == scene) {
            return project.getMainSystem();
        }
        for (AFOSystemManager system : project.getSubSystemList()) {
            if (system.getSubSystemScene() == scene) {
                return system;
            }
        }
        throw new IllegalArgumentException("Scene of no system of this project");
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static void write(Document doc, Result result) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indenting puts whitespace text between elements, which getChildNode skips when the file
        // is read.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), result);
    }
}
