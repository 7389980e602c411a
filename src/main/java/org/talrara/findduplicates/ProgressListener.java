/*
 * Callback contract through which the search engine reports per-phase progress fractions and read
 * errors, and receives a hook for cancelling.
 */
package org.talrara.findduplicates;

public interface ProgressListener {
    public void reportGatherFilesProgress(double percentage);
    public void reportSizeMatchProgress(double percentage);
    public void reportHashProgress(double percentage);
    public void setCancelHandler(CancelHandler cancelHandler);
    public void reportNonCriticalError(String errorReport);
    
    public interface CancelHandler {
        public void actionCancel();
    }
}
