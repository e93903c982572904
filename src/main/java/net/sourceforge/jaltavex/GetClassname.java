/*
 * Passes Java source text through unchanged while scanning it line by line to record the fully
 * qualified names of the classes it declares, and publishes those names in an Ant project
 * property. read() pulls a line with readLine2() and hands it to processLine(). processLine() sets
 * aside comment text, ignores markers, class keywords and braces that sit inside string literals,
 * and walks what is left recursively to pick up the package name, class keywords, the word
 * Serializable in a class header, and braces. Each class gets a ClassEntry in classEntries, braces
 * are counted on the innermost class whose body is still open, and a class is complete once its
 * counts match. After every line, updateProperty() appends the keys of newly completed classes to
 * the property. The open-comment flag and the class list carry across lines, so lines must be
 * processed in order.
 */
package net.sourceforge.jaltavex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.filters.ChainableReader;
import org.apache.tools.ant.types.Parameter;

public class GetClassname extends BaseParamFilterReader implements ChainableReader  {

    private final static char DBL_QTE_CHR = '\"';

    private final static String START_LINE_COMMENT = "//";
    private final static String OPEN_MULTI_LINE_COMMENT = "/*";
    private final static String CLOSE_MULTI_LINE_COMMENT = "*/";

    private final static String CLASS_KEYWORD = "class";
    private final static String PACKAGE_KEYWORD = "package";
    private final static String SERIALIZABLE_KEYWORD = "Serializable";

    /**
     * Prefixed to a class's key when the word Serializable did not appear in that class's own
     * header, e.g. "!p.A".
     */
    public static final String NOT_DIRECTLY_SERIALIZABLE_ID_TOKEN = "!";

    public static final String KEY_PROPERTYNAME = "property";

    /**
     * Name of the Ant property that receives the class list; while null, updateProperty() writes
     * nothing.
     */
    private String theProperty = null;

    /**
     * Package from the first package statement seen before any class; it is prefixed to every
     * reported name, or left out while null.
     */
    private String thePackage = null;


    /**
     * Characters of the current processed line, plus its separator, that read() has not yet
     * returned; null when the next line must be read.
     */
    private String theLine = null;
    /**
     * Separator that ended the last line read ("\n", "\r" or "\r\n"), appended back so the output
     * keeps the input's line endings; empty for a final line without one.
     */
    private String theLineSeparator = "";
    private int theFirstChar = -1;

    private boolean multilineCommentOpen = false;

    /**
     * One entry per detected class, in declaration order; entries are never removed, so the
     * newest-first searches skip finished classes through their complete flag.
     */
    private List classEntries = new ArrayList(5);

    //-------------------------------------------------------------------------------------------------------------
    class ClassEntry {
        /**
         * Innermost class whose body was still open when this one was declared; null for a
         * top-level class.
         */
        ClassEntry parent;
        /**
         * Simple name only, with any generic parameters cut off.
         */
        String classname;
        /**
         * Set only when Serializable appears between this class's keyword and its opening brace.
         */
        boolean isSerializable;
        /**
         * Braces counted only while this entry was the innermost incomplete class.
         */
        int openBrackets;
        int closeBrackets;
        /**
         * Set when closeBrackets catches up with openBrackets, meaning the body has ended.
         */
        boolean complete;
        /**
         * Set once the key has been published, so each class is reported only once.
         */
        boolean registered;

        /**
         * Joins the simple names from the outermost enclosing class down with '$'; B declared
         * inside A gives "A$B".
         */
        public String getRecursiveClassnameOnly() {
            String retStr = "";
            if(parent != null) {
                retStr += parent.getRecursiveClassnameOnly();
                retStr += "$";
            }
            retStr += classname;
            return retStr;
        }


        /**
         * Binary-style qualified name made of package, enclosing chain and own name, e.g. "p.A$B";
         * thePackage is read from the enclosing filter at call time, and the package part is
         * dropped while it is null.
         */
        public String getClassname() {
            String retStr = "";

            if(thePackage != null) {
                retStr += thePackage;
                retStr += ".";
            }

            if(parent != null) {
                retStr += parent.getRecursiveClassnameOnly();
                retStr += "$";
            }

            retStr += classname;
            return retStr;
        }

