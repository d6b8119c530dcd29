/*
 * Command-line entry point that passes the arguments to a PLHelper and runs it.
 */
package util.plhelper;

public class Main {

    public static void main(String[] args) {
        
        PLHelper ph = new PLHelper(args);
        ph.run();
}
}
