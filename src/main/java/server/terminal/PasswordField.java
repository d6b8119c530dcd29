/*
 * Prompts for and reads one password line. With a system console the input is read without echo.
 * Otherwise the prompt is printed and standard input is read byte by byte up to a newline. Null
 * means end of input with nothing typed, or a read error.
 */
package server.terminal;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a password from the console without echo. Without a console (input from a pipe) the
 * line is read as it comes, one byte at a time, so that no input after it is taken away from
 * the terminal's own reader.
 */
public class PasswordField {

    public static String readPassword(String prompt) {
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword("%s", prompt);
            // Console.readPassword gives null at end of input, and that null is passed on.
            return password == null ? null : new String(password);
        }
        System.out.print(prompt);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = System.in.read()) != -1 && b != '\n') {
                // Carriage returns are dropped, so a CRLF line ending leaves no stray character in
                // the password.
                if (b != '\r') {
                    line.write(b);
                }
            }
            // An empty line still yields an empty string; only end of input before any byte yields
            // null.
            if (b == -1 && line.size() == 0) {
                return null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        // The bytes are decoded with the platform default charset.
        return line.toString();
    }
}
