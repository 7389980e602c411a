/*
 * Runs MainWindow end to end with a fresh window built before each test and disposed after it.
 * Buttons that open modal dialogs are clicked through invokeLater and the dialog is awaited with
 * waitFor, since invokeAndWait would block until the dialog closed. Drops are simulated by calling
 * the list's DropTarget directly with a synthetic event carrying a file list. find() and showing()
 * reach dialogs such as the file chooser or an option pane by component type, without holding
 * references to them.
 */
package org.talrara.findduplicates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talrara.findduplicates.gui.SelectSourcesPanel;
import org.talrara.findduplicates.gui.ViewResultsPanel;

/** Drives MainWindow through its panels' buttons, on the Swing event thread. */
public class MainWindowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainWindow window;
    private SelectSourcesPanel sources;
    private ViewResultsPanel results;

    @Before
    public void setUp() throws Exception {
        // The casts rely on the content pane holding the source card first and the results card
        // second.
        onEdt(() -> {
            window = new MainWindow();
            sources = (SelectSourcesPanel)window.getContentPane().getComponent(0);
            results = (ViewResultsPanel)window.getContentPane().getComponent(1);
        });
    }

    @After
    public void tearDown() throws Exception {
        // Disposing also releases the windows it owns, such as the progress dialog, before the
        // next test.
        onEdt(() -> window.dispose());
    }

    private static void onEdt(Runnable r) throws Exception {
        // invokeAndWait wraps an exception thrown in the Runnable, so a failed assertion inside it
        // still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, then checks once more so a timeout
        // fails with an assertion error.
        for(int i = 0; i < 200 && !condition.call(); ++i)
            Thread.sleep(50);
        assertTrue(condition.call());
    }

    private static <T> T find(Component c, Class<T> type) {
        // Depth-first over the component tree, returning the first match in child order.
        if(type.isInstance(c))
            return type.cast(c);
        if(c instanceof Container) {
            for(Component child : ((Container)c).getComponents()) {
                T found = find(child, type);
                if(found != null)
                    return found;
            }
        }
        return null;
    }

    /** The component of that type in a window that is showing, or null. */
    private static <T> T showing(Class<T> type) {
        for(Window w : Window.getWindows()) {
            // Hidden windows, such as a chooser already closed earlier in the test, are skipped.
            T found = w.isShowing() ? find(w, type) : null;
            if(found != null)
                return found;
        }
        return null;
    }

    private List<String> listed() {
        List<String> out = new ArrayList<String>();
        // Rows are the displayed strings, so folders carry their " [dir]" suffix.
        for(int i = 0; i < sources.sourceList.getModel().getSize(); ++i)
            out.add(sources.sourceList.getModel().getElementAt(i));
        return out;
    }

    private File file(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private void drop(File... files) throws Exception {
        // Offers only the Java file-list flavor, the one a file drop handler reads.
        final Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // The event uses the list's own drop target context at a point inside the list; acceptDrop
        // and dropComplete are overridden as no-ops because no real drag session exists.
        onEdt(() -> sources.sourceList.getDropTarget().drop(new DropTargetDropEvent(
                sources.sourceList.getDropTarget().getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return fileList.isDataFlavorSupported(flavor);
            }
            public Transferable getTransferable() {
                return fileList;
            }
            public void acceptDrop(int action) {
            }
            public void dropComplete(boolean success) {
            }
        }));
    }

    @Test
    public void startsOnTheSourcePanel() {
        assertTrue(sources.isVisible());
        assertFalse(results.isVisible());
    }

    @Test
    public void addButtonAddsChosenFilesAndFolders() throws Exception {
        File a = file("a", "a"), b = file("b", "b"), dir = tmp.newFolder("dir");
        // invokeLater rather than onEdt: the chooser is modal, so doClick blocks until it closes
        // and the test must reach the chooser meanwhile.
        SwingUtilities.invokeLater(() -> sources.addButton.doClick());
        waitFor(() -> showing(JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser chooser = showing(JFileChooser.class);
            // approveSelection closes the chooser as if its approve button were pressed, handing
            // back these three entries in this order.
            chooser.setSelectedFiles(new File[] { a, b, dir });
            chooser.approveSelection();
        });
        waitFor(() -> listed().size() == 3);
        // Files are listed by absolute path, folders with a " [dir]" suffix.
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath(),
                dir.getAbsolutePath() + " [dir]"), listed());
    }

    @Test
    public void droppedFilesAreAdded() throws Exception {
        File a = file("a", "a"), dir = tmp.newFolder("dir");
        drop(a, dir);
        assertEquals(Arrays.asList(a.getAbsolutePath(), dir.getAbsolutePath() + " [dir]"),
                listed());
    }

    @Test
    public void removeDropsTheSelectedRows() throws Exception {
        File a = file("a", "a"), b = file("b", "b"), c = file("c", "c");
        drop(a, b, c);
        onEdt(() -> {
            // Removing rows 0 and 2 must leave only b, showing a non-adjacent selection is
            // honored.
            sources.sourceList.setSelectedIndices(new int[] { 0, 2 });
            sources.removeButton.doClick();
        });
        assertEquals(Arrays.asList(b.getAbsolutePath()), listed());
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        drop(file("a", "a"), file("b", "b"));
        onEdt(() -> sources.clearButton.doClick());
        assertEquals(0, listed().size());
    }

    @Test
    public void findReportsIdenticalFilesAndBackReturnsToTheList() throws Exception {
        // As in the engine test, c matches a and b in size only and d differs in size, so only a
        // and b belong in the report.
        File a = file("a", "same"), b = file("b", "same");
        File c = file("c", "sane");
        file("d", "other size");
        // Dropping the folder makes the search walk it for files.
        drop(tmp.getRoot());
        SwingUtilities.invokeLater(() -> sources.findButton.doClick());
        // Both paths are awaited because the report may list them in either order.
        waitFor(() -> results.resultArea.getText().contains(b.getAbsolutePath())
                && results.resultArea.getText().contains(a.getAbsolutePath()));
        String report = results.resultArea.getText();
        // The header and first group label are checked exactly.
        assertTrue(report.startsWith("Report:\n[1] The following files are identical:\n"));
        assertFalse(report.contains(c.getAbsolutePath()));
        // No second group may appear.
        assertFalse(report.contains("[2]"));
        assertTrue(results.isVisible());

        onEdt(() -> results.backButton.doClick());
        assertTrue(sources.isVisible());
        // Back keeps the source list as it was before the search.
        assertEquals(Arrays.asList(tmp.getRoot().getAbsolutePath() + " [dir]"), listed());
    }

    @Test
    public void findWithoutDuplicatesSaysSo() throws Exception {
        // Sizes 1 and 2 differ, so the run ends without hashing anything.
        drop(file("a", "1"), file("b", "22"));
        // A busy event thread: so quick a run ends before the dialog shows, which must still close.
        JProgressBar bar = find(window.getOwnedWindows()[0], JProgressBar.class);
        onEdt(() -> {
            // A non-zero starting value makes a later reset of the bar count as a change, so the
            // listener fires.
            bar.setValue(1);
            bar.addChangeListener(e -> {
                try {
                    // Only the event thread is delayed, so the dialog's show request can still be
                    // queued when the run ends.
                    if(SwingUtilities.isEventDispatchThread())
                        Thread.sleep(500);
                } catch(InterruptedException ie) {
                }
            });
        });
        SwingUtilities.invokeLater(() -> sources.findButton.doClick());
        // The exact text a search without duplicates must produce.
        waitFor(() -> results.resultArea.getText().equals("Report:\nNo duplicates found.\n"));
        // No progress dialog may remain showing after the run.
        onEdt(() -> assertEquals(null, showing(ProgressDialog.class)));
    }

    @Test
    public void findWithAnEmptyListShowsAnErrorAndDoesNotRun() throws Exception {
        SwingUtilities.invokeLater(() -> sources.findButton.doClick());
        waitFor(() -> showing(JOptionPane.class) != null);
        onEdt(() -> {
            JOptionPane pane = showing(JOptionPane.class);
            assertEquals("No sources in list.", pane.getMessage());
            // Disposing the option pane's dialog lets the blocked doClick return.
            SwingUtilities.getWindowAncestor(pane).dispose();
        });
        // The error leaves the source card in front and the report empty.
        assertTrue(sources.isVisible());
        assertEquals("", results.resultArea.getText());
    }
}
