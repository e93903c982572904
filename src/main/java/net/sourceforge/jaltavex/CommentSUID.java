/*
 * Comments out serialVersionUID declarations by prefixing them with the AUTO_SUID marker, but only
 * on lines that the parent's processLine places at the top level of a known inspected class; other
 * lines pass through as the parent returns them.
 */
package net.sourceforge.jaltavex;

import java.io.Reader;

public class CommentSUID extends GetClassname {

	public CommentSUID(){
		super();
	}

	public CommentSUID (Reader r) {
		super(r);
	}

	final String staticKeyWord = "static";
	final String finalKeyWord = "final";
	final String longKeyWord = "long";
	final String suidKeyWord = "serialVersionUID";
	final String commentKeyWord = "//";
	public static final String ourCommentKeyWord = "//" + "AUTO_SUID";

	protected String processLine(String line) {
		// do parent class behavior to track class name and nesting
		line = super.processLine(line);
		// also process our stuff
		String newLine = line;
		if (getInspectedClassname()!=null && isInTopLevelOfInspectedClass() ) {
			int suidIndex = line.indexOf(suidKeyWord);
			// All four words are plain substring checks, so they can match anywhere on the line.
			if (newLine.indexOf(staticKeyWord) > -1 && newLine.indexOf(finalKeyWord) > -1 && newLine.indexOf(longKeyWord) > -1 && suidIndex > -1) {
				int commentIndex = newLine.indexOf(commentKeyWord);
				// A "//" before the name means the line is already commented, so a line that
				// already starts with the marker (index 0) is left as is and never marked twice.
				if (commentIndex == -1 || commentIndex > suidIndex) {
					newLine = ourCommentKeyWord + line;
				}
			}
		}
		return newLine;
	}

}
