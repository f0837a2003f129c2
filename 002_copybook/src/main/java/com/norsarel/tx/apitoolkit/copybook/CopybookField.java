/*
 * Holds the parsed attributes of one copybook field as a mutable bean, with child entries kept in
 * a list so nested groups form a tree. Boxed and array-typed properties stay null until a setter
 * assigns them, and toString prints null as an empty value. Setters and getters pass references
 * straight through, so arrays, lists and the map handed in stay shared with the caller. toString
 * reads the fields directly, while deepCopy moves every property across through the getter and
 * setter pairs.
 */
package com.norsarel.tx.apitoolkit.copybook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CopybookField {
	/**
	 * Leaves every property unset except two: the child list, which starts empty, and the
	 * corrected-length flag, which starts false.
	 */
	public CopybookField() {}
	
	@Override
	public String	toString() {
		StringBuilder	toString = new StringBuilder();
		toString.append("Group: ").append(this.group == null ? "" : this.group).append(", ");
		toString.append("Depends On: ").append(this.dependsOn == null ? "" : new String(this.dependsOn)).append(", ");
		toString.append("Redefines: ").append(this.redefines == null ? "" : new String(this.redefines)).append(", ");
		toString.append("Ascending: ").append(this.ascending == null ? "" : this.ascending.toString()).append(", ");
		toString.append("Descending: ").append(this.descending == null ? "" : this.descending.toString()).append(", ");
		toString.append("Indexed By: ").append(this.indexedBy == null ? "" : this.indexedBy.toString()).append(", ");
		toString.append("Max Occurs: ").append(this.occursMax == null ? "" : this.occursMax).append(", ");
		toString.append("Min Occurs: ").append(this.occursMin == null ? "" : this.occursMin).append(", ");
		toString.append("Redefined Length: ").append(this.redefinedLength == null ? "" : this.redefinedLength).append(", ");
		toString.append("Length: ").append(this.length == null ? "" : this.length).append(", ");
		toString.append("Length Min: ").append(this.lengthMin == null ? "" : this.lengthMin).append(", ");
		toString.append("Field Name: ").append(this.fieldName == null ? "" : new String(this.fieldName)).append(", ");
		toString.append("Literal Type: ").append(this.literalType == null ? "" : new String(this.literalType).toString()).append(", ");
		toString.append("Usage: ").append(this.usage == null ? "" : new String(this.usage)).append(", ");
		toString.append("Values: ").append(this.values == null ? "" : this.values.toString()).append(", ");
		toString.append("Value: ").append(this.value == null ? "" : new String(this.value)).append(", ");
		toString.append("Sync: ").append(this.sync == null ? "" : this.sync).append(", ");
		toString.append("Blank When Zero: ").append(this.blankWhenZero == null ? "" : this.blankWhenZero).append(", ");
		toString.append("Justified: ").append(this.justified == null ? "" : this.justified).append(", ");
		// Level is appended without a null check, so an unset level prints as the word null rather
		// than as empty text.
		toString.append("Level: ").append(this.level).append(", ");
		toString.append("LTS: ").append(this.leadingTrailingSeparate == null ? "" : this.leadingTrailingSeparate).append(", ");
		toString.append("Eighty Eight: ").append(this.eightyeight == null ? "" : this.eightyeight.toString()).append(", ");
		toString.append("Fields: [");
		// Recurses into each child, so the output covers the whole subtree below this field. The
		// loop needs a non-null child list.
		for (CopybookField f : this.fields)
			toString.append(f.toString() + ", ");
		toString.append("]");
		return toString.toString();
	}
	
	/**
	 * Builds a new instance and assigns each property from this one through its getter and setter,
	 * including the corrected-length flag. Values are assigned as they are, so the arrays, lists
	 * and map are the same objects in both instances.
	 */
	public CopybookField deepCopy() {
		CopybookField copied = new CopybookField();
		copied.setAscending(this.getAscending());
		copied.setBlankWhenZero(this.getBlankWhenZero());
		copied.setDependsOn(this.getDependsOn());
		copied.setDescending(this.getDescending());
		copied.setEightyeight(this.getEightyeight());
		copied.setExpandedLiteralType(this.getExpandedLiteralType());
		copied.setFieldName(this.getFieldName());
		// The copy receives this field's own child list object, so adding or removing children on
		// either instance changes both.
		copied.setFields(this.getFields());
		copied.setGroup(this.getGroup());
		copied.setIndexedBy(this.getIndexedBy());
		copied.setJustified(this.getJustified());
		copied.setLeadingTrailingSeparate(this.getLeadingTrailingSeparate());
		copied.setLength(this.getLength());
		copied.setLengthMin(this.getLengthMin());
		copied.setLevel(this.getLevel());
		copied.setLiteralType(this.getLiteralType());
		copied.setRedefinedLength(this.getRedefinedLength());
		copied.setRedefines(this.getRedefines());
		copied.setSync(this.getSync());
		copied.setUsage(this.getUsage());
		copied.setValue(this.getValue());
		copied.setValues(this.getValues());
		copied.setOccursMax(this.getOccursMax());
		copied.setOccursMin(this.getOccursMin());
		copied.setCorrectedLength(this.isCorrectedLength());
		return copied;
	}
	
	public void setGroup(final Boolean group) {
		this.group = group;
	}
	public Boolean	getGroup() {
		return this.group;
	}
	public void setLength(final Integer length) {
		this.length = length;
	}
	public Integer getLength() {
		return this.length;
	}
	public void setLengthMin(final Integer lengthMin) {
		this.lengthMin = lengthMin;
	}
	public Integer getLengthMin() {
		return this.lengthMin;
	}
	public void setOccursMin(final Integer occursMin) {
		this.occursMin = occursMin;
	}
	public Integer getOccursMin() {
		return this.occursMin;
	}
	public void setOccursMax(final Integer occursMax) {
		this.occursMax = occursMax;
	}
	public Integer getOccursMax() {
		return this.occursMax;
	}
	/**
	 * Stores the array itself, not a copy, so later changes to the caller's array show through
	 * here and in toString.
	 */
	public void setDependsOn(final char[] dependsOn) {
		this.dependsOn = dependsOn;
	}
	public char[] getDependsOn() {
		return this.dependsOn;
	}
	public void setIndexedBy(final List<String> indexedBy) {
		this.indexedBy = indexedBy;
	}
	public List<String> getIndexedBy() {
		return this.indexedBy;
	}
	public void setRedefinedLength(final Integer redefinedLength) {
		this.redefinedLength = redefinedLength;
	}
	public Integer getRedefinedLength() {
		return this.redefinedLength;
	}
	public void setFieldName(final char[] fieldName) {
		this.fieldName = fieldName;
	}
	public char[] getFieldName() {
		return this.fieldName;
	}
	public void setLiteralType(final char[] literalType) {
		this.literalType = literalType;
	}
	public char[] getLiteralType() {
		return this.literalType;
	}
	public void setExpandedLiteralType(final char[] expandedLiteralType) {
		this.expandedLiteralType = expandedLiteralType;
	}
	public char[] getExpandedLiteralType() {
		return this.expandedLiteralType;
	}
	public void setUsage(final char[] usage) {
		this.usage = usage;
	}
	public char[] getUsage() {
		return this.usage;
	}
	public void setRedefines(final char[] redefines) {
		this.redefines = redefines;
	}
	public char[] getRedefines() {
		return this.redefines;
	}
	public void setDescending(final List<String> descending) {
		this.descending = descending;
	}
	public List<String> getDescending() {
		return this.descending;
	}
	public void setAscending(final List<String> ascending) {
		this.ascending = ascending;
	}
	public List<String> getAscending() {
		return this.ascending;
	}
	public void setValues(final List<String> values) {
		this.values = values;
	} 
	public List<String> getValues() {
		return this.values;
	}
	public void setValue(final char[] value) {
		this.value = value;
	}
	public char[] getValue() {
		return this.value;
	}
	public void setSync(final Boolean sync) {
		this.sync = sync;
	}
	public Boolean getSync() {
		return this.sync;
	}
	public void setBlankWhenZero(final Boolean blankWhenZero) {
		this.blankWhenZero = blankWhenZero;
	}
	public Boolean getBlankWhenZero() {
		return this.blankWhenZero;
	}
	public void setJustified(final Character justified) {
		this.justified = justified;
	}
	public Character getJustified() {
		return this.justified;
	}
	public void setLevel(final Byte level) {
		this.level = level;
	}
	public Byte getLevel() {
		return this.level;
	}
	public void setLeadingTrailingSeparate(final Character leadingTrailingSeparate) {
		this.leadingTrailingSeparate = leadingTrailingSeparate;
	}
	public Character getLeadingTrailingSeparate() {
		return this.leadingTrailingSeparate;
	}
	/**
	 * The map is kept as given, and its keys and value lists are neither checked nor copied.
	 */
	public void setEightyeight(final Map<String, List<String>> eightyeight) {
		this.eightyeight = eightyeight;
	}
	public Map<String, List<String>> getEightyeight() {
		return this.eightyeight;
	}
	/**
	 * A null list is stored as given, and toString then throws NullPointerException when it
	 * reaches the loop over the children.
	 */
	public void setFields(final List<CopybookField> fields) {
		this.fields = fields;
	}
	public List<CopybookField> getFields() {
		return this.fields;
	}
	public void setCorrectedLength(final boolean correctedLength) {
		this.correctedLength = correctedLength;
	}
	public boolean isCorrectedLength() {
		return this.correctedLength;
	}
	
	// Variables
	private Boolean	group;
	/**
	 * Boxed numeric properties use null to mean not set, and toString prints them as empty text.
	 */
	private Integer	length;
	private Integer	lengthMin;
	private Integer	occursMin;
	private Integer	occursMax;
	/**
	 * Text properties are held as char arrays, and toString builds a new String from each one for
	 * display.
	 */
	private char[]	dependsOn;
	private List<String>	indexedBy;
	private Integer	redefinedLength;
	private char[]	fieldName;
	private char[]	literalType;
	private char[]	expandedLiteralType;
	private char[]	usage;
	private char[]	redefines;
	private List<String>	descending;
	private List<String>	ascending;
	private List<String>	values;
	private char[]	value;
	private Boolean	sync;
	private Boolean	blankWhenZero;
	private Character	justified;
	private Byte	level;
	private Character	leadingTrailingSeparate;
	private Map<String, List<String>>	eightyeight;
	/**
	 * Starts as an empty ArrayList, so a new field can be printed, or given children through
	 * getFields, without first calling setFields.
	 */
	private List<CopybookField>	fields = new ArrayList<>();
	/**
	 * Primitive flag and the only property here that cannot be null. deepCopy carries it over
	 * through isCorrectedLength.
	 */
	private boolean	correctedLength = false;
}
