/*
 * Runs util.plhelper.Main in a child JVM with the test's own java binary and class path. It checks
 * the exit status and standard output: 0 plus one printed value per line when the arguments work,
 * 1 for a missing file or a wrong combination of arguments. Input files come from a per-test
 * temporary folder.
 */
package util.plhelper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tool as a user does: a separate java process started at util.plhelper.Main. */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the exit code as a string together with all of standard output; standard error is
     * discarded so only stdout is compared.
     */
    private String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "util.plhelper.Main"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read to the end before waitFor, so a child that fills its output pipe
        // cannot stall the test.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    private String write(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void locationModePrintsTheColumnOfEveryRowAfterTheSkippedOnes() throws Exception {
        String f = write("name;age\nalice;30\nbob;25\n");
        // Column 2 of every row after one skipped header line, with ; as the delimiter: 30 then
        // 25.
        String[] r = run("-file", f, "-col", "2", "-skip", "1", "-delimiter", ";");
        assertEquals("0", r[0]);
        assertEquals("30\n25\n", r[1]);
    }

    @Test
    public void stringModePrintsTheTextBetweenTheMarkers() throws Exception {
        String f = write("id=<42> ok\nnothing here\nid=<7>\n");
        // The middle line has no start marker, so it prints nothing; the other two lines each give
        // the text between the markers.
        String[] r = run("-file", f, "-start", "id=<", "-end", ">", "-exact");
        assertEquals("0", r[0]);
        assertEquals("42\n7\n", r[1]);
    }

    @Test
    public void aLineWithTheEndOnlyBeforeTheStartYieldsNothingAndAMissingFileExitsWithOne() throws Exception {
        // In the first line the only > comes before id=<, so it yields nothing; only the second
        // line gives 4.
        String f = write("a> id=<3\nid=<4>\n");
        String[] r = run("-file", f, "-start", "id=<", "-end", ">");
        assertEquals("0", r[0]);
        assertEquals("4\n", r[1]);
        // A missing file fails with 1 in string mode and in row mode alike.
        assertEquals("1", run("-file", f + ".none", "-start", "a")[0]);
        assertEquals("1", run("-file", f + ".none", "-row", "1")[0]);
    }

    @Test
    public void wrongArgumentsExitWithStatusOne() throws Exception {
        // A non-numeric row, a row without -file, and -row combined with -start each end with
        // status 1.
        assertEquals("1", run("-row", "x")[0]);
        assertEquals("1", run("-row", "1")[0]);
        assertEquals("1", run("-file", "f", "-row", "1", "-start", "a")[0]);
    }
}
