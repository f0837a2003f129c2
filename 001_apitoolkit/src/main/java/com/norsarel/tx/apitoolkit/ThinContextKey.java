/*
 * Splits a key string at '#' marks so that digits between an opening and a closing '#' compare as
 * numbers, and all other text compares character by character. init sizes the component array with
 * getComponentCount, then scans the characters once. It packs each component's start, end and
 * parsed index into one long. compareTo walks both keys' components in step, so "a#3#b"
 * (components "a#", index 3, "#b") orders before "a#10#b". The source characters and components
 * are public fields, and toString caches its string on first use.
 */
package com.norsarel.tx.apitoolkit;

import java.util.Arrays;

public class ThinContextKey implements Comparable
{
	/**
	 * Each mask clears one field before the new value is ORed in; INDEX_VALUE_MASK keeps the top
	 * 32 bits and clears the index, and all ones in the low 32 bits means the component has no
	 * index.
	 */
	private static final int CHAR_START_SHIFT = 48;
	private static final long CHAR_START_MASK = 0x0000FFFFFFFFFFFFL;
	private static final int CHAR_END_SHIFT = 32;
	private static final long CHAR_END_MASK = 0xFFFF0000FFFFFFFFL;
	private static final long INDEX_VALUE_MASK = 0xFFFFFFFF00000000L;
	/**
	 * New components start as all ones, so they read as having no index, and their start field
	 * reads as -1, which init tests at the end.
	 */
	private static final long KEY_COMPONENT_INIT = 0xFFFFFFFFFFFFFFFFL;

	/* Parses decimal digits in [startIndex, endIndex); -1 for an empty range, -2 if a '~' is present */
	private static int charsToInt(char data[], int startIndex, int endIndex)
	{
		// Digits are summed right to left with a rising power of ten, so "305" gives 5 + 0*10 +
		// 3*100; any other character adds whatever Character.getNumericValue returns for it.
		int val = 0, exponent = 0;

		if(startIndex == endIndex)
		{
			// An empty index such as "##" gives -1, which after masking equals the no-index
			// marker, so that component compares as text.
			return(-1);
		}

		for(int i = endIndex - 1; i >= startIndex; --i, ++exponent)
		{
			if(data[i] == '~')
			{
				return(-2);
			}

			val += Character.getNumericValue(data[i]) * (int)Math.pow(10.0, exponent);
		}

		return(val);
	}

	private int getComponentCount(char source[])
	{
		// The count starts at one for the leading text. Each opening '#' that isn't the last
		// character adds an index component, and each closing '#' adds the text after it,
		// mirroring init's branches so its writes fit the array.
		int componentCount = 1;
		boolean withinIndex = false;

		for(int i = 0; i < source.length; ++i)
		{
			if(source[i] == '#')
			{
				if(withinIndex)
				{ 
					++componentCount;
					withinIndex = false;
				}
				else if(i + 1 < source.length)
				{ 
					++componentCount;
					withinIndex = true;
				}
			}
		}

		return(componentCount);
	}

	/* Each component packs the start position (bits 48-63), end position (bits 32-47) and index value (bits 0-31) */
	private void init(char source[])
	{
		sourceText = source;

		int componentIndex = 0;
		short i = 0;
		short startPos = 0;
		boolean withinIndex = false;

		keyComponents = new long[getComponentCount(source)];

		keyComponents[componentIndex] = KEY_COMPONENT_INIT;

		for( ; i < sourceText.length; ++i)
		{
			if(sourceText[i] == '#')
			{
				if(!withinIndex)
				{
					keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_START_MASK) | (((long)startPos) << CHAR_START_SHIFT);
					// The end includes the '#' (i + 1) and is masked to bits 32-47, so a
					// sign-extended short can't spill into the start field; positions are held in
					// 16 bits.
					keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_END_MASK) | ((((long)((short)(i + 1))) << CHAR_END_SHIFT) & ~CHAR_END_MASK);

					// A '#' in the last position opens no index, so a key ending in '#' keeps its
					// final text component.
					if(i + 1 < sourceText.length)
					{
						++componentIndex;

						keyComponents[componentIndex] = KEY_COMPONENT_INIT;

						startPos = (short)(i + 1);
						withinIndex = true;
					}
				}
				else
				{
					keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_START_MASK) | (((long)startPos) << CHAR_START_SHIFT);
					keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_END_MASK) | (((long)i) << CHAR_END_SHIFT);
					// A '~' among the digits stores -2 (0xFFFFFFFE), which still counts as an
					// index.
					keyComponents[componentIndex] = (keyComponents[componentIndex] & INDEX_VALUE_MASK) | (charsToInt(sourceText, startPos, i) & 0x00000000FFFFFFFFL);

					++componentIndex;

					keyComponents[componentIndex] = KEY_COMPONENT_INIT;

