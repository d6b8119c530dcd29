/*
 * Tests the file extractors on small files written to a temporary folder. ExtractorLocationBased
 * takes a row, a count of skipped rows, a flag for keeping empty lines, a column and a delimiter.
 * ExtractorStringBased takes start and end markers and an exact-match flag. The cases cover how
 * empty lines are counted, rows beyond the end and case handling.
 */
package util.plhelper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new file, which TemporaryFolder deletes after the test.
     */
    private String write(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void skippedRowsCountEmptyLinesOnlyWhenAsked() throws Exception {
        String f = write("h\n\na,1\nb,2\n");
        // Empty lines dropped: rows are h, a,1, b,2; skipping one leaves a and b.
        assertEquals(Arrays.asList("a", "b"), new ExtractorLocationBased(f, -1, 1, false, 1, ",").getExtractedData());
        // Empty lines kept: skipping two (h and the blank) leaves a and b; row 5 less one skipped row is "b,2".
        assertEquals(Arrays.asList("a", "b"), new ExtractorLocationBased(f, -1, 2, true, 1, ",").getExtractedData());
        // The same file, reading column 2 instead of column 1.
        assertEquals(Arrays.asList("2"), new ExtractorLocationBased(f, 5, 1, true, 2, ",").getExtractedData());

        String s = write("\nx\ny\n");
        // Same file and row; only the empty-line flag differs, so the leading blank line changes
        // the result, and the kept line ends with its newline.
        assertEquals(Arrays.asList("y\n"), new ExtractorStringBased(s, 2, true, "", "", false).getOutput());
        assertEquals(Arrays.asList(""), new ExtractorStringBased(s, 2, false, "", "", false).getOutput());
    }

    @Test
    public void rowOutOfRangeGivesNothing() throws Exception {
        String f = write("a,1\n");
        // The file has one row, so asking for row 3 gives an empty list and no exception.
        assertEquals(Collections.emptyList(), new ExtractorLocationBased(f, 3, 0, false, 1, ",").getExtractedData());
    }

    @Test
    public void exactMatchingIsCaseSensitiveAndPartialIsNot() throws Exception {
        String f = write("Value: <A>\nvalue: <b>\n");
        // Exact matching finds only the lowercase line and returns the text after the start
        // marker, since the end marker is empty.
        assertEquals(Arrays.asList("<b>"), new ExtractorStringBased(f, "value: ", "", true).getOutput());
        // Without exact matching, the upper-case markers still match both lines, and only the text
        // between < and > is returned.
        assertEquals(Arrays.asList("A", "b"), new ExtractorStringBased(f, "VALUE: <", ">", false).getOutput());
    }
}
