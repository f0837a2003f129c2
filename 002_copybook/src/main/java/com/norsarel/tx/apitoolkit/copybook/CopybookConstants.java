/*
 * Holds the uppercase COBOL copybook keywords as string constants, so reader code can compare
 * tokens against one shared spelling instead of repeating literals.
 */
package com.norsarel.tx.apitoolkit.copybook;

/**
 * Constants required by the reader
 */
public class CopybookConstants {
	//Tokens
    public static final String TIMES = "TIMES";
    /**
     * VALUE and VALUES each get a constant because either spelling may appear before a literal
     * list.
     */
    public static final String VALUE = "VALUE";
    public static final String VALUES = "VALUES";
    public static final String GROUPUSAGE = "GROUP-USAGE";
    public static final String NATIONAL = "NATIONAL";
    public static final String PIC = "PIC";
    /**
     * THRU and THROUGH spell the same range word, so both need checking.
     */
    public static final String THRU = "THRU";
    public static final String THROUGH = "THROUGH";
    public static final String BINARY = "BINARY";
    public static final String UNBOUNDED = "UNBOUNDED";
    public static final String TO = "TO";
    public static final String INDEXED = "INDEXED";
    public static final String BY = "BY";
    public static final String ON = "ON";
    public static final String DEPENDING = "DEPENDING";
    public static final String OCCURS = "OCCURS";
    public static final String RENAMES = "RENAMES";
    public static final String REDEFINES = "REDEFINES";
    public static final String USAGE = "USAGE";
    /**
     * Every usage spelling has its own constant: COMP-n and COMPUTATIONAL-n name the same usage,
     * and plain COMP is distinct from COMP-1 through COMP-5.
     */
    public static final String COMP = "COMP";
    public static final String COMP1 = "COMP-1";
    public static final String COMP2 = "COMP-2";
    public static final String COMP3 = "COMP-3";
    public static final String COMP4 = "COMP-4";
    public static final String COMP5 = "COMP-5";
    public static final String COMPUTATIONAL1 = "COMPUTATIONAL-1";
    public static final String COMPUTATIONAL2 = "COMPUTATIONAL-2";
    public static final String COMPUTATIONAL3 = "COMPUTATIONAL-3";
    public static final String COMPUTATIONAL4 = "COMPUTATIONAL-4";
    public static final String COMPUTATIONAL5 = "COMPUTATIONAL-5";
    public static final String COMPUTATIONAL = "COMPUTATIONAL";
    /**
     * PACKED-DECIMAL is the long form of COMP-3.
     */
    public static final String PACKEDDECIMAL = "PACKED-DECIMAL";
    public static final String DISPLAY = "DISPLAY";
    public static final String SIGN = "SIGN";
    /**
     * SYNC/SYNCHRONIZED and JUST/JUSTIFIED are short and long forms of one clause each.
     */
    public static final String SYNC = "SYNC";
    public static final String SYNCHRONIZED = "SYNCHRONIZED";
    public static final String BLANK = "BLANK";
    public static final String LEFT = "LEFT";
    public static final String RIGHT = "RIGHT";
    public static final String JUSTIFIED = "JUSTIFIED";
    public static final String JUST = "JUST";
    public static final String WHEN = "WHEN";
    /**
     * ZERO, ZEROS and ZEROES, like SPACE/SPACES and the HIGH-VALUE and LOW-VALUE pairs, are
     * figurative constants in singular and plural forms.
     */
    public static final String ZERO = "ZERO";
    public static final String ZEROS = "ZEROS";
    public static final String ZEROES = "ZEROES";
    public static final String DESCENDING = "DESCENDING";
    public static final String ASCENDING = "ASCENDING";
    public static final String ANY = "ANY";
    public static final String KEY = "KEY";
    public static final String IS = "IS";
    public static final String SPACE = "SPACE";
    public static final String SPACES = "SPACES";
    public static final String HIGHVALUE = "HIGH-VALUE";
    public static final String HIGHVALUES = "HIGH-VALUES";
    public static final String LOWVALUE = "LOW-VALUE";
    public static final String LOWVALUES = "LOW-VALUES";
    /**
     * SEPARATE, CHARACTER, TRAILING and LEADING are the words of the SIGN clause.
     */
    public static final String SEPARATE = "SEPARATE";
    public static final String CHARACTER = "CHARACTER";
    public static final String TRAILING = "TRAILING";
    public static final String LEADING = "LEADING";
}
