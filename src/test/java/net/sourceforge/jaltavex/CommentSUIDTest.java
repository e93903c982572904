/*
 * Checks that the CommentSUID filter, run through an Ant filterchain, prefixes "//AUTO_SUID" to a
 * class's serialVersionUID declaration and passes all other text through unchanged.
 */
package net.sourceforge.jaltavex;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentSUIDTest {

    private static final String COMMENT_SUID =
            "<filterreader classname='net.sourceforge.jaltavex.CommentSUID'/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String commentSUID(String text) throws Exception {
        return new AntRun(folder.newFolder()).filter(text, COMMENT_SUID);
    }

    @Test
    public void tagsTopLevelSuidLineOnly() throws Exception {
        // The same words inside a string in a method body must stay untouched; only the
        // declaration at class level is tagged.
        String tagged = commentSUID("class A implements Serializable {\n"
                + "    private static final long serialVersionUID = 1L;\n"
                + "    void m() {\n"
                + "        String s = \"static final long serialVersionUID\";\n"
                + "    }\n"
                + "}\n");

        assertEquals("class A implements Serializable {\n"
                + "//AUTO_SUID    private static final long serialVersionUID = 1L;\n"
                + "    void m() {\n"
                + "        String s = \"static final long serialVersionUID\";\n"
                + "    }\n"
                + "}\n", tagged);
    }

    @Test
    public void lineCommentedBeforeTheNameIsLeft() throws Exception {
        String text = "class A {\n"
                + "//AUTO_SUID    private static final long serialVersionUID = 1L;\n"
                + "    // static final long serialVersionUID = 2L;\n"
                + "}\n";

        // Neither the already tagged line nor the one where "//" comes before the name gains a
        // second tag, so running the filter again changes nothing.
        assertEquals(text, commentSUID(text));
    }
}
