package net.sourceforge.jaltavex;

import java.io.IOException;
import java.io.Reader;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.filters.BaseParamFilterReader;
import org.apache.tools.ant.filters.ChainableReader;
import org.apache.tools.ant.types.Parameter;

public class CommentOut extends BaseParamFilterReader implements ChainableReader {

    // PUBLIC
    public CommentOut(){
        super();
    }
    public CommentOut(Reader in){
        super(in);
    }

    /**
     * Runs on the first read() of an uninitialized instance. It starts a new list, so only the
     * "Condition" parameters count from here on. The key is compared ignoring case, and the value
     * is kept as the name.
     */
    private final void initialize(){
        theConditions = new ArrayList();
	theLine=null;
	theLineSeparator="";
	// -1 means no read-ahead char is pending for readLine2.
	theFirstChar = -1;
        // get conditions
        Parameter[] params = getParameters();
        for (int i = 0; params!=null && i < params.length; i++) {
	    if (KEY_CONDITION.equalsIgnoreCase(params[i].getName())) {
		String tmpValue = params[i].getValue();
		Condition tmpCondition = new Condition(tmpValue);
		addCondition(tmpCondition);
            }
    	}
    }

    // ChainableReader implementation
    public final Reader chain(Reader rdr){
    	CommentOut newFilter = new CommentOut(rdr);
    	// Marked initialized so that the first read() skips initialize(), which would replace the
    	// conditions copied below. The new filter holds the same Condition objects.
    	newFilter.setInitialized(true);
    	// pass conditions
    	List conditions = getConditions();
        for (int i = 0; i < conditions.size(); i++) {
            Condition tmpCondition = (Condition)conditions.get(i);
            newFilter.addCondition(tmpCondition);
        }
    	return newFilter;
    }//chain()

    // ACCESSORS
    public void setConditions(final String conditions) {
        // Each comma-separated name is trimmed, so "A, B" gives A and B. Consecutive commas yield
        // no token.
        StringTokenizer tokenizer = new StringTokenizer(conditions, ",");
        while (tokenizer.hasMoreTokens()) {
            String tmpName = tokenizer.nextToken().trim();
            Condition tmpCondition = new Condition(tmpName);
            addCondition(tmpCondition);
        }
    }

    /**
     * Equality is by name, so a second condition with the same name is ignored. Insertion order
     * matters, because processLine tests conditions in list order.
     */
    public void addCondition(final Condition condition) {
        if (!theConditions.contains(condition)){
            theConditions.add(condition);
	}
    }

    /**
     * Returns the internal list itself, so changes to it affect this filter.
     */
    public List getConditions(){
        return theConditions;
    }

    // Reader implementation
    public int read() throws IOException{
        // Setup is lazy, so the parameters are read on the first call.
        if (!getInitialized()) {
            initialize();
            setInitialized(true);
        }
	int ch = -1;
	// theLine holds the processed current line plus its separator, handed out one char per call.
	if (theLine!=null && theLine.length()==0){
            theLine=null;
	}
        if (theLine!=null){
	    ch = theLine.charAt(0);
	    if (theLine.length()==1){
		theLine=null;
	    } else {
		theLine = theLine.substring(1);
	    }
	} else {
            // Once the buffered line is used up, the next input line is read, rewritten and
            // buffered with its own separator, so line endings pass through unchanged.
            String tmpLine = readLine2();
	    if (tmpLine == null) {
                ch = -1;
	    } else {
		theLine = processLine(tmpLine) + theLineSeparator;
		// readLine2 returns non-null only with text or a separator, and a rewrite always contains
		// its marker, so this call takes the branch above.
		ch = read(); // will get a char from processed line...
	    }
        }
        return ch;
    }

