/*
 * Main window that uses a CardLayout to switch between a panel for choosing source files and
 * folders (card A) and a text report of duplicate groups (card B). sourceList holds the chosen
 * sources in the same order as the on-screen list, which removal relies on. A search runs both
 * engine stages on a worker thread while the modal ProgressDialog serves as listener and cancel
 * route. The worker then writes the groups into the report and shows card B.
 */
package org.talrara.findduplicates;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.iharder.dnd.FileDrop;

import org.talrara.findduplicates.gui.SelectSourcesPanel;
import org.talrara.findduplicates.gui.ViewResultsPanel;

public class MainWindow extends JFrame {
    private SelectSourcesPanel ssPanel;
    private ViewResultsPanel vrPanel;
    private ProgressDialog pDialog;
    private CardLayout layout;
    private JFileChooser jfc;
    /**
     * Order must match the rows shown in ssPanel.sourceList, since removal maps selected row
     * indices back to positions here.
     */
    private LinkedList<File> sourceList = new LinkedList<File>();

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }

    public MainWindow() {
        super("FindDuplicates 0.81");
        this.ssPanel = new SelectSourcesPanel();
        this.vrPanel = new ViewResultsPanel();
        this.pDialog = new ProgressDialog(this);
        this.layout = new CardLayout();

        ssPanel.addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                actionAddSource();
            }
        });

        ssPanel.removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                actionRemoveSource();
            }
        });

        ssPanel.clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                actionClearSources();
            }
        });

        ssPanel.findButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                actionFindDuplicates();
            }
        });

        vrPanel.backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Back returns to the sources card with the current sources kept, so a search can
                // be rerun.
                layout.show(getContentPane(), "A");
            }
        });
        vrPanel.exitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                System.exit(0);
            }
        });

        // Dropped files and folders are appended the same way as chooser selections; an empty drop
        // is ignored.
        new FileDrop(ssPanel, new FileDrop.Listener() {
            @Override
            public void filesDropped(File[] files) {
                if(files.length > 0)
                    addFilesToList(files);
            }
        });

        // Cards are registered under A and B, the keys the button handlers and the search use to
        // switch views.
        getContentPane().setLayout(layout);
        getContentPane().add(ssPanel, "A");
        getContentPane().add(vrPanel, "B");

        layout.show(getContentPane(), "A");

        /* Compute ideal size from child components' preferred sizes. */
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public void actionAddSource() {
        // The chooser is built once on first use and reused, so it keeps its last directory
        // between additions.
        if(jfc == null) {
            jfc = new JFileChooser();
            jfc.setMultiSelectionEnabled(true);
            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }

        int retVal = jfc.showOpenDialog(MainWindow.this);
        if(retVal == JFileChooser.APPROVE_OPTION) {
            addFilesToList(jfc.getSelectedFiles());
        }
    }

    /**
     * Appends without checking for repeats, then redraws the list.
     */
    private void addFilesToList(File[] files) {
        for(File f : files)
            sourceList.add(f);

        refreshSourceList();
    }

    /**
     * Rebuilds sourceList keeping only entries whose position is not among the selected rows. For
     * sources [a, b, c] with rows 0 and 2 selected, only b remains; with nothing selected the list
     * is unchanged.
     */
    public void actionRemoveSource() {
        LinkedList<File> previousSources = new LinkedList<File>();
        previousSources.addAll(sourceList);
        sourceList.clear();
        int[] selectedIndices =
                ssPanel.sourceList.getSelectedIndices();

        int index = 0;
        for(File f : previousSources) {
            boolean matches = false;
            for(int i = 0; i < selectedIndices.length; ++i) {
                if(selectedIndices[i] == index)
                    matches = true;
            }
            if(matches == false)
                sourceList.add(f);
            ++index;
        }
        
        refreshSourceList();
    }

    public void actionClearSources() {
        sourceList.clear();
        refreshSourceList();
    }

    public void actionFindDuplicates() {
        // At least one source is needed; otherwise only an error dialog is shown.
        if(sourceList.isEmpty()) {
            JOptionPane.showMessageDialog(MainWindow.this, "No sources in list.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    File[] fileArray = FindDuplicatesEngine.resolveDirectories(
                            sourceList.toArray(new File[sourceList.size()]),
                            pDialog);
                    // A null array means the gather phase was cancelled, so the dialog is just
                    // hidden.
                    if(fileArray != null) {
                        try {
                            // The combo box's selected item text is passed directly as the
                            // MessageDigest algorithm name.
                            FindDuplicatesEngine.Result[] results =
                                    FindDuplicatesEngine.findDuplicates(fileArray,
                                    ssPanel.hashAlgorithmBox.getSelectedItem().toString(),
                                    pDialog);
                            pDialog.setVisible(false);

                            // Null results likewise mean cancellation, and the window stays on the
                            // sources card.
                            if(results != null) { // Finished
                                layout.show(getContentPane(), "B");
                                vrPanel.resultArea.setText("");
                                vrPanel.resultArea.append("Report:\n");
                                if(results.length == 0)
                                    vrPanel.resultArea.append("No duplicates found.\n");
                                else {
                                    // Groups are numbered from 1 in the order the engine returned
                                    // them, each followed by its members' absolute paths.
                                    int identicalNo = 1;
                                    for(FindDuplicatesEngine.Result r : results) {
                                        vrPanel.resultArea.append("[" + identicalNo++ + "] The following files are " +
                                                "identical:\n");
                                        for(FindDuplicatesEngine.Entry e : r.matchingEntries) {
                                            vrPanel.resultArea.append("    " +
                                                    e.file.getAbsolutePath() +
                                                    "\n");
                                        }
                                    }
                                }
                            }
                        } catch(Exception e) { // Catch all.
                            // This also covers the RuntimeException thrown for an unknown hash
                            // algorithm.
                            JOptionPane.showMessageDialog(getContentPane(),
                                    e.toString(), "Exception",
                                    JOptionPane.ERROR_MESSAGE);
                            e.printStackTrace();
                            pDialog.setVisible(false);
                        }
                    }
                    else
                        pDialog.setVisible(false);
                }
            };

            // The thread starts from the event queue, so only once the modal dialog is showing;
            // setVisible(true) blocks here until the worker hides it.
            SwingUtilities.invokeLater(new Thread(runnable)::start);
            // Reset before showing so every run starts with an empty bar and the gathering
            // message.
            pDialog.reset();
            pDialog.setVisible(true);
        }
    }

    /**
     * Redraws the list from sourceList, marking folders with a [dir] suffix; row i always shows
     * entry i of sourceList.
     */
    public void refreshSourceList() {
        String[] out = new String[sourceList.size()];
        int i = 0;

        for(File f : sourceList) {
            String path = f.getAbsolutePath();
            if(f.isDirectory())
                out[i++] = path + " [dir]";
            else
                out[i++] = path;
        }
        ssPanel.sourceList.setListData(out);
    }

}
