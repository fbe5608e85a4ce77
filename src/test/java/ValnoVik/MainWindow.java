package ValnoVik;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import nodes.BoardsTypesAndDescription.BoardType;
import nodes.Project;

import org.jdesktop.application.Application;

/**
 * Test helper: starts the program once per test JVM as its README command does (ValnoVikApp),
 * hands out its main window, runs its actions on the event thread and answers the dialogs they
 * open, as a user would.
 */
public final class MainWindow {

    private static ValnoVikView view;

    private MainWindow() {
    }

    /** The main window of the started program; the first call starts it. */
    static synchronized ValnoVikView view() throws Exception {
        if (view == null) {
            Application.launch(ValnoVikApp.class, new String[0]);
            // launch queues the start on the event thread; once this empty task has run, startup is done.
            SwingUtilities.invokeAndWait(() -> { });
            view = (ValnoVikView) ValnoVikApp.getApplication().getMainView();
            waitFor(() -> view.getFrame().isShowing(), 10000);
        }
        return view;
    }

    /**
     * Runs task on the event thread and returns its result; dialogs it opens are answered by
     * Answers. A task still blocked after a minute (a dialog nobody answers) fails the test.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            throw new AssertionError(ex.getCause());
        }
    }

    static void run(ThrowingRunnable task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static Project project() throws Exception {
        return field(view(), "project");
    }

    static JTabbedPane tabs() throws Exception {
        return field(view(), "projectsTabbedPane");
    }

    /** The component of the main window with this name (initComponents names them). */
    @SuppressWarnings("unchecked")
    static <T extends Component> T named(String name) throws Exception {
        Component found = find(view().getFrame().getRootPane(), c -> name.equals(c.getName()));
        if (found == null) {
            throw new AssertionError("no component named " + name);
        }
        return (T) found;
    }

    static Component find(Component root, Predicate<Component> which) {
        if (which.test(root)) {
            return root;
        }
        if (root instanceof javax.swing.JMenu) {
            for (Component c : ((javax.swing.JMenu) root).getMenuComponents()) {
                Component found = find(c, which);
                if (found != null) {
                    return found;
                }
            }
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                Component found = find(c, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A showing window of this type, or null. */
    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** Closes every window the test left open, but the main window. */
    static void closeOtherWindows() throws Exception {
        Window main = view().getFrame();
        run(() -> {
            for (Window w : Window.getWindows()) {
                if (w != main && w.isShowing()) {
                    w.setVisible(false);
                }
            }
        });
    }

    /** Closes the open project without a save prompt, so each test starts from an empty window. */
    static void closeProject() throws Exception {
        Project p = project();
        if (p != null) {
            p.projectDirty = false;
            run(() -> view().closeProject());
        }
        closeOtherWindows();
    }

    /** New project through the File > New dialog: name, location and board, then OK. */
    static Project newProject(String name, File location, BoardType board) throws Exception {
        closeProject();
        Answers answers = new Answers().window(NewProjectDialog.class, d -> {
            d.txtProjectName.setText(name);
            d.txtProjectLocation.setText(location.getPath());
            d.comboBoard.setSelectedIndex(board.ordinal());
            d.btnOk.doClick();
        });
        run(() -> view().newProjectAction());
        answers.assertDone();
        return project();
    }

    /**
     * Answers the dialogs an action opens, in order: each step waits for a showing window it
     * matches and that no earlier step handled, acts on it and moves on.
     */
    static final class Answers {
        private final Deque<Step> steps = new ArrayDeque<>();
        private final Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Timer timer = new Timer(50, e -> poll());

        Answers() {
            timer.start();
        }

        private static final class Step {
            final Predicate<Window> which;
            final Consumer<Window> act;

            Step(Predicate<Window> which, Consumer<Window> act) {
                this.which = which;
                this.act = act;
            }
        }

        <T extends Window> Answers window(Class<T> type, Consumer<T> act) {
            synchronized (steps) {
                steps.add(new Step(type::isInstance, w -> act.accept(type.cast(w))));
            }
            return this;
        }

        /** The next option pane gets the option with this index (its buttons, left to right). */
        Answers option(int index) {
            return option(index, w -> optionPane(w) != null);
        }

        /** The same, for the next option pane whose message is the bundle's text for key, in any language. */
        Answers option(int index, String key) {
            return option(index, w -> saying(w, key));
        }

        private Answers option(int index, Predicate<Window> which) {
            synchronized (steps) {
                steps.add(new Step(which, w -> {
                    JOptionPane pane = optionPane(w);
                    Object[] options = pane.getOptions();
                    pane.setValue(options != null ? options[index] : Integer.valueOf(index));
                }));
            }
            return this;
        }

        /** The next file chooser selects this file and approves. */
        Answers file(File file) {
            synchronized (steps) {
                steps.add(new Step(w -> fileChooser(w) != null, w -> {
                    JFileChooser chooser = fileChooser(w);
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }));
            }
            return this;
        }

        private void poll() {
            synchronized (steps) {
                Step step = steps.peek();
                if (step == null) {
                    return;
                }
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && !handled.contains(w) && step.which.test(w)) {
                        handled.add(w);
                        steps.poll();
                        // Later, so that a modal dialog the answer opens does not hold up this timer.
                        SwingUtilities.invokeLater(() -> step.act.accept(w));
                        return;
                    }
                }
            }
        }

        /** Fails when a dialog the test expected never came. */
        void assertDone() {
            timer.stop();
            synchronized (steps) {
                if (!steps.isEmpty()) {
                    steps.clear();
                    throw new AssertionError("an expected dialog did not open");
                }
            }
        }

        /** Stops answering; for a dialog that opens only when the job goes wrong. */
        void stop() {
            timer.stop();
            synchronized (steps) {
                steps.clear();
            }
        }

        /** Waits (off the event thread) until every step has been answered. */
        void await(long timeoutMs) throws InterruptedException {
            waitFor(() -> {
                synchronized (steps) {
                    return steps.isEmpty();
                }
            }, timeoutMs);
            timer.stop();
        }
    }

    /** Whether w is an option pane whose message starts with the Italian or English text of key. */
    static boolean saying(Window w, String key) {
        JOptionPane pane = optionPane(w);
        if (pane == null || !(pane.getMessage() instanceof String)) {
            return false;
        }
        String message = (String) pane.getMessage();
        for (String language : new String[]{"it", "en"}) {
            ResourceBundle bundle = ResourceBundle.getBundle("nodes.resources/MessagesBundle", new Locale(language));
            if (message.startsWith(bundle.getString(key))) {
                return true;
            }
        }
        return false;
    }

    static JOptionPane optionPane(Window w) {
        return (JOptionPane) find(w, c -> c instanceof JOptionPane);
    }

    static JFileChooser fileChooser(Window w) {
        return (JFileChooser) find(w, c -> c instanceof JFileChooser);
    }
}