        /**
         * Key published in the property: the qualified name, prefixed with "!" unless marked
         * serializable, e.g. "!p.A$B".
         */
        public String getClassKey() {
            String retStr = "";

            if(!isSerializable) {
                retStr += NOT_DIRECTLY_SERIALIZABLE_ID_TOKEN;
            }

            retStr += getClassname();

            return retStr;
        }

    }

    //-------------------------------------------------------------------------------------------------------------
    public String getInspectedClassname() {
        // The innermost class whose body is still open, i.e. the class currently being read; null
        // before the first class and after all classes have closed.
        if(getLastIncompleteClass() != null) {
            return getLastIncompleteClass().getClassname();
        } else {
            return null;
        }
    }

    //-------------------------------------------------------------------------------------------------------------
    public boolean isInTopLevelOfInspectedClass() {

        // True when exactly one more brace was opened than closed, so the scan is directly in the
        // class body rather than inside a method or initializer. With no open class this
        // dereferences null, so callers check getInspectedClassname() first.
        return (getLastIncompleteClass().openBrackets - getLastIncompleteClass().closeBrackets == 1);

    }


    //-------------------------------------------------------------------------------------------------------------
    private void addClassEntry(String classname) {

        ClassEntry ce = new ClassEntry();

        // The enclosing class is the innermost one still open, which is how nested classes get
        // '$'-joined names.
        ce.parent = getLastIncompleteClass();


        // truncate at first <, b/c this is a generic class if it contains open angle bracket
        // TODO: need to create an algorithm for truncating generics from classnames; preferably an algorithm accounting for nested generics
        int genericsStart = classname.indexOf("<");
        // Only a '<' after the first character ends the name, so "Box<T>" becomes "Box".
        int endClassname = genericsStart > 0 ? genericsStart : classname.length();


        ce.classname = classname.substring(0, endClassname);
        // The new entry starts with zero braces, which makes it the target of the Serializable
        // search and stops further class detection until its body opens.
        classEntries.add(ce);

    }

    /**
     * Collects the keys of completed classes not yet published, newest first, joined by ", ", and
     * marks them published; returns an empty string when there are none.
     */
    private String getListOfCompleteButUnregisteredClasses() {

        StringBuffer sb = new StringBuffer();

        for (int i = classEntries.size() - 1 ; i >= 0; i--) {
            ClassEntry ce = (ClassEntry) classEntries.get(i);

            if (!ce.registered && ce.complete) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(ce.getClassKey());

                ce.registered = true;

            }
        }