					// The next text starts at the closing '#', which is why "a#3#b" ends with
					// "#b".
					startPos = (short)i;
					withinIndex = false;
				}
			}
		}

		// Only a trailing component whose start was never written still holds -1 here. "a#12" ends
		// inside an index, so "12" is stored as text with no index. An empty source leaves its
		// single component all ones.
		if(i - startPos > 0 && (short)((keyComponents[componentIndex] & INDEX_VALUE_MASK) >> CHAR_START_SHIFT) == (short)0xFFFFFFFF)
		{
			keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_START_MASK) | (((long)startPos) << CHAR_START_SHIFT);
			keyComponents[componentIndex] = (keyComponents[componentIndex] & CHAR_END_MASK) | (((long)i) << CHAR_END_SHIFT);
		}
	}

	public ThinContextKey(String source)
	{
		init(source.toCharArray());
	}

	/**
	 * The array is kept as sourceText without copying, so later changes to it alter this key.
	 */
	public ThinContextKey(char source[])
	{
		init(source);
	}

	public int compareTo(Object obj)
	{
		if(!(obj instanceof ThinContextKey))
		{
			// Any other argument, including null, throws instead of being ordered.
			throw new RuntimeException("Cannot compare");
		}

		ThinContextKey other = (ThinContextKey)obj;
		int componentIndex;

		for(componentIndex = 0; componentIndex < this.keyComponents.length && componentIndex < other.keyComponents.length; ++componentIndex)
		{
			long thisComponent = this.keyComponents[componentIndex];
			long otherComponent = other.keyComponents[componentIndex];

			/* Check if both key components have indices */
			if((int)(thisComponent & 0x00000000FFFFFFFFL) != 0xFFFFFFFF && (int)(otherComponent & 0x00000000FFFFFFFFL) != 0xFFFFFFFF)
			{
				// Parsed numbers are compared only when both sides carry an index; otherwise both
				// compare by their text ranges.
				int indexDiff = (int)(thisComponent & 0x00000000FFFFFFFFL) - (int)(otherComponent & 0x00000000FFFFFFFFL);

				if(indexDiff != 0)
				{
					return(indexDiff);
				}
			}
			else
			{
				/* Compare the text parts of the keyComponents, each from its own start position */
				int otherOffset = (short)((otherComponent & ~CHAR_START_MASK) >>> CHAR_START_SHIFT) - (short)((thisComponent & ~CHAR_START_MASK) >>> CHAR_START_SHIFT);
				// otherOffset maps this key's positions onto the other key's, since matching
				// components can start at different positions.
				for(short i = (short)((thisComponent & ~CHAR_START_MASK) >>> CHAR_START_SHIFT);    
					i < (short)((thisComponent & ~CHAR_END_MASK) >>> CHAR_END_SHIFT) && i + otherOffset < (short)((otherComponent & ~CHAR_END_MASK) >>> CHAR_END_SHIFT);     
					++i)
				{
					if(this.sourceText[i] != other.sourceText[i + otherOffset])
					{
						return(this.sourceText[i] - other.sourceText[i + otherOffset]);
					}
				}

				/* The text segment is identical so compare extended range length using 16 bit count */

				short lengthDiff =	(short)(
										((short)((short)(((thisComponent & ~CHAR_END_MASK) >> CHAR_END_SHIFT) - (short)(((thisComponent & ~CHAR_START_MASK) >> CHAR_START_SHIFT))))) - 
										((short)((short)(((otherComponent & ~CHAR_END_MASK) >>> CHAR_END_SHIFT) - (short)(((otherComponent & ~CHAR_START_MASK) >>> CHAR_START_SHIFT)))))
									);

				// When one text is a prefix of the other, the shorter orders first, so "ab" comes
				// before "abc".
				if(lengthDiff != 0)
				{
					return(lengthDiff);
				}

				/* Both keys end here with identical components */
				if(componentIndex + 1 == this.keyComponents.length && componentIndex + 1 == other.keyComponents.length)
					return(0);
			}
		}

		/* Compare using more information from the longer one */
		if(componentIndex < this.keyComponents.length)
		{
			/* The other key is a complete string and matches our initial portion, so return a positive number. */
			return(1);
		}

		/* Reaching this point means that our key is complete and is identical to the other string's initial portion. */
		return(-1);
	}

	public String stringValue = null;

	public String toString()
	{
		if(stringValue == null)
		{
			stringValue = new String(sourceText);
		}

		return(stringValue);
	}

	public char[] sourceText;
	public long keyComponents[];

	@Override
	public int hashCode() {
		return Arrays.hashCode(sourceText);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ThinContextKey) {
			// Every closing '#' opens another component, so the last component never has an index;
			// zero comes only when all components match and both keys end together.
			return compareTo(o) == 0;
		}
		return false;
	}
}