    /**
     * Reads one line without its terminator, accepting \n, \r\n and a lone \r, and keeps the
     * terminator found in theLineSeparator. For "a\r\nb" it returns "a" with "\r\n", then "b" with
     * "", then null.
     */
    protected String readLine2() throws IOException {
	StringBuffer line = new StringBuffer();
	boolean eol = false;
	theLineSeparator = "";
        // the pending char from previous reading, if any, is the first char of this line
        int ch = theFirstChar;
        theFirstChar = -1;
        if (ch == -1) {
            ch = in.read();
        }
        while (ch != -1 && !eol) {
            if (ch == '\n') {
                eol = true;
                theLineSeparator = String.valueOf((char)ch);
            } else if (ch == '\r'){
                eol = true;
                theLineSeparator = String.valueOf((char)ch);
                ch = in.read();
                if (ch != -1) {
                    if (ch == '\n') {
                        theLineSeparator += String.valueOf((char)ch);
                    } else {
                        theFirstChar = ch;
                    }
                }
            } else {
                line.append((char)ch);
                ch = in.read();
            }
        }//while
        String result = null;
        // An empty line that has a terminator yields "", and null means nothing was collected
        // before the end.
        if (line.length()>0 || eol) {
            result = line.toString();
        }
	return result;
    }

    protected String processLine(String line)
    {
    	final int BLOCK = 1;
    	final int END   = 2;
    	final int LINE  = 3;
        int conditionCase = 0;
        int indexToken = line.indexOf(TOKEN_IF_BLOCK);
        int indexTokenOffset = 0;
        if (indexToken>-1) {
            conditionCase = BLOCK;
            indexTokenOffset = TOKEN_IF_BLOCK.length();
        } else {
            indexToken = line.indexOf(TOKEN_IF_END);
            if (indexToken>-1) {
                conditionCase = END;
                indexTokenOffset = TOKEN_IF_END.length();
	    } else {
                indexToken = line.indexOf(TOKEN_IF_LINE);
                if (indexToken>-1) {
                    conditionCase = LINE;
                    indexTokenOffset = TOKEN_IF_LINE.length();
                }
            }
        }//else-else
        boolean isCondition = false;
        if (conditionCase>0){
            int indexConditionName = -1;
            String conditionName = null;
            int i=0;
            // Picks the first condition, in list order, that is the marker's whole name: only
            // whitespace before it, and whitespace, a comment end or nothing after it. Names are
            // matched case-sensitively. With condition DEBUG, "// @IF_LINE@  DEBUG" is true, while
            // "// @IF_LINE@ X DEBUG" is false with name X, and "// @IF_LINE@ DEBUGX" false with name DEBUGX.
            while (!isCondition && i<theConditions.size()) {
                Condition tmpCondition = (Condition)theConditions.get(i);
                conditionName = tmpCondition.getName();
                indexConditionName = line.indexOf(conditionName, indexToken+indexTokenOffset);
                i++;
                if (indexConditionName>0) {
                    String checkSpaces = line.substring(indexToken+indexTokenOffset, indexConditionName).trim();
                    String nameEnd = line.substring(indexConditionName+conditionName.length());
                    isCondition = (checkSpaces.length() == 0) && (nameEnd.length() == 0 || nameEnd.matches("(\\s|\\*/|-->|--%>).*"));
                }
            }
            if (isCondition) {
                switch (conditionCase) {
                    case BLOCK:
                        line = doTrueBlock(line,indexToken,indexConditionName,conditionName);
                        break;
                    case END:
                        line = doTrueEnd(line,indexToken,indexConditionName,conditionName);
                        break;
                    case LINE:
                        line = doTrueLine(line,indexToken,indexConditionName,conditionName);
                        break;
                }//switch
            } else {
            	// is this a part of commented text? If so, skip up to white space or comment
                String[] delimiters = {" ", JAVA_END, XML_END, JSP_END};
                int spacesOffset = 0;
                StringCharacterIterator skipSpaces = new StringCharacterIterator(line.substring(indexToken + indexTokenOffset));
                for (char tmpC = skipSpaces.first(); tmpC==' '; tmpC = skipSpaces.next()) {
                    spacesOffset++;
                }//for
            	indexConditionName = indexToken + indexTokenOffset + spacesOffset;
                int indexConditionNameEnd = -1;
                for (int j = 0; j < delimiters.length; j++){
                    int tmpIndex = line.indexOf(delimiters[j], indexConditionName);
                    if (tmpIndex>-1 && (indexConditionNameEnd<0 || tmpIndex<indexConditionNameEnd)){
                        indexConditionNameEnd = tmpIndex;
                    }
                }
                if (indexConditionNameEnd<0) indexConditionNameEnd = line.length();
                if (indexConditionNameEnd>indexConditionName) {
                    conditionName = line.substring(indexConditionName, indexConditionNameEnd);
                    switch (conditionCase) {
                        case BLOCK:
                            line = doFalseBlock(line,indexToken,indexConditionName,conditionName);
                            break;
                        case END:
                            line = doFalseEnd(line,indexToken,indexConditionName,conditionName);
                            break;
                        case LINE:
                            line = doFalseLine(line,indexToken,indexConditionName,conditionName);
                            break;
                    }//switch
                }//if
            }//else
        }//if
        return line;
    }

