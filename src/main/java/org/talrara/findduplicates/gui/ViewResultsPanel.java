/*
 * Shows the report of a finished search in a scrollable text area with Back and Exit buttons below
 * it; nothing here handles the buttons or fills the text, so the owning window does both.
 */
package org.talrara.findduplicates.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Card "B" of MainWindow: the report of a finished search.
 */
public class ViewResultsPanel extends JPanel {
    public JTextArea resultArea = new JTextArea(20, 60);
    public JButton backButton = new JButton("Back");
    public JButton exitButton = new JButton("Exit");

    public ViewResultsPanel() {
        super(new BorderLayout());
        // The report can still be selected but not typed into.
        resultArea.setEditable(false);

        JPanel buttons = new JPanel();
        buttons.add(backButton);
        buttons.add(exitButton);

        add(new JScrollPane(resultArea), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
