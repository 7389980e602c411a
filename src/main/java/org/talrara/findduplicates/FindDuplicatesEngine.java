/*
 * Finds groups of byte-identical files in two stages. resolveDirectories expands the user's
 * selection into a flat list of regular files. findDuplicates then buckets that list by length,
 * hashes only files whose length is shared, and splits each bucket into Result groups of equal
 * digests. Both entry points clear and then poll the one static abort flag, which the cancel
 * handler they install on the ProgressListener sets from another thread; either returns null once
 * it is set. Progress goes out through the listener as a fraction between 0 and 1 for each phase.
 */
package org.talrara.findduplicates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class FindDuplicatesEngine {
    /**
     * One group of files judged identical; the groups findDuplicates returns each hold two or more
     * entries.
     */
    public static class Result {
        public final List<Entry> matchingEntries;

        public Result() {
            this.matchingEntries = new Vector<Entry>();
        }

        /**
         * Keeps the given list itself as the group, so entries later removed from that list also
         * leave the Result.
         */
        public Result(List<Entry> matchingEntries) {
            this.matchingEntries = matchingEntries;
        }
    }

    /**
     * A candidate file with its length captured when the entry is built, and its digest, which
     * stays null until hashing succeeds.
     */
    public static class Entry {
        public File file;
        public long size;
        public byte[] hash;

        public Entry(File file) {
            this.file = file;
            this.size = file.length();
            this.hash = null;
        }
    }

    /**
     * Shared by both entry points and written by cancel handlers on another thread; volatile so
     * the worker loops see the change at their next check.
     */
    private static volatile boolean abort = false;

    public static Result[] findDuplicates(File[] filesToSearch,
            String hashFunction, ProgressListener listener) {
        // Cleared first so that a cancel left over from an earlier run does not end this one at
        // once.
        FindDuplicatesEngine.abort = false;
        if (listener != null) {
            listener.setCancelHandler(new ProgressListener.CancelHandler() {
                @Override
                public void actionCancel() {
                    abort = true;
                }
            });
        }

        /* First sort each file into files of identical sizes. */
        Hashtable<Long, LinkedList<File>> sameSizeFiles =
                new Hashtable<Long, LinkedList<File>>();

        // sizeGroups keeps the buckets in the order their sizes were first seen, which the
        // Hashtable alone does not preserve.
        LinkedList<LinkedList<File>> sizeGroups = new LinkedList<LinkedList<File>>();
        int filesSorted = 0;
        for (File f : filesToSearch) {
            Long size = f.length();

            // The first file of a given length creates the bucket and appends it to sizeGroups;
            // later files of that length join it.
            LinkedList<File> fileList = sameSizeFiles.get(size);
            if (fileList == null) {
                fileList = new LinkedList<File>();
                sameSizeFiles.put(size, fileList);
                sizeGroups.addLast(fileList);
            }
            fileList.addLast(f);
            if (listener != null) {
                listener.reportSizeMatchProgress(++filesSorted
                        / (double)filesToSearch.length);
            }
        }
        LinkedList<Result> resultList = new LinkedList<Result>();
        for (LinkedList<File> sizeGroup : sizeGroups) {
            // Single-member buckets cannot hold a duplicate and are dropped without being read.
            if (sizeGroup.size() > 1) {
                Result r = new Result(new LinkedList<Entry>());
                for (File f : sizeGroup) {
                    Entry e = new Entry(f);
                    r.matchingEntries.add(e);
                }

                resultList.addLast(r);
            }
        }

        /* Now start calculating hashes */
        long bytesHashCalculated = 0;
        long totalBytesToHash = 0;
        // Sums only the lengths of candidate files, so the hash-phase fraction reflects the bytes
        // that will actually be read.
        for (Result r : resultList) {
            for (Entry e : r.matchingEntries) {
                totalBytesToHash += e.file.length();
            }
        }

        // Created for the first candidate group and reused with a reset per file; if no two files
        // share a length, the algorithm name is never looked up, so an unknown name raises no
        // error.
        MessageDigest hash = null; // Lazy
        byte[] inputBuffer = new byte[8192];

        LinkedList<Result> tempNewResultList = new LinkedList<Result>();
        for (Result r : resultList) {
            if (abort) {
                return null;
            }
            if (hash == null) {
                try {
                    hash = MessageDigest.getInstance(hashFunction);
                }
                catch (NoSuchAlgorithmException nsae) {
                    // This unchecked exception ends the whole search, so the caller sees it
                    // instead of a result or null.
                    throw new RuntimeException("Algorithm " + hashFunction
                            + " not found on system!");
                }
            }

            if (listener != null) {
                listener.reportHashProgress(bytesHashCalculated
                        / (double)totalBytesToHash);
            }

            for (Entry e : r.matchingEntries) {
                if (abort) {
                    return null;
                }
                FileInputStream fis = null;
                // Reading is bounded by the length recorded in the Entry, not by end of stream,
                // and stops once at least that many bytes are hashed. Zero-length files skip the
                // loop and all get the digest of empty input, so every empty file in a bucket
                // matches the others.
                final long bytesToHashForFile = e.size;
                long bytesHashedForFile = 0;
                try {
                    fis = new FileInputStream(e.file);

                    hash.reset();

                    int bytesRead;
                    while (bytesHashedForFile < bytesToHashForFile) {
                        if (abort) {
                            fis.close();
                            return null;
                        }
                        bytesRead = fis.read(inputBuffer);

                        // A stream ending before the recorded length means the file shrank; the
                        // digest of what was read is still stored below.
                        if (bytesRead == -1) {
                            System.err.println("WARNING: File " + e.file
                                    + " seems to have been updated "
                                    + "during run time...");
                            break;
                        }

                        bytesHashedForFile += bytesRead;
                        hash.update(inputBuffer, 0, bytesRead);
                        bytesHashCalculated += bytesRead;

                        if (listener != null) {
                            listener.reportHashProgress(bytesHashCalculated
                                    / (double)totalBytesToHash);
                        }
                    }
                    fis.close();

                    // digest() also resets the MessageDigest, leaving it ready for the next file.
                    e.hash = hash.digest();
                }
                catch (IOException ioe) {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (Exception e2) {
                            // Discard this exception
                        }
                    }

                    if (listener != null) {
                        listener.reportNonCriticalError(ioe.toString());
                    }

                    bytesHashCalculated += (bytesToHashForFile -
                            bytesHashedForFile);
                    if (listener != null) {
                        listener.reportHashProgress(bytesHashCalculated
                                / (double)totalBytesToHash);
                    }
                }
            }

            if (abort) {
                return null;
            }
            /* Now that all hashes are calculated, let's go through the list
             * again and see which we have that are identical. */
            for (int i = 0; i < r.matchingEntries.size(); ++i) {
                Entry e = r.matchingEntries.get(i);
                Result subResult = null;
                for (int j = i + 1; j < r.matchingEntries.size(); ++j) {
                    Entry e2 = r.matchingEntries.get(j);
                    if (equals(e.hash, e2.hash)) {
                        if (subResult == null) {
                            subResult = new Result();
                            subResult.matchingEntries.add(e);
                        }
                        subResult.matchingEntries.add(e2);
                        r.matchingEntries.remove(j);
                        --j;
                    }
                }

                // Only entries with at least one match produce a group, so lone digests and
                // unhashed entries leave nothing in the result.
                if (subResult != null) {
                    tempNewResultList.add(subResult);
                }
            }
        }

        // Compile tempNewResultList into array and return the result.
        return tempNewResultList.toArray(new Result[tempNewResultList.size()]);
    }

    /**
     * Expands the selection into regular files, returning null instead of a partial list when
     * cancelled.
     */
    public static File[] resolveDirectories(File[] selectedSources, ProgressListener listener) {
        abort = false;
        if(listener != null) {
            listener.setCancelHandler(new ProgressListener.CancelHandler() {
                @Override
                public void actionCancel() {
                    abort = true;
                }
            });
        }

        LinkedList<File> files = new LinkedList<File>();

        resolveDirectoriesInternal(files, selectedSources, listener, 0, 1.0);

        if(abort)
            return null;

        return files.toArray(new File[files.size()]);
    }

    /**
     * Walks depth first, appending each regular file to fileList. The progress slice from
     * progressDirOffset to progressDirOffset plus progressDirDelta is split evenly among the
     * entries, and a subdirectory splits its entry's share again. With two sources of 0.5 each, a
     * first source holding four files reports 0.125 up to 0.5 during its walk, then 0.5 again once
     * the parent steps past it.
     */
    private static void resolveDirectoriesInternal(LinkedList<File> fileList,
            File[] files, ProgressListener listener, double progressDirOffset,
            double progressDirDelta) {
        /* Subdivide the progressDirDelta by this amount each iteration to
         * decide how much to increment the progress bar each step. */
        final double deltaPerFile = progressDirDelta / files.length;

        for (File file : files) {
            if (abort) {
                return;
            }
            try {
                // Descends only when the canonical and absolute paths agree, so a directory
                // reached through a symbolic link, or named with . or .. parts, is neither walked
                // nor added.
                if (file.isDirectory() &&
                        file.getCanonicalPath().equals(file.getAbsolutePath())) {
                    File[] subFiles = file.listFiles();
                    if (subFiles != null) {
                        resolveDirectoriesInternal(fileList, subFiles, listener,
                               progressDirOffset, deltaPerFile);
                    }
                    else {
                        System.err.println("Could not read contents of \"" +
                                file + "\"");
                    }
                }
                else if (file.isFile()) {
                    fileList.add(file);
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                // Skip this file
            }
            // The local offset advances whether the entry was walked, added or skipped, so the bar
            // still moves past failures.
            progressDirOffset += deltaPerFile;
            if (listener != null) {
                listener.reportGatherFilesProgress(progressDirOffset);
            }
        }

    }

    /**
     * Collects every non-directory below file, with no canonical-path check and no progress
     * reporting; file must list successfully, as the listing is iterated without a null check.
     */
    private static void resolveTree(File file, LinkedList<File> fileList) {
        File[] filesInDir = file.listFiles();

        for (File f : filesInDir) {
            if (abort) {
                return;
            }
            if (f.isDirectory()) {
                resolveTree(f, fileList);
            }
            else {
                fileList.add(f);
            }
        }
    }

    /**
     * Byte-wise comparison in which a null on either side counts as unequal, so two entries that
     * both failed to hash never pair up.
     */
    private static boolean equals(byte[] lhs, byte[] rhs) {
        if (lhs == null || rhs == null) {
            return false;
        }
        if (lhs.length != rhs.length) {
            return false;
        }

        for (int i = 0; i < lhs.length; ++i) {
            if (lhs[i] != rhs[i]) {
                return false;
            }
        }

        return true;
    }
}