    private String doTrueBlock(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
        if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0) {
                // IF this line is all commented, then open a block comment: change
		// <ORIGINAL> //@IF_BLOCK@ <condition>
                // to
		//            /* // @IF_BLOCK@ <condition>
		String leftPart = "";
                String rightPart = "";
		int indexActiveComment = line.lastIndexOf(JAVA_START, indexComment);
                if (indexActiveComment>-1 && line.substring(indexActiveComment+JAVA_START.length(), indexComment).trim().length()==0){
                    // already commented out, simply take it all out
		    leftPart = line.substring(0,indexActiveComment);
                    rightPart = line.substring(indexConditionName+conditionName.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
	}
                newLine = leftPart + JAVA_START + " " + JAVA_LINE + " " + TOKEN_IF_BLOCK + " " +
                        conditionName + (rightPart.length()==0||rightPart.startsWith(" ")?rightPart:(" "+rightPart));
            }
        }//if
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            // IF text before @IF is ONLY COMMENT, then leave the comment open
            int indexComment = line.lastIndexOf(commentStart, indexToken);
            if (indexComment>-1 && line.substring(indexComment+commentStart.length(), indexToken).trim().length()==0) {
                // change
                //   <ORIGINAL> /* @IF_BLOCK@ <condition> */
                // to
                //   <ORIGINAL> /* @IF_BLOCK@ <condition>
                String leftPart = "";
                String rightPart = "";
                // A closing mark right after the name is dropped so the comment stays open past
                // this line. "<!-- @IF_BLOCK@ DEBUG -->" becomes "<!-- @IF_BLOCK@ DEBUG".
                int indexActiveComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
                if (indexActiveComment>-1 && line.substring(indexConditionName+conditionName.length(), indexActiveComment).trim().length()==0){
                    // already commented out, simply take it all out and reinstall this comment with @IF keyword inserted
                    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexActiveComment+commentEnd.length());
		} else {
                    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexConditionName+conditionName.length());
                }
                newLine = leftPart + commentStart + " " + TOKEN_IF_BLOCK + " " + conditionName +
                        (rightPart.length()==0||rightPart.startsWith(" ")?rightPart:(" "+rightPart));
            }
        }//for i
        if (newLine==null) {
            newLine = line;
	}
        return newLine;
    }

    private String doTrueEnd(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
        if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0) {
                // IF this line is all commented, then close the block comment: change
		// <ORIGINAL> //@IF_END@ <condition>
                // to
		// <ORIGINAL> // @IF_END@ <condition> */
                String leftPart = "";
                String rightPart = "";
                int indexActiveComment = line.indexOf(JAVA_END, indexConditionName+conditionName.length());
                if (indexActiveComment>-1 && line.substring(indexConditionName+conditionName.length(), indexActiveComment).trim().length()==0){
                    // already commented out, simply take it all out
		    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexActiveComment+JAVA_END.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
                }
                newLine = leftPart + JAVA_LINE + " " + TOKEN_IF_END + " " + conditionName + " " + JAVA_END +
                        rightPart;
            }
        }
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            int indexComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
            if (indexComment>-1 && line.substring(indexConditionName+conditionName.length(), indexComment).trim().length()==0) {
		// IF text after the condition is ONLY COMMENT END, then drop the comment start: change
		//   <ORIGINAL> /* @IF_END@ <condition> */
                // to
		//   <ORIGINAL> @IF_END@ <condition> */
                String leftPart = "";
                String rightPart = "";
                int indexActiveComment = line.lastIndexOf(commentStart, indexToken);
                // A comment start before the marker is dropped too, leaving the end mark to close
                // the comment opened earlier.
                if (indexActiveComment>-1 && line.substring(indexActiveComment+commentStart.length(), indexToken).trim().length()==0){
                    // already commented out, simply take it all out and reinstall this comment with @IF keyword inserted
                    leftPart = line.substring(0,indexActiveComment);
                    rightPart = line.substring(indexComment+commentEnd.length());
                } else {
                    leftPart = line.substring(0,indexToken);
                    rightPart = line.substring(indexComment+commentEnd.length());
                }
                newLine = leftPart + TOKEN_IF_END + " " + conditionName + " " + commentEnd +
                        rightPart;
            }
        }//for i
        if (newLine==null) {
            newLine = line;
	}
        return newLine;
    }

    private String doTrueLine(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
	if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0) {
                // IF this line is all commented, then comment out the whole line: change
		// <ORIGINAL> //@IF_LINE@ <condition>
                // to
	        // //<ORIGINAL> // @IF_LINE@ <condition>
                String leftPart = "";
                String rightPart = "";
                // A leading "//" from an earlier run is stripped before one is added, so the line
                // does not collect prefixes.
                if (line.startsWith(JAVA_LINE) && indexComment>0){
                    leftPart = line.substring(JAVA_LINE.length(),indexComment); // remove first comment start
                    rightPart = line.substring(indexConditionName+conditionName.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
                }
                newLine = JAVA_LINE + leftPart + JAVA_LINE + " " + TOKEN_IF_LINE + " " +
                        conditionName + rightPart;
            }
        }//if
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            // IF text before @IF is ONLY COMMENT, then comment out the whole line
            int indexComment = line.lastIndexOf(commentStart, indexToken);
            if (indexComment>-1 && line.substring(indexComment+commentStart.length(), indexToken).trim().length()==0) {
                // change
                //   <ORIGINAL> /* @IF_LINE@ <condition> */
                // to
                //   /*<ORIGINAL> /* @IF_LINE@ <condition>*/
                // (which implies that identical comments are allowed inside first comment)
		String leftPart = null;
                String rightPart = null;
		// IF line begins with a comment start and ends with end comment, then move comments from beginning of line to before @IF_LINE
                if (line.startsWith(commentStart) && line.lastIndexOf(commentEnd)==(line.length()-commentEnd.length()) && indexComment>0) {
                    leftPart = line.substring(commentStart.length(), indexComment); // remove comment start token
                    rightPart = line.substring(indexConditionName+conditionName.length(), line.length()-commentEnd.length());
		} else {
                    // ELSE look for end comment on same line right after condition name, and take it as our own
                    int indexEndComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
                    if (indexEndComment>-1 && line.substring(indexConditionName+conditionName.length(),indexEndComment).trim().length()==0) {
                        leftPart = line.substring(0,indexComment);
			rightPart = line.substring(indexEndComment+commentEnd.length());
                    }
		}
		// Without a comment end right after the name, this comment kind leaves the line unchanged.
		if (leftPart!=null && rightPart!=null) {
		    newLine = commentStart + leftPart + commentStart + " " + TOKEN_IF_LINE + " " + conditionName +
                              (rightPart.length()==0||rightPart.startsWith(" ")?rightPart:(" "+rightPart)) + commentEnd;
		}
            }
        }//for i
	if (newLine==null) {
            newLine = line;
	}
        return newLine;
    }//doTrueLine()

    private String doFalseBlock(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
	if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0){
                // IF this line is all commented, then drop the block comment start: change
		// /* //@IF_BLOCK@ <condition>
                // to
		//    // @IF_BLOCK@ <condition>
		String leftPart = "";
                String rightPart = "";
		int indexActiveComment = line.lastIndexOf(JAVA_START, indexComment);
                if (indexActiveComment>-1 && line.substring(indexActiveComment+JAVA_START.length(), indexComment).trim().length()==0) {
                    // already commented out, simply take it all out
		    leftPart = line.substring(0,indexActiveComment);
                    rightPart = line.substring(indexConditionName+conditionName.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
		}
                newLine = leftPart + JAVA_LINE + " " + TOKEN_IF_BLOCK + " " +
                        conditionName + rightPart;
            }
        }
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            // IF text before @IF is ONLY COMMENT, then close the comment on the same line
            int indexComment = line.lastIndexOf(commentStart, indexToken);
            if (indexComment>-1 && line.substring(indexComment+commentStart.length(), indexToken).trim().length()==0) {
                // change
                //   <ORIGINAL> /* @IF_BLOCK@ <condition>
                // to
                //   <ORIGINAL> /* @IF_BLOCK@ <condition> */
                String leftPart = "";
                String rightPart = "";
                // An existing end mark after the name is dropped and written again, so a second
                // run gives just one.
                int indexActiveComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
                if (indexActiveComment>-1 && line.substring(indexConditionName+conditionName.length(), indexActiveComment).trim().length()==0) {
                    // already commented out, simply take it all out and reinstall this comment with @IF keyword inserted
		    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexActiveComment+commentEnd.length());
                } else {
                    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexConditionName+conditionName.length());
		}
		newLine = leftPart + commentStart + " " + TOKEN_IF_BLOCK + " " + conditionName + " " + commentEnd +
                        rightPart;
            }
        }//for i
        if (newLine==null) {
            newLine = line;
        }
        return newLine;
    }

    private String doFalseEnd(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
	if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0) {
                // IF this line is all commented, then drop the block comment end: change
		// <ORIGINAL> //@IF_END@ <condition> */
                // to
                // <ORIGINAL> // @IF_END@ <condition>
                String leftPart = "";
                String rightPart = "";
                int indexActiveComment = line.indexOf(JAVA_END, indexConditionName+conditionName.length());
                if (indexActiveComment>-1 && line.substring(indexConditionName+conditionName.length(), indexActiveComment).trim().length()==0){
                    // already commented out, simply take it all out
		    leftPart = line.substring(0,indexComment);
                    rightPart = line.substring(indexActiveComment+JAVA_END.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
		}
                newLine = leftPart + JAVA_LINE + " " + TOKEN_IF_END + " " + conditionName +
                        rightPart;
            }
        }//if
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            int indexComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
            if (indexComment>-1 && line.substring(indexConditionName+conditionName.length(), indexComment).trim().length()==0) {
                // IF text after the condition is ONLY COMMENT END, then wrap the token in its own comment
                // change
                //          @IF_END@ <condition> */
                // or
                //   /*     @IF_END@ <condition> */
                // to
                //          /* @IF_END@ <condition> */
                String leftPart = "";
                String rightPart = "";
                int indexActiveComment = line.lastIndexOf(commentStart, indexToken);
                if (indexActiveComment>-1 && line.substring(indexActiveComment+commentStart.length(), indexToken).trim().length()==0) {
                    // already commented out, simply take it all out and re-comment fully
		    leftPart = line.substring(0,indexActiveComment);
		    rightPart = line.substring(indexComment+commentEnd.length());
                } else {
                    leftPart = line.substring(0,indexToken);
                    rightPart = line.substring(indexComment+commentEnd.length());
		}
		newLine = leftPart + commentStart + " " + TOKEN_IF_END + " " + conditionName + " " + commentEnd +
                        rightPart;
            }
        }//for i
        if (newLine==null) {
            newLine = line;
        }
        return newLine;
    }

    private String doFalseLine(String line, int indexToken, int indexConditionName, String conditionName) {
        String newLine = null;
        if (newLine==null) {
            int indexComment = line.lastIndexOf(JAVA_LINE, indexToken);
            if (indexComment>-1 && line.substring(indexComment+JAVA_LINE.length(), indexToken).trim().length()==0){
                // IF this line is all commented, then uncomment the line: change
		// //<ORIGINAL> //@IF_LINE@ <condition>
                // to
		// <ORIGINAL> // @IF_LINE@ <condition>
                String leftPart = "";
                String rightPart = "";
                // indexComment>0 keeps the "//" of a line that holds only the marker comment, so
                // "// @IF_LINE@ X" stays as it is.
                if (line.startsWith(JAVA_LINE) && indexComment>0) {
                    leftPart = line.substring(JAVA_LINE.length(),indexComment); // remove first comment start
                    rightPart = line.substring(indexConditionName+conditionName.length());
                } else {
                    leftPart = line.substring(0,indexComment);
		    rightPart = line.substring(indexConditionName+conditionName.length());
		}
		newLine = leftPart + JAVA_LINE + " " + TOKEN_IF_LINE + " " +
                        conditionName + rightPart;
            }
        }//if
        // test all comment cases
        String[] commentStartList = {JAVA_START, XML_START, JSP_START};
        String[] commentEndList = {JAVA_END, XML_END, JSP_END};
        for (int i = 0; newLine==null && i  < commentStartList.length && i < commentEndList.length; i++) {
            String commentStart = commentStartList[i];
            String commentEnd = commentEndList[i];
            // IF text before @IF is ONLY COMMENT, then uncomment the line
            int indexComment = line.lastIndexOf(commentStart, indexToken);
            if (indexComment>-1 && line.substring(indexComment+commentStart.length(), indexToken).trim().length()==0) {
                // change
                //   /*<ORIGINAL> /* @IF_LINE@ <condition>*/
                // to
                //   <ORIGINAL> /* @IF_LINE@ <condition> */
		String leftPart = null;
                String rightPart = null;
                // IF line begins with a comment start and ends with end comment, then move comments from beginning of line to before @IF_LINE
		if (line.startsWith(commentStart) && line.lastIndexOf(commentEnd)==(line.length()-commentEnd.length()) && indexComment>0) {
                    leftPart = line.substring(commentStart.length(), indexComment); // remove comment start token
                    rightPart = line.substring(indexConditionName+conditionName.length(), line.length()-commentEnd.length());
                } else {
                    // ELSE look for end comment on same line right after condition name, and take it as our own
                    int indexEndComment = line.indexOf(commentEnd, indexConditionName+conditionName.length());
                    if (indexEndComment>-1 && line.substring(indexConditionName+conditionName.length(),indexEndComment).trim().length()==0){
                        leftPart = line.substring(0,indexComment);
                        rightPart = line.substring(indexEndComment+commentEnd.length());
                    }
                }
                if (leftPart!=null && rightPart!=null) {
                    newLine = leftPart + commentStart + " " + TOKEN_IF_LINE + " " +
                            conditionName + " " + commentEnd + rightPart;
                }
            }
        }//for i
        if (newLine==null) {
            newLine = line;
	}
        return newLine;
    }

    /**
     * A condition name. Two conditions are equal when both names are non-null and equal, and a
     * null name equals only the same instance.
     */
    public static class Condition {
        // PUBLIC
        public Condition()
        {
            theConditionName = null;
        }
        public Condition(String name)
        {
            theConditionName = name;
        }
            public void setName(String name)
            {
                theConditionName = name;
            }
            public String getName()
            {
                return theConditionName;
            }
        public String toString() { return getName(); }
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) { result = true; }
            else {
                if (o!=null && o instanceof Condition) {
                    Condition tmpCondition = (Condition)o;
                    if (getName()!=null && tmpCondition.getName()!=null) {
                        result = tmpCondition.getName().equals(getName());
                    }
                }
            }
            return result;
        }
        // PRIVATE VARIABLES
        private String theConditionName;
    }//Condition

    // PRIVATE VARIABLES
    private List theConditions = new ArrayList();
    /**
     * The rest of the processed line, separator included, still to be returned. It is null when
     * the next line must be read.
     */
    private String theLine;
    /**
     * Terminator of the line last read. It is empty for a last line that has none.
     */
    private String theLineSeparator;
    private int theFirstChar = -1; // holds the first char of the next line, read ahead after a '\r'
    // CONSTANTS
    public static final String TOKEN_IF_BLOCK = "@IF_BLOCK@";
    public static final String TOKEN_IF_END   = "@IF_END@";
    public static final String TOKEN_IF_LINE  = "@IF_LINE@";
    /**
     * Parameter name, compared ignoring case.
     */
    public static final String KEY_CONDITION  = "Condition";
    private static final String JAVA_LINE = "//";
    private static final String JAVA_START = "/*";
    private static final String JAVA_END   = "*/";
    private static final String XML_START = "<!--";
    private static final String XML_END = "-->";
    private static final String JSP_START = "<%--";
    private static final String JSP_END = "--%>";

}//CommentOut
