/*
 * Lays out the source-selection card: a scrollable list of sources above one row holding the Add,
 * Remove and Clear buttons, a labelled hash algorithm choice and the Find button. The panel
 * registers no listeners, so its owner wires every button and reads the list and the selected
 * algorithm through these public fields.
 */
package org.talrara.findduplicates.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Card "A" of MainWindow: the list of files and folders to search, its buttons and the choice of
 * hash algorithm.
 */
public class SelectSourcesPanel extends JPanel {
    public JList<String> sourceList = new JList<String>();
    public JButton addButton = new JButton("Add...");
    public JButton removeButton = new JButton("Remove");
    public JButton clearButton = new JButton("Clear");
    public JButton findButton = new JButton("Find duplicates");
    /** Standard MessageDigest names that every JDK provides. */
    public JComboBox<String> hashAlgorithmBox =
            new JComboBox<String>(new String[] { "MD5", "SHA-1", "SHA-256" });

    public SelectSourcesPanel() {
        super(new BorderLayout());
        // Multiple-interval selection lets Remove act on scattered rows at once, such as indices 0
        // and 2 with index 1 kept.
        sourceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Twelve visible rows set the preferred height of the scroll pane around the list.
        sourceList.setVisibleRowCount(12);

        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(clearButton);
        buttons.add(new JLabel("Hash algorithm:"));
        buttons.add(hashAlgorithmBox);
        buttons.add(findButton);

        add(new JScrollPane(sourceList), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
