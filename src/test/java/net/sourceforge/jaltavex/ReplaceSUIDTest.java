/*
 * Checks that the ReplaceSUID filter writes UIDs from its suidproperties param back into
 * serialVersionUID lines, taking each value from the class the line sits in.
 */
package net.sourceforge.jaltavex;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplaceSUIDTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String replaceSUID(String text, String params) throws Exception {
        // &#10; is a newline in the XML attribute, so the param holds two property lines, one for
        // Outer and one for its nested Inner.
        return new AntRun(folder.newFolder()).filter(text,
                "<filterreader classname='net.sourceforge.jaltavex.ReplaceSUID'>"
                + "<param name='suidproperties' value='p.Outer=11L&#10;p.Outer$Inner=22L'/>"
                + params + "</filterreader>");
    }

    @Test
    public void writesValueOfItsClassIntoTaggedLines() throws Exception {
        String replaced = replaceSUID("package p;\n"
                + "class Outer {\n"
                + "//AUTO_SUID    private static final long serialVersionUID =  1L; // kept\n"
                + "    static class Inner {\n"
                + "//AUTO_SUID        private static final long serialVersionUID = 2L;\n"
                + "    }\n"
                + "}\n", "");

        // The tag is removed and only the number changes; the double space and the trailing
        // comment stay.
        assertEquals("package p;\n"
                + "class Outer {\n"
                + "    private static final long serialVersionUID =  11L; // kept\n"
                + "    static class Inner {\n"
                + "        private static final long serialVersionUID = 22L;\n"
                + "    }\n"
                + "}\n", replaced);
    }

    @Test
    public void untaggedLineIsReplacedOnlyWithReplaceAny() throws Exception {
        String text = "package p;\nclass Outer {\n    private static final long serialVersionUID = 1L;\n}\n";

        assertEquals(text, replaceSUID(text, ""));
        // By default only lines tagged with //AUTO_SUID are rewritten; replaceAny also takes
        // untagged ones.
        assertEquals(text.replace("1L", "11L"),
                replaceSUID(text, "<param name='replaceAny' value='true'/>"));
    }
}
