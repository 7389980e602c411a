/*
 * Modal progress window that implements ProgressListener. It maps each phase's fraction onto one
 * bar running from 0 to Integer.MAX_VALUE and shows which phase is running. Cancel and window
 * closing are forwarded to whichever cancel handler the engine last installed.
 */
package org.talrara.findduplicates;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.talrara.findduplicates.gui.ProgressPanel;

public class ProgressDialog extends JDialog implements ProgressListener {
    private static final String gatheringFilesString =
            "Gathering all files from directories...";
    private static final String sizeMatchString =
            "Matching file sizes...";
    private static final String hashString =
            "Calculating hash values where needed...";

    private ProgressPanel pPanel;
    /**
     * Compared by reference with the constant strings, so the label is set only when the phase
     * changes.
     */
    private String currentMessage = null;
    private CancelHandler cancelHandler = null;
    
    public ProgressDialog(Frame f) {
        super(f, "Progress...", true);
        this.pPanel = new ProgressPanel();
        pPanel.progressBar.setMinimum(0);
        pPanel.progressBar.setMaximum(Integer.MAX_VALUE);
        pPanel.progressBar.setStringPainted(true);
        // The button and closing the window only raise the cancel request; MainWindow hides the
        // dialog after the worker returns.
        pPanel.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if(cancelHandler != null)
                    cancelHandler.actionCancel();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                if(cancelHandler != null)
                    cancelHandler.actionCancel();
            }
        });
        
        add(pPanel);
        pack();
        setLocationRelativeTo(null);
        setResizable(false);
        reset();
    }

    public void reset() {
        pPanel.progressBar.setValue(0);
        currentMessage = gatheringFilesString;
        pPanel.statusLabel.setText(gatheringFilesString);
    }

    /**
     * A fraction of 1.0 gives 214748364, just below the 214748365 at which hashing starts.
     */
    public void reportGatherFilesProgress(double percentage) {
        /* Gathering files fills roughly the first tenth of the progress
         * bar (range 0 - 2^31-1). */
        pPanel.progressBar.setValue(0 +
                (int)(214748364.0*percentage));
        if(currentMessage != gatheringFilesString) {
            currentMessage = gatheringFilesString;
            pPanel.statusLabel.setText(currentMessage);
        }
    }

    /**
     * Only updates the label; the bar does not move during size matching.
     */
    public void reportSizeMatchProgress(double percentage) {
        if(currentMessage != sizeMatchString) {
            currentMessage = sizeMatchString;
            pPanel.statusLabel.setText(currentMessage);
        }
    }

    /**
     * 214748365 plus 1932735282 equals Integer.MAX_VALUE, so a fraction of 1.0 fills the bar
     * exactly.
     */
    public void reportHashProgress(double percentage) {
        /* Hashing fills the remaining part of the progress bar. */
        pPanel.progressBar.setValue(214748365 +
                (int)(1932735282.0*percentage));
        if(currentMessage != hashString) {
            currentMessage = hashString;
            pPanel.statusLabel.setText(currentMessage);
        }
    }
    
    /**
     * Each engine entry point replaces the handler, so Cancel reaches the phase currently running.
     */
    public void setCancelHandler(CancelHandler ch) {
        this.cancelHandler = ch;
    }

    public void reportNonCriticalError(String errorReport) {
        JOptionPane.showMessageDialog(this, errorReport, "Non critical error",
                JOptionPane.ERROR_MESSAGE);
    }
}
