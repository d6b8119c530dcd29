package util.plhelper;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Scanner;

public class ExtractorStringBased {
    
    public String fileName;
    public String startString;
    public String endString;
    /**
     * output is a field, so repeated getOutput calls append to earlier results.
     */
    public ArrayList < String > output = new ArrayList<>();
    
    public boolean exactMatching;
    public int skipLines;
    public boolean countEmpty;
        
    public ExtractorStringBased (String fileName, int skipLines, boolean countEmpty, String startString, String endString, boolean exactMatching) {
        this.fileName = fileName;
        this.skipLines = skipLines;
        this.countEmpty = countEmpty;
        this.startString = startString;
        this.endString = endString;
        this.exactMatching = exactMatching;
    }

    /**
     * Defaults are no lines skipped and blank lines counted toward the skip.
     */
    public ExtractorStringBased (String fileName, String startString, String endString, boolean exactMatching) {
        this.fileName = fileName;
        this.skipLines = 0;
        this.countEmpty = true;
        this.startString = startString;
        this.endString = endString;
        this.exactMatching = exactMatching;
    }

    
    public ArrayList < String > getOutput() {
        try {
            Scanner infile = new Scanner (new FileReader(fileName));
            int lineCount = 0;

            //No matching options given. Just pump out the file as is
            if (startString.isEmpty() && endString.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                String currentLine;
                while (infile.hasNextLine()) {
                    currentLine = infile.nextLine();
                    // Blank lines advance the skip counter only when countEmpty is set.
                    if (countEmpty || !currentLine.trim().isEmpty())
                        lineCount++;
                    if ((lineCount > skipLines)) {
                        sb.append(currentLine).append("\n");
                        // Reading stops once the text passes 100000 characters and a notice is
                        // appended. The line that crossed the limit is kept whole.
                        if (sb.length() > 100000) {
                            sb.append ("\n\n========================\n");
                            sb.append("Pipeline message: maximum file size reached... ");
                            break;        
                        }
                    }
                }
                infile.close();
                output.add(sb.toString());
                return output;
            }

            //There is a matching option, following actions are performed                       
            lineCount = 0;
            while (infile.hasNextLine()) {
                String currentLine;
                currentLine = infile.nextLine();
            if (countEmpty || !currentLine.trim().isEmpty())
                lineCount++;
            if (lineCount > skipLines) {
                if (exactMatching) {
                    // An empty endString takes everything after the first occurrence of
                    // startString.
                    if (currentLine.contains(startString) && endString.equals("")) {
                        int startLocation = currentLine.indexOf(startString);
                        output.add (currentLine.substring(startLocation + startString.length()));
                    } else {
                        // The start marker is matched at its first occurrence and the end marker at
                        // its first occurrence after it. An end marker at position 0 counts as absent.
                        if (currentLine.contains(startString) && (currentLine.indexOf(endString) > 0)) {
                            int startLocation = currentLine.indexOf(startString);
                            int endLocation = currentLine.indexOf(endString, startLocation + startString.length());
                            if (endLocation >= 0)
                                output.add (currentLine.substring(startLocation + startString.length(), endLocation));
                        }
                    }
                } else { 
                        //First convert all local variables to lowercase
                        String lowerLine = currentLine.toLowerCase();
                        String lowerStart = startString.toLowerCase();
                        String lowerEnd = endString.toLowerCase();
                        if (lowerLine.contains(lowerStart) && lowerEnd.equals("")) {
                            int startLocation = lowerLine.indexOf(lowerStart);
                            output.add (currentLine.substring(startLocation + lowerStart.length()));
                        } else {
                            if ((lowerLine.contains(lowerStart)) && (lowerLine.indexOf(lowerEnd) > 0)) {
                                int startLocation = lowerLine.indexOf(lowerStart);
                                int endLocation = lowerLine.indexOf(lowerEnd, startLocation + lowerStart.length());
                                if (endLocation >= 0)
                                    output.add(currentLine.substring(startLocation + lowerStart.length(), endLocation));
                            }
                        }
                }
            }
        }
        infile.close();
        }
        catch (FileNotFoundException ex) {
            System.out.println("Error!" + ex.getMessage());             
            System.exit(1);
        }

        return output;
    }

}
