/*
 * Builds small two-module pipeline documents, writes each to a temporary file, loads it with
 * Loader.loadWorkflow and runs Validation on it as user "alice", then checks the messages it
 * returns. HEAD, the caller's pieces and TAIL together form one workflow in which module A's
 * output Out feeds module B's input In. The tests change Out's value, add more outputs to A, and
 * change the file extension that B.In accepts.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import data.loaders.Loader;
import data.module.ModuleGroup;
import validation.exceptions.ValidationException;

public class ValidationTest {

    /**
     * HEAD stops inside A's Out element, just after its "txt" file type, so whatever the caller
     * passes as outValues becomes a child of Out; validate then closes the element.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pipeline version=\".2\">\n"
        + "<moduleGroup id=\"W_1\" name=\"W\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"0\" annotationsVisible=\"true\">\n"
        + "<module id=\"A_1\" name=\"A\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"0\" location=\"/bin/cp\">\n"
        + "<input id=\"A_1.In\" name=\"In\" description=\"\" type=\"File\" required=\"true\" enabled=\"true\" order=\"0\" cardinality=\"1\">"
        + "<filetype extension=\"\" description=\"File\"/><value>/etc/hosts</value></input>\n"
        + "<output id=\"A_1.Out\" name=\"Out\" description=\"\" type=\"File\" required=\"true\" enabled=\"true\" order=\"1\" cardinality=\"1\">"
        + "<filetype extension=\"txt\" description=\"Text\"/>";

    /**
     * The %s is filled with the file extension B.In accepts, and the connection from A_1.Out to
     * B_1.In is what makes the two file types get compared.
     */
    private static final String TAIL = "<module id=\"B_1\" name=\"B\" description=\"\" package=\"\" version=\"\" posX=\"0\" posY=\"100\" location=\"/usr/bin/wc\">\n"
        + "<input id=\"B_1.In\" name=\"In\" description=\"\" type=\"File\" required=\"true\" enabled=\"true\" order=\"0\" cardinality=\"1\">"
        + "<filetype extension=\"%s\" description=\"x\"/></input>\n</module>\n"
        + "<connections><connection source=\"A_1.Out\" sink=\"B_1.In\"/></connections>\n</moduleGroup>\n</pipeline>\n";

    private static List<String> validate(String outValues, String extraOutputs, String sinkType) throws Exception {
        File f = Files.createTempFile("validation", ".pipe").toFile();
        // Pieces go in this order: Out's values, the closing tag of Out, any extra outputs of A,
        // the end of A, then B and the connection.
        Files.write(f.toPath(), (HEAD + outValues + "</output>\n" + extraOutputs + "</module>\n"
            + String.format(TAIL, sinkType)).getBytes("UTF-8"));
        ModuleGroup workflow = Loader.loadWorkflow(f);
        List<String> messages = new ArrayList<String>();
        // The messages are kept in the order validate() returns them.
        for (ValidationException e : new Validation(workflow, "alice").validate()) {
            messages.add(e.getMessage());
        }
        return messages;
    }

    @Test
    public void aConsistentWorkflowHasNoProblems() throws Exception {
        // Out declares txt, B accepts txt, the value ends in .txt and {$username} counts as a
        // defined variable, so the list must be empty; comparing with an empty list prints every
        // message if one turns up.
        assertEquals(new ArrayList<String>(), validate("<value>pipeline://localhost/tmp/{$username}.txt</value>", "", "txt"));
    }

    @Test
    public void outputChecksReportTypesConnectionsValuesAndVariables() throws Exception {
        // Each part breaks one rule. Out holds a .csv file but declares only txt, and B now
        // accepts only nii. Note is a String output that has a value, and Log names the variable
        // {$nope}.
        List<String> found = validate("<value>pipeline://localhost/tmp/out.csv</value>",
            "<output id=\"A_1.Note\" name=\"Note\" description=\"\" type=\"String\" required=\"false\" enabled=\"true\" order=\"2\" cardinality=\"1\"><value>x</value></output>\n"
            + "<output id=\"A_1.Log\" name=\"Log\" description=\"\" type=\"File\" required=\"false\" enabled=\"true\" order=\"3\" cardinality=\"1\"><value>pipeline://localhost/tmp/{$nope}.log</value></output>\n",
            "nii");
        // The messages are joined so a failing assertion prints all of them; contains checks
        // substrings, so neither the order nor extra messages matter.
        String all = String.join("\n", found);
        assertTrue(all, all.contains("\"Out\" gives no file type that B.In accepts"));
        assertTrue(all, all.contains("\"Out\": The file does not have one of the parameter's file types: /tmp/out.csv"));
        assertTrue(all, all.contains("\"Note\" of type String takes no values"));
        assertTrue(all, all.contains("\"Log\": The value names a variable that is not defined"));
    }
}
