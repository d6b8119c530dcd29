/*
 * Extracts tokens from a text file by position. getExtractedData reads every trimmed line into
 * stack_Lines. It then picks one row, or all rows after the skipped ones when row is -1. Each
 * chosen line is split on the delimiter characters, and results keeps either the col-th token
 * (counting from 1) or every token when col is -1.
 */
package util.plhelper;

import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

public class ExtractorLocationBased
{
    private File                 sourceFile;
    private List< String >       stack_Lines;

    private List< String >       results;
    /**
     * StringTokenizer treats each character here as a separator, and runs of separators give no
     * empty tokens.
     */
    private String               delimiter;

    private int                  countOfLines;
    private int                  countOfTokens;
    private int                  row;
    private int                  col;
    private int                  skipTopRows;
    /**
     * When false, blank lines are dropped before counting, so row numbers refer to non-blank lines
     * only.
     */
    private boolean              skipRowsCountEmpty;

    public ExtractorLocationBased( String aFilePath, int row, int skipTopRows, boolean skipRowsCountEmpty, int col, String delimiter )
    {
        this.row = row;
        this.col = col;
        this.skipTopRows = skipTopRows;
        this.skipRowsCountEmpty = skipRowsCountEmpty;
        countOfLines = 0;
        sourceFile = new File( aFilePath );
        stack_Lines = new LinkedList< String >( );
        results = new LinkedList< String >( );
        this.delimiter = delimiter;
    }

    /**
     * Loops through each line in loadedFile, passes it to processLine
     */
    private void processLineByLine( ) throws Exception
    {
        Scanner scanner = new Scanner( new FileReader( sourceFile ) );

        try {

            while (scanner.hasNextLine( )) {
                // Trimming first means whitespace-only lines count as empty.
                String s = scanner.nextLine().trim();
                if ( ( !  skipRowsCountEmpty ) && ( s.isEmpty() ) )
                    continue;
                stack_Lines.add( s );
                countOfLines ++;
            }
            // Example: row 5 with skipTopRows 2 becomes row 3, and row 2 with skipTopRows 3 drops
            // to -1 and is clamped to 1.
            if ( row > 0  && skipTopRows > 0 ) {          
                    row -= skipTopRows;
                    if (row < 1) {
                        row = 1;
                    }              
            } 
            
            if (row <= 0 || row > countOfLines) {
                if ( row == -1 ) {
                    for (int i = skipTopRows + 1 ; i <= countOfLines; i ++) {
                        processLine( stack_Lines.get(i-1) );
                    }                    
                } else {
                    // An out-of-range row only prints a message and leaves results empty; nothing
                    // is thrown.
                    System.out.println( "Row number out of bounds" );
                }
            } else { 
                processLine( stack_Lines.get(row-1) );
            }
        } finally {
            scanner.close( );
        }
    }

    /**
     * Takes a line and collects the token in the selected column, or every token if col is -1
     * 
     * @param aLine
     *            one line from the text file
     * @throws Exception 
     */
    public void processLine( String aLine ) throws Exception
    {
        countOfTokens = 0;
        StringTokenizer st = new StringTokenizer(aLine, delimiter);
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            // Example: "a,b,c" with delimiter "," and col 2 keeps "b", because it is the token
            // seen when countOfTokens is 1.
            if ( ( col == -1 ) || (col == countOfTokens+1) )
                results.add( token );
            countOfTokens++;
        }
    }

    /**
     * Return the data found in the file as a list of strings
     */
    public List< String > getExtractedData( ) throws Exception
    {
        // The file is read only here, so results stays empty until this is called.
        processLineByLine( );
        return results;
    }
}
