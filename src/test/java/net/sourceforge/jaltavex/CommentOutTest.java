/*
 * Checks the CommentOut filter inside a real Ant filterchain, set up either as a filterreader with
 * one Condition param or in the typedef form with a conditions list. Commenting out and bringing
 * back are tested as a round trip, with each expected text serving as the input of the opposite
 * call.
 */
package net.sourceforge.jaltavex;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentOutTest {

    private static final String JAVA = "start();\n"
            + "// @IF_BLOCK@ DEBUG\n"
            + "debugOnly();\n"
            + "// @IF_END@ DEBUG\n"
            + "trace(); // @IF_LINE@ DEBUG\n"
            + "end();\n";

    private static final String JAVA_DEBUG = "start();\n"
            + "/* // @IF_BLOCK@ DEBUG\n"
            + "debugOnly();\n"
            + "// @IF_END@ DEBUG */\n"
            + "//trace(); // @IF_LINE@ DEBUG\n"
            + "end();\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String commentOut(String text, String condition) throws Exception {
        return new AntRun(folder.newFolder()).filter(text,
                "<filterreader classname='net.sourceforge.jaltavex.CommentOut'>"
                + "<param name='Condition' value='" + condition + "'/></filterreader>");
    }

    @Test
    public void trueConditionCommentsOutAndFalseBringsBack() throws Exception {
        assertEquals(JAVA_DEBUG, commentOut(JAVA, "DEBUG"));
        assertEquals(JAVA, commentOut(JAVA_DEBUG, "PROD"));
    }

    @Test
    public void xmlCommentsInAndOut() throws Exception {
        String xml = "<a>\n"
                + "<!-- @IF_BLOCK@ DEBUG -->\n"
                + "<debug/>\n"
                + "<!-- @IF_END@ DEBUG -->\n"
                + "<trace/> <!-- @IF_LINE@ DEBUG -->\n"
                + "</a>\n";
        // In XML the block markers drop their inner "-->" and "<!--", so one comment spans the
        // whole block; the marked line gets "<!--" in front and its " -->" loses the space.
        String debug = "<a>\n"
                + "<!-- @IF_BLOCK@ DEBUG\n"
                + "<debug/>\n"
                + "@IF_END@ DEBUG -->\n"
                + "<!--<trace/> <!-- @IF_LINE@ DEBUG-->\n"
                + "</a>\n";

        assertEquals(debug, commentOut(xml, "DEBUG"));
        assertEquals(xml, commentOut(debug, "PROD"));
    }

    @Test
    public void typedefFormWritesTheWholeText() throws Exception {
        // conditions takes a comma-separated list, and having DEBUG anywhere in it is enough to
        // comment the DEBUG markers out.
        assertEquals(JAVA_DEBUG, new AntRun(folder.getRoot()).filter(JAVA, "<commentout conditions='PROD, DEBUG'/>"));
    }

    @Test
    public void conditionMatchesOnlyTheMarkersWholeName() throws Exception {
        String text = "trace(); // @IF_LINE@ DEBUG_EXTRA\n";

        // DEBUG does not match the DEBUG_EXTRA marker, so the line is left as it is.
        assertEquals(text, commentOut(text, "DEBUG"));
        assertEquals("//" + text, new AntRun(folder.newFolder()).filter(text, "<commentout conditions='DEBUG, DEBUG_EXTRA'/>"));
    }
}
