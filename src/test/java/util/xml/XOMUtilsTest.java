package util.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import data.Filetype;
import data.ParameterTransformation;
import data.URL;
import translation.ParameterArgument;

public class XOMUtilsTest {

    @Test
    public void parameterArgumentTravelsAsXML() {
        ParameterArgument pa = new ParameterArgument(URL.makeURL("pipeline://h:9000/d/a.img"), "m.in", "File");
        pa.setFiletype(new Filetype("img", "Analyze", Collections.singletonList("hdr")));
        ParameterTransformation t = new ParameterTransformation();
        t.setOperation(ParameterTransformation.Operation.Subtract);
        t.setArgument(".img");
        pa.setTransformations(Arrays.asList(t));
        assertEquals(pa, ParameterArgument.fromXML(pa.toXML()));
    }
}
