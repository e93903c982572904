/*
 * Rewrites the value of serialVersionUID declarations in Java source as it passes through the
 * inherited line scanner, using per-class values from a properties table. GetClassname.read()
 * calls the overriding processLine(). That override first lets the base scan record the line.
 * Then, if the scan is directly in the body of an open class, it swaps the text between '=' and
 * ';' for the value keyed by that class's qualified name. Only lines carrying the //AUTO_SUID
 * marker are rewritten unless replaceAny is set, and the marker is removed; results of the base
 * scan's recursive calls on line fragments are discarded.
 */
package net.sourceforge.jaltavex;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.tools.ant.filters.StringInputStream;
import org.apache.tools.ant.types.Parameter;

public class ReplaceSUID extends GetClassname {

    /**
     * Parameter holding the class-to-value table as text in java.util.Properties format, e.g.
     * "p.A=5L".
     */
    public static final String KEY_SUIDPROPERTIES = "suidproperties";

    /**
     * Parameter that, when "true", rewrites every matching declaration, not just lines with the
     * marker.
     */
    public static final String KEY_REPLACE_ANY = "replaceAny";

    final String staticKeyWord = "static";
    final String finalKeyWord = "final";
    final String longKeyWord = "long";
    final String suidKeyWord = "serialVersionUID";
    final String commentKeyWord = "//";

    final String ourCommentKeyWord = "//AUTO_SUID";

    /**
     * Values keyed by the name from getInspectedClassname(), such as "p.A$B", without the "!"
     * prefix.
     */
    private Properties theSUIDProperties = new Properties();

    private boolean replaceAny;

    //-------------------------------------------------------------------------------------------------------------
    public ReplaceSUID() {

    }

    //-------------------------------------------------------------------------------------------------------------
    public ReplaceSUID(final Reader in) {
        super(in);
    }

    //-------------------------------------------------------------------------------------------------------------
    private void initialize() {

        // Separate from GetClassname's private initialize(); because this marks the filter
        // initialized, the inherited "property" parameter is not read, and the property name comes
        // only from setProperty().
        final Parameter[] params = getParameters();

        for (int i = 0; (params != null) && (i < params.length); i++) {
            if (KEY_SUIDPROPERTIES.equalsIgnoreCase(params[i].getName())) {
                String tmpValue = params[i].getValue();

                setSUIDProperties(tmpValue);
            } else if (KEY_REPLACE_ANY.equalsIgnoreCase(params[i].getName())) {
                // Boolean.parseBoolean gives false for anything other than "true" in any case.
                replaceAny = Boolean.parseBoolean(params[i].getValue());
            }
        }

        setInitialized(true);
    }

    //-------------------------------------------------------------------------------------------------------------
    public int read() throws IOException {

        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }

        return super.read();
    }

    //-------------------------------------------------------------------------------------------------------------
    public void setSUIDProperties(final String suidProperties) {
        // Parsed into a temporary table so that a failed load adds nothing; on success the entries
        // are merged, with new keys overwriting existing ones.
        Properties tmpSUIDProperties = new Properties();
        StringInputStream propIS = new StringInputStream(suidProperties);

        try {
            tmpSUIDProperties.load(propIS);
        } catch (java.io.IOException e) {
            tmpSUIDProperties = null;
        }

        if (tmpSUIDProperties != null) {
            addSUIDProperties(tmpSUIDProperties);
        }

    }

    //-------------------------------------------------------------------------------------------------------------
    protected void addSUIDProperties(final Properties suidProperties) {
        // propertyNames() also includes the given table's defaults, so those are copied too.
        Enumeration keys = suidProperties.propertyNames();
        String tmpKey;

        while (keys.hasMoreElements()) {
            tmpKey = (String) keys.nextElement();
            theSUIDProperties.put(tmpKey, suidProperties.getProperty(tmpKey));
        }

    }
    //-------------------------------------------------------------------------------------------------------------
    public Properties getSUIDProperties() {
        return theSUIDProperties;
    }

    //-------------------------------------------------------------------------------------------------------------
    protected String processLine(final String line) {

        // The base scan runs first, so the braces on this line are already counted when the depth
        // is checked below.
        String processedLine = super.processLine(line);

        String newLine = processedLine;

        // getInspectedClassname() is checked first because isInTopLevelOfInspectedClass() needs an
        // open class.
        if ((getInspectedClassname() != null) && isInTopLevelOfInspectedClass()) {

            //-1 if the line does not contain serialVersionUID
            final int suidIndex = processedLine.indexOf(suidKeyWord);

            if (replaceAny || (newLine.indexOf(ourCommentKeyWord) > -1)) {
                // The keywords are matched anywhere on the line as substrings, not as a parsed
                // declaration.
                if ((suidIndex > -1) && (processedLine.indexOf(staticKeyWord) > -1)
                        && (processedLine.indexOf(finalKeyWord) > -1)
                        && (processedLine.indexOf(longKeyWord) > -1)) {

                    final int beginValueIndex = processedLine.indexOf("=", suidIndex);
                    final int endValueIndex = processedLine.indexOf(";", beginValueIndex);

                    // keep the spacing that follows the '='
                    final StringBuffer spaces = new StringBuffer();
                    // Keeps the spaces after '=': "=  1L;" with a value of 5L becomes "=  5L;".
                    // The ';' and everything after it are kept; without a ';' the value stays.
                    while ((beginValueIndex + 1 + spaces.length() < endValueIndex) && (' ' == processedLine.charAt(beginValueIndex + 1 + spaces.length())))
                    {
                        spaces.append(' ');
                    }

                    String suidKey = getInspectedClassname();

                    if(suidKey != null) {
                        String newValue = theSUIDProperties.getProperty(suidKey);

                        // Nothing is substituted without a table value for this class or without a
                        // ';'.
                        if((newValue != null) && (endValueIndex > -1)) {
                            newLine = processedLine.substring(0, beginValueIndex + 1) + spaces.toString() + newValue + processedLine.substring(endValueIndex);
                        }
                    }

                    // The marker is dropped even when no value was substituted; the \Q prefix
                    // makes the pattern match the marker text literally.
                    if (newLine.indexOf(ourCommentKeyWord) > -1)  {
                        newLine = newLine.replaceFirst("\\Q" + ourCommentKeyWord, "");
                    }
                }

            }
        }

        // Lines outside a class body, deeper inside it, or not selected are returned as the base
        // scan left them.
        return newLine;
    }

}
