package translation;

/**
 * Builds file names for temporary files, one for each instance.
 * 
 * The names follow the convention
 * parameterName-0014.ext
 * etc.
 * Ensures the files will sort numerically if zero filled.
 * 
 * 
 */
public class TempFileNameCreator {

    /**
     *
     * @param parameterName (the parameter that is receiving the file)
     * @param instance
     * @param instanceCharLenght the number of characters in the padded instance number
     * @param ext the extension appended to the name (e.g. ".txt")
     * @return the name
     */
    public static String makeName(String parameterName, int instance, int instanceCharLenght, String ext) {
        // Example: ("out", 14, 4, ".txt") gives "out-0014.txt".
        StringBuilder sb = new StringBuilder();
        sb.append(parameterName);
        sb.append("-");
        sb.append(padWithLeftZeros(instance, instanceCharLenght));
        sb.append(ext);
        return sb.toString();
    }

    /**
     *
     * @param numberToPad - the interger that we want to pad aka instance
     * @param sizeOfStringAfterPading - the total size for the string aka
     * instanceCharLenght
     * @return the padded string
     */
    private static String padWithLeftZeros(int numberToPad, int sizeOfStringAfterPading) {
        String numberToPadString = Integer.toString(numberToPad);
        int numberToPadLenght = numberToPadString.length();
        StringBuilder sb = new StringBuilder();
        // A zero or negative count adds no zeros, and the number is never cut: 12345 at width 4
        // stays "12345". Names sort numerically only while every instance fits the width.
        int numberOfZeros = sizeOfStringAfterPading - numberToPadLenght;
        for (int i = 0; i < numberOfZeros; i++) {
            sb.append("0");
        }
        sb.append(numberToPadString);
        return sb.toString();
    }
}
