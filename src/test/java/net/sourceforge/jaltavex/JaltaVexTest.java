/*
 * Runs the jaltavex task on this test's own compiled nested classes and checks the
 * serialVersionUIDs it stores, as Properties text, in the property suids. Sample is Serializable,
 * Sub only through Sample, and Plain not at all, so each result can be compared with the UID the
 * JVM computes. A '!' before a class name is tried with and without trytocompileallclasses,
 * together with the failure switches.
 */
package net.sourceforge.jaltavex;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JaltaVexTest {

    public static class Sample implements Serializable {
        int a;
    }

    public static class Sub extends Sample {
        long b;
    }

    public static class Plain {
        String c;
    }

    private static final String SAMPLE = Sample.class.getName();
    private static final String SUB = Sub.class.getName();
    private static final String PLAIN = Plain.class.getName();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set anew by every jaltavex call, so log() reads the latest run.
     */
    private AntRun ant;

    /** Runs the task with the given attributes and nested elements on the compiled test classes. */
    private Properties jaltavex(String attributes, String nested) throws Exception {
        ant = new AntRun(folder.newFolder());
        // The classpath is the location Sample was loaded from, so the task sees the same compiled
        // classes as the test.
        String classes = new File(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ant.run("<jaltavex classpath='" + classes + "' property='suids' " + attributes + ">" + nested + "</jaltavex>");
        Properties suids = new Properties();
        String value = ant.project.getProperty("suids");
        // If the task set no property, empty Properties are returned, so lookups give null.
        if (value != null) {
            suids.load(new StringReader(value));
        }
        return suids;
    }

    private static String uid(Class<?> type) {
        // The task writes the UID as a long literal with a trailing L, e.g. 42L, so the expected
        // value gets the same suffix.
        return ObjectStreamClass.lookup(type).getSerialVersionUID() + "L";
    }

    @Test
    public void storesEachClassUidInProperties() throws Exception {
        Properties suids = jaltavex("serializableclass='" + SAMPLE + ", " + SUB + "'", "");

        assertEquals(2, suids.size());
        assertEquals(uid(Sample.class), suids.getProperty(SAMPLE));
        assertEquals(uid(Sub.class), suids.getProperty(SUB));
    }

    @Test
    public void takesNestedSerializableclassElements() throws Exception {
        Properties suids = jaltavex("", "<serializableclass classname='" + SUB + "'/>");

        assertEquals(uid(Sub.class), suids.getProperty(SUB));
    }

    @Test
    public void markedClassWithoutTryToCompileAllClasses() throws Exception {
        // Without trytocompileallclasses a '!' class is reported as not Serializable even though
        // Sub is. This fails the build unless failifnotserializable is false, in which case only
        // the unmarked class is stored.
        String classes = "serializableclass='" + SAMPLE + ", !" + SUB + "'";
        BuildException failure = assertThrows(BuildException.class, () -> jaltavex(classes, ""));
        assertThat(failure.getMessage(), containsString("Class Not Serializable - " + SUB));

        Properties suids = jaltavex(classes + " failifnotserializable='false'", "");
        assertThat(ant.log(), containsString("Class Not Serializable - " + SUB));
        assertEquals(uid(Sample.class), suids.getProperty(SAMPLE));
        assertFalse(suids.containsKey(SUB));
    }

    @Test
    public void tryToCompileAllClassesProbesMarkedClasses() throws Exception {
        BuildException failure = assertThrows(BuildException.class,
                () -> jaltavex("serializableclass='!" + PLAIN + "' trytocompileallclasses='true'", ""));
        assertThat(failure.getMessage(), containsString("is not Serializable"));

        // With trytocompileallclasses a marked class is actually checked: Sub gets its UID, while
        // Plain, which really is not Serializable, is left out.
        Properties suids = jaltavex("serializableclass='!" + PLAIN + ", !" + SUB + ", " + SAMPLE
                + "' trytocompileallclasses='true' failifnotserializable='false'", "");
        assertEquals(uid(Sub.class), suids.getProperty(SUB));
        assertEquals(uid(Sample.class), suids.getProperty(SAMPLE));
        assertFalse(suids.containsKey(PLAIN));
    }

    @Test
    public void noClassFails() {
        BuildException failure = assertThrows(BuildException.class, () -> jaltavex("", ""));
        assertEquals("The serializableclass attribute is required.", failure.getMessage());
    }

    @Test
    public void unknownClassFailsUnlessFailonerrorIsFalse() throws Exception {
        BuildException failure = assertThrows(BuildException.class,
                () -> jaltavex("serializableclass='p.Missing'", ""));
        assertThat(failure.getMessage(), containsString("jaltavex has returned"));

        // With failonerror false the missing class only produces a log line and no entry.
        assertNull(jaltavex("serializableclass='p.Missing' failonerror='false'", "").getProperty("p.Missing"));
        assertThat(ant.log(), containsString("jaltavex has returned"));
    }
}
