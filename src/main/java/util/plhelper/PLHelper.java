/*
 * Parses the arguments of a command-line text extractor, checks that they fit one of two modes,
 * runs the matching extractor and prints each result on its own line. Any bad input prints the
 * problem and the usage text to standard error and exits with status 1.
 */
package util.plhelper;

import java.util.List;

/**
 * Reads the command line of the text-extraction tool and prints what the chosen extractor finds,
 * one item a line.
 *
 * Location mode (ExtractorLocationBased) is chosen by -row or -col; string mode
 * (ExtractorStringBased) otherwise, and with neither -start nor -end it prints the whole file.
 */
public class PLHelper {

    private static final String USAGE =
          "Usage:\n"
        + "  location mode: -file FILE [-row N] [-col N] [-delimiter D] [-skip N] [-countEmpty]\n"
        + "                 rows and columns start at 1, -1 (the default) means all; D defaults to \",\"\n"
        + "  string mode:   -file FILE [-start TEXT] [-end TEXT] [-exact] [-skip N] [-countEmpty]\n"
        + "                 with no -start and no -end the whole file after the skipped lines is printed\n"
        + "  -skip N        lines skipped at the top; -countEmpty: empty lines count as lines";

    private String[] args;

    public PLHelper(String[] args) {
        this.args = args;
    }

    public void run() {
        String file = null, start = null, end = null, delimiter = ",";
        Integer row = null, col = null;
        int skip = 0;
        boolean exact = false, countEmpty = false;
        try {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                // Flags take no value. Every other argument consumes the next one, so -file a.csv
                // -row 2 is read as two pairs.
                if (a.equals("-exact")) {
                    exact = true;
                } else if (a.equals("-countEmpty")) {
                    countEmpty = true;
                } else if (i + 1 < args.length) {
                    String v = args[++i];
                    switch (a) {
                        case "-file": file = v; break;
                        case "-row": row = Integer.valueOf(v); break;
                        case "-col": col = Integer.valueOf(v); break;
                        case "-delimiter": delimiter = v; break;
                        case "-skip": skip = Integer.parseInt(v); break;
                        case "-start": start = v; break;
                        case "-end": end = v; break;
                        // An unknown option name is rejected only after its value has been
                        // consumed.
                        default: usage("Unknown argument: " + a);
                    }
                } else {
                    // A value-taking option in last place has nothing to consume and ends up here.
                    usage("Unknown argument or missing value: " + a);
                }
            }
        } catch (NumberFormatException e) {
            // Integer.valueOf and Integer.parseInt both throw NumberFormatException on text such
            // as -row x; one catch covers the whole loop.
            usage("Not a number: " + e.getMessage());
        }
        if (file == null) {
            usage("No file given");
        }
        // Giving either -row or -col selects location mode, and the one not given defaults to -1,
        // which means all.
        boolean location = row != null || col != null;
        if (location && (start != null || end != null || exact)) {
            usage("-row/-col cannot be mixed with -start/-end/-exact");
        }
        // A changed delimiter only matters in location mode, so it is refused without -row or
        // -col.
        if (!location && !delimiter.equals(",")) {
            usage("-delimiter needs -row or -col");
        }

        List<String> results;
        if (location) {
            ExtractorLocationBased e = new ExtractorLocationBased(file, row == null ? -1 : row, skip, countEmpty,
                    col == null ? -1 : col, delimiter);
            try {
                results = e.getExtractedData();
            } catch (Exception ex) {
                System.err.println("Error: " + ex.getMessage());
                System.exit(1);
                // System.exit does not return, but this return keeps results definitely assigned
                // for the printing loop below.
                return;
            }
        } else {
            // A missing -start or -end is passed as an empty string; per the usage text, with both
            // empty the whole file after the skipped lines is printed.
            results = new ExtractorStringBased(file, skip, countEmpty, start == null ? "" : start,
                    end == null ? "" : end, exact).getOutput();
        }
        for (String s : results) {
            System.out.println(s);
        }
    }

    private void usage(String problem) {
        System.err.println(problem);
        System.err.println(USAGE);
        System.exit(1);
    }
}
