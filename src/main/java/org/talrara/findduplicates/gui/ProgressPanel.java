package org.talrara.findduplicates.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Contents of ProgressDialog: the current phase, its progress and a cancel button.
 */
public class ProgressPanel extends JPanel {
    /**
     * A single space rather than empty text, so the label keeps one line of height before any
     * status is set.
     */
    public JLabel statusLabel = new JLabel(" ");
    public JProgressBar progressBar = new JProgressBar();
    public JButton cancelButton = new JButton("Cancel");

    public ProgressPanel() {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // ProgressDialog is packed once, before any status text is set.
        progressBar.setPreferredSize(new Dimension(400, 20));

        JPanel buttons = new JPanel();
        buttons.add(cancelButton);

        // Label above, bar in the middle, Cancel below.
        add(statusLabel, BorderLayout.NORTH);
        add(progressBar, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
