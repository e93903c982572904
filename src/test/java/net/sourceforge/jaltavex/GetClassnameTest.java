/*
 * Checks that the GetClassname filter passes each file's text through unchanged while collecting
 * the classes it declares into the Ant property named by its property param. Names carry the
 * package and use '$' for nesting. A '!' marks a class whose own header does not name
 * Serializable. Comments and string or char literals must not be read as code.
 */
package net.sourceforge.jaltavex;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetClassnameTest {

    private static final String GET_CLASSNAME =
            "<filterreader classname='net.sourceforge.jaltavex.GetClassname'>"
            + "<param name='property' value='keys'/></filterreader>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passesTextThroughAndAppendsKeysAcrossFiles() throws Exception {
        // The text mixes \r\n, a lone \r and \n line ends; in the result Inner is listed before
        // Outer, and the second file's class is appended to the same property, joined by ", ".
        String outer = "package a.b;\r\n\r\n"
                + "public class Outer implements java.io.Serializable {\r"
                + "    static class Inner {\n"
                + "    }\n"
                + "}";
        String other = "package c;\nclass Other implements Serializable {\n}\n";
        AntRun ant = new AntRun(folder.getRoot());
        ant.write("Outer.java", outer);
        ant.write("Other.java", other);

        ant.run(AntRun.loadfile("Outer.java", GET_CLASSNAME) + AntRun.loadfile("Other.java", GET_CLASSNAME));

        assertEquals(outer, ant.project.getProperty("Outer.java"));
        assertEquals(other, ant.project.getProperty("Other.java"));
        assertEquals("!a.b.Outer$Inner, a.b.Outer, c.Other", ant.project.getProperty("keys"));
    }

    @Test
    public void classInCommentsIsNoDeclaration() throws Exception {
        AntRun ant = new AntRun(folder.getRoot());
        ant.filter("// the class Fake1 {\n"
                + "/* class Fake2 {\n"
                + "   class Fake3 { */\n"
                + "class Real { /* class Fake4 { */\n"
                + "    String s = \"a // class Fake5 {\";\n"
                + "}\n", GET_CLASSNAME);

        // Only Real is found, even though "class" appears in a line comment, a block comment
        // spanning lines, a comment after the brace and a string.
        assertEquals("!Real", ant.project.getProperty("keys"));
    }

    @Test
    public void slashesAndClassInStringsAreNoCode() throws Exception {
        AntRun ant = new AntRun(folder.getRoot());
        ant.filter("class Outer {\n"
                + "    void check(String url) {\n"
                + "        if (url.startsWith(\"http://\")) {\n"
                + "            throw new IllegalArgumentException(\"no class for \" + url);\n"
                + "        }\n"
                + "        if (url.charAt(0) == '\"') {\n"
                + "        }\n"
                + "        if (url.endsWith(\"\\\\\")) {\n"
                + "        }\n"
                + "    }\n"
                + "    class Inner {\n"
                + "    }\n"
                + "}\n", GET_CLASSNAME);

        assertEquals("!Outer$Inner, !Outer", ant.project.getProperty("keys"));
    }
}
