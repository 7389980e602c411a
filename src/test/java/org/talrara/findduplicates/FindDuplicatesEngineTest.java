/*
 * Checks FindDuplicatesEngine on real files in a temporary folder: grouping by equal content,
 * skipping files alone in their size, reporting unreadable files, the unknown-algorithm case,
 * folder walking and cancellation. Listener records errors and the last gather progress, and can
 * cancel through the handler the engine gives it, so tests check both the returned groups and what
 * was reported. Files are made with file() and groups compared as sets through files(), so order
 * within a group never matters.
 */
package org.talrara.findduplicates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindDuplicatesEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the engine reports; optionally cancels from its first report. */
    static class Listener implements ProgressListener {
        /**
         * When true, the first progress report of any phase cancels the run.
         */
        final boolean cancelOnFirstReport;
        /**
         * Must be set through setCancelHandler before any report when cancelOnFirstReport is true,
         * because report() calls it without a null check.
         */
        CancelHandler cancelHandler;
        /**
         * -1 means no gather progress has arrived yet.
         */
        double lastGatherProgress = -1;
        List<String> errors = new ArrayList<String>();

        Listener(boolean cancelOnFirstReport) {
            this.cancelOnFirstReport = cancelOnFirstReport;
        }

        private void report() {
            if(cancelOnFirstReport)
                cancelHandler.actionCancel();
        }

        public void reportGatherFilesProgress(double p) { lastGatherProgress = p; report(); }
        public void reportSizeMatchProgress(double p) { report(); }
        public void reportHashProgress(double p) { report(); }
        public void setCancelHandler(CancelHandler ch) { cancelHandler = ch; }
        public void reportNonCriticalError(String e) { errors.add(e); }
    }

    /**
     * Parent folders are created first so nested paths such as top/sub/deeper/d work; ASCII
     * content written as UTF-8 makes the file length equal the character count.
     */
    private File file(String path, String content) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static HashSet<File> files(FindDuplicatesEngine.Result r) {
        HashSet<File> out = new HashSet<File>();
        for(FindDuplicatesEngine.Entry e : r.matchingEntries)
            out.add(e.file);
        return out;
    }

    @Test
    public void groupsOnlyEqualContentAndNeverReadsAFileAloneInItsSize() throws IOException {
        // "same" and "sane" are both 4 bytes, so c shares a size with a and b and must be ruled
        // out by its hash, while d at 10 bytes is alone in its size.
        File a = file("a", "same"), b = file("b", "same"), c = file("c", "sane");
        File d = file("d", "other size");
        // A folder given as a file cannot be read; alone in its size, it must not be tried.
        File folder = tmp.newFolder("folder");
        Listener l = new Listener(false);
        // b comes last and apart from a, so grouping must not depend on input order.
        FindDuplicatesEngine.Result[] results = FindDuplicatesEngine.findDuplicates(
                new File[] { a, c, d, folder, b }, "SHA-1", l);
        assertEquals(1, results.length);
        assertEquals(new HashSet<File>(Arrays.asList(a, b)), files(results[0]));
        // No error shows the folder, alone in its size, was never opened.
        assertEquals(new ArrayList<String>(), l.errors);
    }

    @Test
    public void threeIdenticalFilesMakeOneGroupOfThree() throws IOException {
        File[] three = { file("x", "abc"), file("y", "abc"), file("z", "abc") };
        // A null listener must be accepted.
        FindDuplicatesEngine.Result[] results =
                FindDuplicatesEngine.findDuplicates(three, "MD5", null);
        assertEquals(1, results.length);
        assertEquals(3, results[0].matchingEntries.size());
    }

    @Test
    public void unreadableFileIsReportedAndMatchesNothing() throws IOException {
        File missing = new File(tmp.getRoot(), "gone");
        // missing is never created, so reading it fails; the two empty files share size 0 and
        // still form a group.
        File empty1 = file("e1", ""), empty2 = file("e2", "");
        Listener l = new Listener(false);
        FindDuplicatesEngine.Result[] results = FindDuplicatesEngine.findDuplicates(
                new File[] { missing, empty1, empty2 }, "MD5", l);
        assertEquals(1, l.errors.size());
        assertEquals(1, results.length);
        assertEquals(new HashSet<File>(Arrays.asList(empty1, empty2)), files(results[0]));
    }

    @Test
    public void unknownAlgorithmFailsOnlyWhenSomethingNeedsHashing() throws IOException {
        // Sizes are 1, 2 and 2: with only a and b no size is shared, nothing is hashed and the bad
        // name goes unnoticed, while adding c makes b and c share size 2 and forces hashing.
        File a = file("a", "1"), b = file("b", "22"), c = file("c", "33");
        assertEquals(0, FindDuplicatesEngine.findDuplicates(
                new File[] { a, b }, "NO-SUCH-HASH", null).length);
        try {
            FindDuplicatesEngine.findDuplicates(new File[] { a, b, c }, "NO-SUCH-HASH", null);
            fail("expected a RuntimeException");
        }
        catch(RuntimeException expected) {
        }
    }

    @Test
    public void resolveDirectoriesWalksSubfoldersButNotLinkedFolders() throws IOException {
        // Only top and deep should be found; o lies outside top and is reachable only through the
        // link.
        File top = file("top/t", "t"), deep = file("top/sub/deeper/d", "d");
        File outside = file("outside/o", "o");
        // The link inside top points at the folder holding o.
        Files.createSymbolicLink(new File(tmp.getRoot(), "top/link").toPath(),
                outside.getParentFile().toPath());
        Listener l = new Listener(false);
        File[] found = FindDuplicatesEngine.resolveDirectories(
                new File[] { new File(tmp.getRoot(), "top") }, l);
        assertEquals(new HashSet<File>(Arrays.asList(top, deep)),
                new HashSet<File>(Arrays.asList(found)));
        // Gather progress must end at exactly 1.0.
        assertEquals(1.0, l.lastGatherProgress, 1e-9);
    }

    @Test
    public void cancelStopsEachEntryPointAndTheNextCallRunsToItsEnd() throws IOException {
        File[] same = { file("a", "same"), file("b", "same") };
        // The temporary root holds a and b, so walking it has work to report.
        File[] sources = { tmp.getRoot() };
        // A cancelled run returns null rather than partial groups; the following call with no
        // listener must still give the one group, so cancellation does not carry over.
        assertNull(FindDuplicatesEngine.findDuplicates(same, "MD5", new Listener(true)));
        assertEquals(1, FindDuplicatesEngine.findDuplicates(same, "MD5", null).length);
        // The same holds for the folder walk: null when cancelled, a result on the next call.
        assertNull(FindDuplicatesEngine.resolveDirectories(sources, new Listener(true)));
        assertNotNull(FindDuplicatesEngine.resolveDirectories(sources, null));
    }
}