        return sb.toString();
    }

    /**
     * Writes newEntry over the newest entry with the same simple name. Callers pass an object
     * taken from the list and already changed in place, so in the usual case the same reference is
     * stored back.
     */
    private void updateClassEntry(ClassEntry newEntry) {

        for (int i = classEntries.size() - 1 ; i >= 0; i--) {
            ClassEntry ce = (ClassEntry) classEntries.get(i);

            if(ce.classname.equals(newEntry.classname)) {
                classEntries.set(i, newEntry);
                return;
            }
        }
    }


    /**
     * Searches from the newest entry back, so among nested open classes the innermost one is
     * returned.
     */
    private ClassEntry getLastIncompleteClass() {

        for (int i = classEntries.size() - 1 ; i >= 0; i--) {
            ClassEntry ce = (ClassEntry) classEntries.get(i);

            if(!ce.complete) {
                return ce;
            }
        }

        // no incomplete classes; return null
        return null;
    }

    /**
     * Builds a text table of every entry, newest first, with brace counts, flags and qualified
     * names.
     */
    private String classesToStr() {

        StringBuffer sb = new StringBuffer();

        sb.append("open_B");
        sb.append("  ");
        sb.append("close_B");
        sb.append("  ");
        sb.append("complete");
        sb.append("  ");
        sb.append("isSer");
        sb.append("    ");
        sb.append("Classname");
        sb.append("\n");

        for (int i = classEntries.size() - 1 ; i >= 0; i--) {
            ClassEntry ce = (ClassEntry) classEntries.get(i);

            sb.append(ce.openBrackets);
            sb.append("            ");
            sb.append(ce.closeBrackets);
            sb.append("            ");
            sb.append(ce.complete);
            sb.append("            ");
            sb.append(ce.isSerializable);
            sb.append("            ");
            sb.append(ce.getClassname());
            sb.append("\n");

        }

        return sb.toString();
    }


    //-------------------------------------------------------------------------------------------------------------
    private void logOpenBracket() {

        // Braces before any class declaration, or after every class has closed, are not counted.
        ClassEntry ce = getLastIncompleteClass();

        if(ce == null) {
            return;
        }

        ce.openBrackets++;

        updateClassEntry(ce);
    }

    //-------------------------------------------------------------------------------------------------------------
    private void logIsSerializable() {
        ClassEntry ce = getLastIncompleteClass();

        // The last incomplete class is the newly declared one here, since
        // isLookingForSerializable() requires it to have no braces yet, so it cannot be complete.
        ce.isSerializable = true;

        updateClassEntry(ce);
    }

    //-------------------------------------------------------------------------------------------------------------
    private void logCloseBracket() {
        ClassEntry ce = getLastIncompleteClass();

        if(ce == null) {
            return;
        }

        ce.closeBrackets++;

        // if we are equal, then this is the end of the class body
        if(ce.openBrackets == ce.closeBrackets) {
            // Example: class A { void m() { } } counts opens 1, 2 and closes 1, 2, so A completes
            // only at its last brace. A nested class counts its own braces while it is innermost,
            // which leaves the outer counts untouched.
            ce.complete = true;
        }

        updateClassEntry(ce);
    }

    //-------------------------------------------------------------------------------------------------------------
    private boolean isPotentiallyLookingForClassname() {

        // if list is empty, always add new classes; if the last class has not opened its body yet, wait for it
        return (classEntries.size() == 0) || (((ClassEntry)classEntries.get(classEntries.size() - 1)).openBrackets != 0);

    }

    //-------------------------------------------------------------------------------------------------------------
    private boolean isLookingForSerializable() {

        // look for Serializable between the last class declaration and its opening bracket
        return (classEntries.size() != 0) && (((ClassEntry)classEntries.get(classEntries.size() - 1)).openBrackets == 0);
    }

    //-------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------

    public GetClassname() {

    }

    //-------------------------------------------------------------------------------------------------------------
    public GetClassname(final Reader in) {
        super(in);
    }

    //-------------------------------------------------------------------------------------------------------------
    private void initialize() {

        // Only a parameter named "property", in any case, is read; if it is repeated, the last one
        // wins.
        final Parameter[] params = getParameters();

        for (int i = 0; (params != null) && (i < params.length); i++) {
            if (KEY_PROPERTYNAME.equalsIgnoreCase(params[i].getName())) {
                theProperty = params[i].getValue();
            }

        }

        setInitialized(true);
    }

    //-------------------------------------------------------------------------------------------------------------
    public Reader chain(final Reader rdr) {
        final GetClassname newFilter = new GetClassname(rdr);
        newFilter.setProperty(getProperty());
        newFilter.setProject(getProject());
        // The new filter has no parameters, so it is marked initialized to skip the parameter loop
        // and keep the copied property name.
        newFilter.setInitialized(true);
        return newFilter;
    }

    //-------------------------------------------------------------------------------------------------------------
    public int read() throws IOException {

        // Parameters are read on the first call rather than in a constructor.
        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }

        int ch = -1;

        // An empty leftover counts as used up, so the next line is fetched.
        if ((theLine != null) && (theLine.length() == 0)) {
            theLine = null;
        }

        // Hands out one buffered character per call and shortens the buffer by one.
        if (theLine != null) {
            ch = theLine.charAt(0);

            if (theLine.length() == 1) {
                theLine = null;
            } else {
                theLine = theLine.substring(1);
            }
        } else {
            String tmpLine = readLine2();

            if (tmpLine == null) {
                ch = -1;
            } else {
                // The emitted text is whatever processLine() returns, so an overriding processLine
                // can rewrite lines; the separator is added back because readLine2 strips it.
                theLine = processLine(tmpLine) + theLineSeparator;
                // Runs right after each line, so classes that close on that line are published
                // before later lines are read.
                updateProperty();
                // The recursive call returns the first character of the freshly buffered line.
                ch = read();
            }
        }

        return ch;
    }

    //-------------------------------------------------------------------------------------------------------------
    protected String readLine2() throws IOException {

        // Accepts LF, CRLF or a lone CR. The character read after a lone CR is stored in
        // theFirstChar and is the first character read for the next line.
        final StringBuffer line = new StringBuffer();
        boolean eol = false;
        int ch = theFirstChar;
        theLineSeparator = "";
        theFirstChar = -1;

        if (ch == -1) {
            ch = in.read();
        }
        while ((ch != -1) && !eol) {
            if(ch == 10) {  // LF
                eol = true;
                theLineSeparator = String.valueOf((char) ch);
            } else if (ch == 13){
                eol = true;
                theLineSeparator = String.valueOf((char) ch);
                ch = in.read();
                if (ch != -1) {
                    if(ch == 10) {  // CRLF
                        theLineSeparator += String.valueOf((char) ch);
                    } else {
                        // keep the character following a lone CR for the next line
                        theFirstChar = ch;
                    }
                }
            } else {
                line.append((char) ch);
                ch = in.read();
            }
        }

        String result = null;

        // A blank line yields an empty string; null is returned only when the stream ended before
        // any character or separator was read.
        if ((line.length() > 0) || eol) {
            result = line.toString();
        }
        return result;
    }

    //TODO: Tokenize the string, because we're iterating through the string more than once here
    //-------------------------------------------------------------------------------------------------------------
    protected String processLine(String line) {

        // A line that begins, after optional whitespace and semicolons, with '/' followed by a
        // character other than '*' is passed over entirely, so nothing on it is scanned.
        if(!multilineCommentOpen && line.matches("(^\\s*[;]*?\\s*/[^\\*]).*")) {
            // if a single line comment starts the line, return the line; no more processing necessary
            return line;

        } else if (!multilineCommentOpen && line.matches("(^\\s*[;]*?\\s*/[\\*]).*") && line.indexOf(CLOSE_MULTI_LINE_COMMENT) < 0) {
            // if a multiline comment starts the line, and does not end in this same line, then return because
            // no more processing is necessary
            multilineCommentOpen = true;

            return line;

        } else if (multilineCommentOpen && line.matches("^.*\\*/\\s*$")) {
            // if a multiline comment ends the line, multiline is no longer open; return the line because no
            // more processing is necessary
            multilineCommentOpen = false;

            return line;

        }

        // Every path below returns this unmodified text; line itself is only narrowed or stripped
        // for the recursive scans.
        String originalLine = line;

        if(!multilineCommentOpen) {

        //---- comment processing  ----------------------------------------

            // find multiline comment
            int startComment = line.indexOf(OPEN_MULTI_LINE_COMMENT);

            if((0 <= startComment) && (line.indexOf(DBL_QTE_CHR) < 0

                 || notMidString(line.substring(0, startComment)))) {

                // try to find the end
                int attemptedCloseMultiLine_idx = line.indexOf(CLOSE_MULTI_LINE_COMMENT);
                // The prefix is scanned before the flag is set, because with the flag set the
                // recursive call would treat the prefix as comment text.
                if(attemptedCloseMultiLine_idx < 0) {

                    // got to end of line without finding closing multiline comment.  Process
                    // up to the point where the multiline comment started; semicolon, brackets, etc. could be commented out
                    processLine(line.substring(0, startComment));

                    // multiline is now open, return since this line was completely processed
                    multilineCommentOpen = true;

                    return originalLine;

                } else {

                    // found the close multiline comment
                    while (attemptedCloseMultiLine_idx >= 0) {

                        String remove = line.substring(startComment, attemptedCloseMultiLine_idx + CLOSE_MULTI_LINE_COMMENT.length());

                        // have to quote it b/c replace does regular expression matching
                        line = line.replaceFirst(Pattern.quote(remove), " ");

                        if( line.indexOf(DBL_QTE_CHR) < 0 || notMidString(line)) {
                            processLine(line);
                            return originalLine;
                        }

                        attemptedCloseMultiLine_idx = line.indexOf(CLOSE_MULTI_LINE_COMMENT);
                    }

                }

            }
        }  // if not multiline comment open

        // Reached only while a comment is still open from an earlier line.
        if(multilineCommentOpen) {
            int attemptedCloseMultiLine_idx = line.indexOf(CLOSE_MULTI_LINE_COMMENT);

            while(attemptedCloseMultiLine_idx >= 0) {

                line = line.substring(attemptedCloseMultiLine_idx +  CLOSE_MULTI_LINE_COMMENT.length());

                if((line.indexOf(DBL_QTE_CHR) < 0) || notMidString(line)) {
                    multilineCommentOpen = false;
                    processLine(line);
                    return originalLine;
                }


                attemptedCloseMultiLine_idx = line.indexOf(CLOSE_MULTI_LINE_COMMENT);

            }

            // we're still in comment, or we've just closed it
            return originalLine;
        }


        // find single line comment
        // A "//" after an odd number of quotes is inside a string literal and is passed over.
        int openSingleLine_idx = indexOutsideString(line, START_LINE_COMMENT);

        // Only the text before the comment is scanned; in x = "//"; // c the split is at the
        // second "//".
        if(openSingleLine_idx >= 0) {
            processLine(line.substring(0, openSingleLine_idx));
            return originalLine;
        }

        //---- package name processing  ----------------------------------------

        if(thePackage == null && classEntries.size() == 0) {
            // Uses plain indexOf, not limited to text outside strings, and is looked for only
            // before any class has been seen.
            int packageAt = line.indexOf(PACKAGE_KEYWORD);

            if(packageAt >= 0) {
                line = line.substring(packageAt + PACKAGE_KEYWORD.length());

                // The first token after the keyword is the package, e.g. "package a.b;" yields
                // "a.b" because ';' is a delimiter.
                StringTokenizer tokenizer = new StringTokenizer(line, " {,;\r\n\t");

                thePackage = tokenizer.nextToken();

                line = line.substring(line.indexOf(thePackage));

                // The remainder, starting at the package name, is rescanned so that a class
                // declared on the same line is still found; thePackage is now set, so this branch
                // is not taken again.
                processLine(line);

                return originalLine;

            }

        }

        //---- class name processing ---------------------------------------

        if(isPotentiallyLookingForClassname()) {

            // A "class" inside a string literal is skipped.
            int classnameKeyword_idx = indexOutsideString(line, CLASS_KEYWORD);


            if(classnameKeyword_idx >= 0) {

                line = line.substring(classnameKeyword_idx + CLASS_KEYWORD.length());

                // Only "class" followed by whitespace counts as a declaration; otherwise, as with
                // "Foo.class)", the rest of the line is just scanned further.
                if(line.matches("^\\s.*")) {

                    StringTokenizer tokenizer = new StringTokenizer(line," {,;\r\n\t");
                    // The name ends at a space, brace, comma, semicolon, tab or line break, so
                    // "Box<T> implements" gives "Box<T>", which addClassEntry cuts to "Box".
                    String classname = tokenizer.nextToken();

                    addClassEntry(classname);

                    // Rescanning from the name lets Serializable and braces on the same line be
                    // recorded for the new entry.
                    line = line.substring(line.indexOf(classname));

                }
                processLine(line);
                return originalLine;

            }

        }

        //---- find Serializable ---------------------------------------

        if(isLookingForSerializable()) {
            // Counted only when Serializable comes before the line's first brace, meaning it is in
            // the class header.
            int serializableKeyWord_idx = line.indexOf(SERIALIZABLE_KEYWORD);

            // if serializable was found, AND either an open bracket cannot be found, or the position
            // of the open bracket is after index of the Serializable string, then...
            if((serializableKeyWord_idx >= 0) && ((line.indexOf('{') < 0) || (line.indexOf('{') > serializableKeyWord_idx))) {

                logIsSerializable();

                // The rest of the line after the word is rescanned for braces.
                line = line.substring(serializableKeyWord_idx + SERIALIZABLE_KEYWORD.length());

                processLine(line);

                return originalLine;
            }
        }

        //---- regular processing ---->    {   }   ------------------------------------------

        logAllBlockBrackets(line);

        return originalLine;

    }

    //-------------------------------------------------------------------------------------------------------------
    private boolean notMidString(String line) {

        // Counts the double quotes in the text; an even count means the text does not end inside a
        // string literal.
        int quotes = 0;

        // escaped characters and the char literal '"' do not open or close a string
        line = line.replaceAll("\\\\.", "").replace("'\"'", "");

        int quote_index = line.indexOf(DBL_QTE_CHR);

        while(quote_index >= 0) {
            quote_index = line.indexOf(DBL_QTE_CHR, quote_index + 1);
            quotes++;
        }

        // Example: a = "x\"y" + loses the escaped quote, leaving two quotes, so the result is
        // true.
        return (quotes % 2 == 0);
    }

    //-------------------------------------------------------------------------------------------------------------
    private int indexOutsideString(String line, String token) {

        // The first index of token that is not inside a string literal, or -1.
        int index = line.indexOf(token);

        // A candidate is kept only if the text before it has an even number of quotes; otherwise
        // the search resumes one character later.
        while ((index >= 0) && !notMidString(line.substring(0, index))) {
            index = line.indexOf(token, index + 1);
        }

        return index;
    }


    /**
     * Handles braces left to right, one per recursive call on the text after each brace, skipping
     * braces inside string literals.
     */
    private void logAllBlockBrackets(String line) {

        int open_idx = indexOutsideString(line, "{");
        int close_idx = indexOutsideString(line, "}");

        // A missing brace is mapped to Integer.MAX_VALUE so that Math.min picks the earlier brace
        // that exists; when both are missing the recursion ends.
        open_idx = open_idx < 0 ? Integer.MAX_VALUE : open_idx;
        close_idx = close_idx < 0 ? Integer.MAX_VALUE : close_idx;

        int firstBracket_idx = Math.min(open_idx, close_idx);

        if((firstBracket_idx != Integer.MAX_VALUE)) {

            if(firstBracket_idx == open_idx) {
                logOpenBracket();
            } else {
                logCloseBracket();
            }

            logAllBlockBrackets(line.substring(firstBracket_idx + 1));

        }

    }

    //-------------------------------------------------------------------------------------------------------------
    private void updateProperty() {
        // Nothing is written unless at least one class has finished since the last call.
        final String listOfNewClassNames = getListOfCompleteButUnregisteredClasses();

        //if our list is empty, then get the heck outta here!
        if(listOfNewClassNames.length() == 0) {
            return;
        }

        final String resultProperty = getProperty();

        // Without a project or a property name, the classes are still marked published and are
        // never reported later.
        if ((getProject() != null) && (resultProperty != null)) {
            final String oldValue = getProject().getProperty(resultProperty);

            // setNewProperty is used while the property is unset; otherwise the new keys are
            // appended after ", ", so "!p.A" plus "p.B" gives "!p.A, p.B".
            if (oldValue == null) {
                getProject().setNewProperty(resultProperty, listOfNewClassNames);
            } else {
                String newValue = oldValue;

                if(newValue.length() > 0) {
                    newValue += ", ";
                }

                newValue += listOfNewClassNames;

                getProject().setProperty(resultProperty, newValue);
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public void setProperty(final String property) {
        theProperty = property;
    }

    //------------------------------------------------------------------------------------------------------------------
    public String getProperty() {
        return theProperty;
    }



}
