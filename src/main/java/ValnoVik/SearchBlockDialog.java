/*
 * Finds blocks of the Project given and brings the chosen one into view. search asks the project
 * for blocks matching the typed text, by address or by comment as the radio buttons say, and fills
 * the list model; the renderer shows each node as block type, address list and comment. The Show
 * button, or a double click on a hit, passes the selected node to showBlock, which finds the
 * subsystem holding it, opens that subsystem unless it is the main one, then selects, focuses and
 * scrolls to the node in its scene.
 */
package ValnoVik;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import nodes.AFOSystemManager;
import nodes.MyGraphPinScene;
import nodes.Project;

import org.netbeans.api.visual.widget.Widget;

import sceneManager.AFONode;

/**
 * Searches the project's blocks by address (the block whose address range holds it) or by a text
 * in the comment, lists the hits, and shows the chosen one: it opens the subsystem that holds
 * it, selects it and scrolls its scene to it.
 */
public class SearchBlockDialog extends JDialog {

    private final Project project;
    /**
     * Kept in a field because search and showBlock build their messages after construction.
     */
    private final ResourceBundle message;
    final JTextField txtSearch = new JTextField(20);
    final JRadioButton optAddress = new JRadioButton();
    final JRadioButton optComment = new JRadioButton();
    final DefaultListModel<AFONode> results = new DefaultListModel<>();
    final JList<AFONode> listResults = new JList<>(results);

    public SearchBlockDialog(java.awt.Frame parent, boolean modal, Project project) {
        super(parent, modal);
        this.project = project;
        AppOptions options = new AppOptions();
        options.LoadOptions();
        message = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(options.language, options.country));
        setTitle(message.getString("cercablocco"));
        // Closing only hides the window, so the instance and its list of hits survive closing.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        optAddress.setText(message.getString("perindirizzo"));
        optComment.setText(message.getString("percommento"));
        ButtonGroup group = new ButtonGroup();
        group.add(optAddress);
        group.add(optComment);
        optAddress.setSelected(true);

        JButton btnSearch = new JButton(message.getString("cerca"));
        btnSearch.addActionListener(e -> search());
        JButton btnShow = new JButton(message.getString("mostra"));
        btnShow.addActionListener(e -> showBlock(listResults.getSelectedValue()));
        listResults.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click only selects; the second click of a double click shows the block
                // the first click selected.
                if (e.getClickCount() == 2) {
                    showBlock(listResults.getSelectedValue());
                }
            }
        });
        listResults.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // The model holds only AFONode values; the node stays the list value and only the
                // displayed text is replaced.
                AFONode node = (AFONode) value;
                String text = node.getBlockType() + " " + node.getAddressList() + " " + node.getComment();
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(txtSearch);
        top.add(optAddress);
        top.add(optComment);
        top.add(btnSearch);
        JScrollPane scroll = new JScrollPane(listResults);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnShow);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the search field runs the search rather than Show.
        getRootPane().setDefaultButton(btnSearch);
        setSize(520, 320);
    }

    /** Fills the list with the hits; a search with none says so. */
    void search() {
        // Emptied first, so a search with no hits also leaves the list empty.
        results.clear();
        String text = txtSearch.getText().trim();
        ArrayList<AFONode> found = optAddress.isSelected()
                ? project.searchBlocksByAddress(text)
                : project.searchBlocksByComment(text);
        for (AFONode node : found) {
            results.addElement(node);
        }
        if (found.isEmpty()) {
            JOptionPane.showMessageDialog(this, message.getString("nessunblocco"), message.getString("info"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Preselecting the first hit lets Show act without a click in the list.
            listResults.setSelectedIndex(0);
        }
    }

    /** Opens the system that holds the block, selects the block and scrolls to it. */
    void showBlock(AFONode node) {
        // Show pressed with nothing selected passes null, which is ignored.
        if (node == null) {
            return;
        }
        AFOSystemManager system = project.getSubSystemByBlock(node);
        // A block the project can't place in any subsystem is ignored without a message.
        if (system == null) {
            return;
        }
        try {
            // Only subsystems other than the main one are opened through their properties dialog
            // before the scene is used; a failure there shows the error and stops before the scene
            // is touched.
            if (system != project.getMainSystem()) {
                system.showPropertiesDialog();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, message.getString("errgenerale") + " " + ex, message.getString("er"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        MyGraphPinScene scene = system.getSubSystemScene();
        scene.setSelectedObjects(Collections.singleton(node));
        scene.setFocusedObject(node);
        // Validates the scene so the widget's bounds are up to date before they are converted
        // below.
        scene.validate();
        Widget widget = node.getWidget();
        JComponent view = scene.getView();
        if (widget != null && view != null && widget.getBounds() != null) {
            // The bounds are local to the widget, so they go first to scene coordinates and then
            // to the view's pixel coordinates, which scrollRectToVisible expects.
            Rectangle r = scene.convertSceneToView(widget.convertLocalToScene(widget.getBounds()));
            view.scrollRectToVisible(r);
        }
    }
}
