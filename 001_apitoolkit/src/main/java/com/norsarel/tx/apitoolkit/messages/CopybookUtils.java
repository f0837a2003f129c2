/*
 * Converts between fixed-width text records laid out by a CopybookField tree and a flat SortedMap
 * whose keys are dotted paths, with array elements keyed as name#index#. getFieldsFromMessage
 * reads a record: it slices the message by each field's length, recurses into groups through
 * processGroupToMap and stores each leaf's decoded text through processFieldToMap. getFixedMessage
 * does the reverse: it reads values under the same key scheme, recurses into groups through
 * processGroup and renders leaves through processField with padding, sign overpunching or separate
 * signs, and packed-decimal (COMP-3) nibbles. isSchemaMatch checks a message against a field's
 * picture without building a map. The only shared state is the logger; the caller owns the map.
 */
package com.norsarel.tx.apitoolkit.messages;

import com.google.common.io.BaseEncoding;
import com.norsarel.tx.apitoolkit.copybook.CopybookException;
import com.norsarel.tx.apitoolkit.copybook.CopybookField;
import com.norsarel.tx.apitoolkit.utils.map.MapUtils;

import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper class; the private constructor stops instantiation.
 */
public class CopybookUtils {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private CopybookUtils() {
	}

	/**
	 * The message must start at this field's position; the method reads copybook.getLength()
	 * characters, covering the whole array for OCCURS fields, and writes entries under prefix plus
	 * "." plus the field name. Shorter input makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public static void getFieldsFromMessage( String message, SortedMap<String, Object> fields, CopybookField copybook, String prefix ) throws ParseException {

		// Filler content is not read from the message: a length-3 filler stores "   " under
		// prefix.filler.
		if ( copybook.getFieldName() != null && Arrays.equals( copybook.getFieldName(), "filler".toCharArray() ) ) {
			StringBuilder fixedMessage = new StringBuilder();
			for ( int x = 0; x < copybook.getLength(); x++ ) {
				fixedMessage.append( " " );
			}
			fields.put( prefix + "." + new String( copybook.getFieldName() ), fixedMessage.toString() );
		}
		else if ( copybook.getOccursMax() != null ) {
			int x = 0;
			// Element width is length / occursMax, so length 12 with occursMax 4 gives 3-character
			// elements. Reading stops after occursMax elements, or once fewer than a full
			// element's characters remain and occursMin elements have already been read. The
			// update clause drops each consumed element from the front of the message.
			for ( ;(x < copybook.getOccursMax()) && ((message.length() >= copybook.getLength() / copybook.getOccursMax()) || (x < copybook.getOccursMin()));
				message = message.substring( copybook.getLength() / copybook.getOccursMax() ), x++ ) {
				// If the message runs short before occursMin elements are read, this substring
				// throws instead of reading a partial element.
				String partialMessage = message.substring( 0, copybook.getLength() / copybook.getOccursMax() );
				if ( copybook.getGroup() != null && copybook.getGroup() ) {
					processGroupToMap( partialMessage, copybook, prefix + "." + new String( copybook.getFieldName() ) + "#" + x + "#", fields );
				}
				else {
					processFieldToMap( partialMessage, copybook, prefix + "." + new String( copybook.getFieldName() ) + "#" + x + "#", fields );
				}
			}

			// The element count that MapUtils reports for the array key must fall within
			// [occursMin, occursMax], or a CopybookException is thrown.
			int arrayLength = MapUtils.getFlattenedArrayLength( fields, prefix + "." + new String( copybook.getFieldName() ) );
			if ( arrayLength < copybook.getOccursMin() || arrayLength > copybook.getOccursMax() ) {
				throw new CopybookException( "Array length mismatch" );
			}
		}
		else if ( copybook.getGroup() != null && copybook.getGroup() ) {
			// The group name is added to the prefix, so its children get keys such as
			// prefix.group.child.
			processGroupToMap( message.substring( 0, copybook.getLength() ), copybook, prefix + '.' + new String( copybook.getFieldName() ), fields );
		}
		else if ( copybook.getGroup() != null && copybook.getGroup() ) {
			throw new CopybookException( "Unsupported case" );
		}
		else {
			// An elementary field takes its own slice; any characters after it belong to the
			// caller's following siblings.
			processFieldToMap( message.substring( 0, copybook.getLength() ), copybook, prefix + "." + new String( copybook.getFieldName() ), fields );
		}
	}

	/**
	 * Returns whether the text fits the field's picture. Groups are checked child by child on
	 * consecutive slices. Leaves are first normalised, so a sign ends up as the first character,
	 * and then each picture character is compared against the message. The flag first is true only
	 * for the outermost call.
	 */
	private static boolean isSchemaMatch( String message, CopybookField copybook, boolean first ) {
		if ( copybook.getGroup() != null && copybook.getGroup() ) {
			for ( CopybookField f : copybook.getFields() ) {
				// A non-array child consumes exactly its length before the next child is checked.
				if ( f.getOccursMax() == null ) {
					if ( !isSchemaMatch( message.substring( 0, f.getLength() ), f, false ) ) {
						return false;
					}
					message = message.substring( f.getLength() );
				}
				else {
					// Only fixed-size arrays are supported here.
					if ( f.getOccursMax().equals( f.getOccursMin() ) ) {
						for ( int x = 0; x < f.getOccursMax(); x++ ) {
							String partialMessage = message.substring( 0, f.getLength() / f.getOccursMax() );
							CopybookField copied = f.deepCopy();
							copied.setOccursMax( null );
							copied.setOccursMin( null );
							copied.setLength( copied.getLength() / f.getOccursMax() );
							boolean noMatch = !isSchemaMatch( partialMessage, copied, false );
							if ( noMatch ) {
								return false;
							}
							message = message.substring( f.getLength() / f.getOccursMax() );
						}
					}
					else {
						// Arrays whose occursMin differs from occursMax end the check with an
						// exception instead of returning false.
						throw new CopybookException( "Unsupported case" );
					}
				}
			}
			return true;
		}
		else if ( copybook.getGroup() != null && copybook.getGroup() ) {
			throw new CopybookException( "Unsupported case" );
		}
		else if ( !first && copybook.getOccursMax() != null ) {
			return true;
		}
		else {
			String extended = new String( copybook.getExpandedLiteralType() );
			if ( extended.contains( "S" ) && copybook.getUsage() == null ) {
				if ( copybook.getLeadingTrailingSeparate() != null ) {
					// A separate trailing sign ('u') is rotated to the front, so "123+" becomes
					// "+123".
					if ( copybook.getLeadingTrailingSeparate() == 'u' ) {
						message = message.charAt( message.length() - 1 ) + message.substring( 0, message.length() - 1 );
					}
					else if ( copybook.getLeadingTrailingSeparate() == 'l' ) {
						// Leading overpunch ('l'): the unpunched pair is digit then sign, and
						// reversing it puts the sign first, so "J23" becomes "-123".
						String unpunched = new StringBuilder( getUnpunchVal( message.charAt( 0 ) ) ).reverse().toString();
						message = unpunched + message.substring( 1 );
					}
					else if ( copybook.getLeadingTrailingSeparate() != 'm' ) {
						// Trailing overpunch is the default and covers any other setting except
						// 'm': "12B" unpunches 'B' to "2+" and becomes "+122".
						String unpunched = getUnpunchVal( message.charAt( message.length() - 1 ) );
						message = unpunched.charAt( 1 ) + message.substring( 0, message.length() - 1 ) + unpunched.charAt( 0 );
					}
				}
				else {
					String unpunched = getUnpunchVal( message.charAt( message.length() - 1 ) );
					message = unpunched.charAt( 1 ) + message.substring( 0, message.length() - 1 ) + unpunched.charAt( 0 );
				}
			}
			else if ( copybook.getUsage() != null && (new String( copybook.getUsage() ).equals( "COMP-3" ) ||
					new String( copybook.getUsage() ).equals( "COMPUTATIONAL-3" ) || new String( copybook.getUsage() ).equals( "PACKED-DECIMAL" )) ) {
				// Packed-decimal text is unpacked into sign and digits before the picture walk.
				message = CopybookUtils.unformat( message.substring(0, copybook.getLength() ), new String( copybook.getExpandedLiteralType() ).contains( "S" ), new String( copybook.getExpandedLiteralType() ) );
			}

			int messageTracker = 0;
			
			// messageTracker moves through the message in step with the picture. 'V' consumes no
			// character, while 'S' consumes the sign that the normalisation above placed first.
			for ( int x = 0; x < extended.length(); x++ ) {
				if ( extended.charAt( x ) == '9' ) {
					if ( !Character.isDigit( message.charAt( messageTracker ) ) ) {
						return false;
					}
					messageTracker++;
				}
				else if ( extended.charAt( x ) == 'A' ) {
					if ( !Character.isAlphabetic( message.charAt( messageTracker ) ) && message.charAt( messageTracker ) != ' ' ) {
						return false;
					}
					messageTracker++;
				}
				else if ( extended.charAt( x ) == 'X' ) {
					// 'X' accepts only letters, digits and space here; any other character fails
					// the match.
					if ( !Character.isAlphabetic( message.charAt( messageTracker ) ) && !Character.isDigit( message.charAt( messageTracker ) ) && message.charAt( messageTracker ) != ' ' ) {
						return false;
					}
					messageTracker++;

				}
				else {
					if ( extended.charAt( x ) == 'S' && (message.charAt( 0 ) != '+' && message.charAt( 0 ) != '-') ) {
						return false;
					}
					// Any other picture character is a literal that must appear unchanged at the
					// current position.
					if ( extended.charAt( x ) != 'V' && extended.charAt( x ) != 'S' && extended.charAt( x ) != message.charAt( messageTracker ) ) {
						return false;
					}
					if ( extended.charAt( x ) != 'V' ) {
						messageTracker++;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Renders one field from the map as fixed-width text. Keys follow the naming that
	 * getFieldsFromMessage produces: prefix.name, or prefix.name#i# for array elements. Throws
	 * CopybookException on a length, sign or type mismatch.
	 */
	public static String getFixedMessage( String prefix, SortedMap<String, Object> fields, CopybookField copybook ) throws ParseException {

		StringBuilder fixedMessage = new StringBuilder();
		if ( copybook.getUsage() != null && (Arrays.equals( copybook.getUsage(), "COMP-3".toCharArray() ) || Arrays.equals( copybook.getUsage(), "COMPUTATIONAL-3".toCharArray() )
				|| Arrays.equals( copybook.getUsage(), "PACKED-DECIMAL".toCharArray() )) ) {
			String fieldSource = prefix + "." + new String( copybook.getFieldName() );
			// A missing key yields null, which makes new BigDecimal throw; that is caught and
			// reported as non-numeric data.
			String fieldVal = fields.containsKey( fieldSource ) ? fields.get( fieldSource ).toString() : null;
			BigDecimal numberVal = null;
			try {
				numberVal = new BigDecimal( fieldVal );
			}
			catch ( Exception e ) {
				logger.debug( "Not dealing with number" );
				throw new CopybookException( "Cannot use computational on non numeric data" );
			}

			// format takes a nibble count, so twice the byte length is passed. Its bytes are
			// turned into characters one-to-one through ISO-8859-1, which keeps every value from 0
			// to 255 intact.
			byte[] comp3Bytes = CopybookUtils.format( numberVal, copybook.getLength() * 2, new String( copybook.getExpandedLiteralType() ).contains( "S" ), new String( copybook.getExpandedLiteralType() ) );
			fixedMessage.append( new String( comp3Bytes, StandardCharsets.ISO_8859_1 ) );
		}
		else if ( copybook.getFieldName() != null && Arrays.equals( copybook.getFieldName(), "filler".toCharArray() ) ) {
			for ( int x = 0; x < copybook.getLength(); x++ ) {
				fixedMessage.append( ' ' );
			}
		}
		else if ( copybook.getOccursMax() != null ) {
			// The element count is checked before any output is written, so too many or too few
			// elements throw and are never padded or cut.
			int arrayLength = MapUtils.getFlattenedArrayLength( fields, prefix + "." + new String( copybook.getFieldName() ) );
			if ( arrayLength < copybook.getOccursMin() || arrayLength > copybook.getOccursMax() ) {
				throw new CopybookException( "Array length mismatch" );
			}
			else {
				if ( copybook.getGroup() != null && copybook.getGroup() ) {
					for ( int x = 0; x < arrayLength; x++ ) {
						// Each element is rendered under its own #x# key, in index order from 0.
						processGroup( copybook, prefix + "." + new String( copybook.getFieldName() ) + "#" + x + "#", fields, fixedMessage );
					}
				}
				else if ( copybook.getGroup() != null && copybook.getGroup() ) {
					throw new CopybookException( "Unsupported case" );
				}
				else {
					for ( int x = 0; x < arrayLength; x++ ) {
						processField( copybook, prefix + "." + new String( copybook.getFieldName() ) + "#" + x + "#", fields, fixedMessage );
					}
				}
			}

		}
		else if ( copybook.getGroup() != null && copybook.getGroup() ) {
			processGroup( copybook, prefix + '.' + new String( copybook.getFieldName() ), fields, fixedMessage );
		}
		else if ( copybook.getGroup() != null && copybook.getGroup() ) {
			throw new CopybookException( "Unsupported case" );
		}
		else {
			processField( copybook, prefix + "." + new String( copybook.getFieldName() ), fields, fixedMessage );
		}

		return fixedMessage.toString();
	}

	/**
	 * Writes exactly one field's worth of characters, or one element's worth for arrays. A VALUE
	 * clause takes priority over the map: a figurative keyword fills the field, a literal is
	 * truncated or padded. Otherwise the map value is laid out against the expanded picture.
	 */
	private static void processField( CopybookField copybook, String fieldSource, SortedMap<String, Object> fields, StringBuilder fixedMessage ) throws ParseException {

		StringBuilder picSegment = new StringBuilder();

		if ( copybook.getValue() != null && isValueKeyword( copybook.getValue() ) ) {
			appendFixed( copybook, picSegment );
		}
		else if ( copybook.getValue() != null ) {
			// A VALUE literal longer than the field is cut to its first length characters.
			if ( copybook.getValue().length > copybook.getLength() ) {
				String val = new String( copybook.getValue() ).substring( 0, copybook.getLength() );
				picSegment.append( val );
			}
			else {
				picSegment.append( copybook.getValue() );
			}
			if ( picSegment.length() != copybook.getLength() ) {
				paddingHelper( copybook, picSegment );
			}

		}
		else {

			String fieldVal = fields.containsKey( fieldSource ) ? fields.get( fieldSource ).toString() : null;
			StringBuilder fieldValBuilder = (fieldVal == null) ? new StringBuilder() : new StringBuilder( fieldVal );
			// numberVal stays null for missing or non-numeric values; later branches use that to
			// choose between numeric and text handling.
			BigDecimal numberVal = null;
			try {
				if ( fieldVal != null ) {
					numberVal = new BigDecimal( fieldVal );
				}
				else {
					logger.debug( "Not dealing with number" );
				}
			}
			catch ( Exception e ) {
				logger.debug( "Not dealing with number" );
			}

			String expanded = new String( copybook.getExpandedLiteralType() );

			char sign = ' ';
			boolean signed = false;
			// A signed picture requires a numeric value. A negative value loses its leading '-' in
			// both fieldVal and the builder, and the sign is carried in sign until it is written.
			if ( expanded.contains( "S" ) ) {
				if ( numberVal == null ) {
					throw new CopybookException( "Cannot sign a non-number" );
				}
				else if ( numberVal.compareTo( BigDecimal.ZERO ) < 0 ) {
					sign = '-';
					fieldVal = fieldVal.substring( 1 );
					fieldValBuilder.deleteCharAt( 0 );
				}

				else {
					sign = '+';
				}
				signed = true;

			}

			boolean front = false;
			int impliedDecimalPlaces = 0;
			int providedDecimalPlaces = numberVal != null ? numberVal.scale() : 0;
			if ( expanded.contains( "V" ) ) {
				// Implied decimals count the X/9 positions after V up to the first other
				// character: "99V99" gives 2.
				for ( int x = expanded.indexOf( 'V' ) + 1; x < expanded.length(); x++ ) {
					if ( expanded.charAt( x ) == 'X' || expanded.charAt( x ) == '9' ) {
						impliedDecimalPlaces++;
					}
					else if ( (expanded.charAt( x ) == 'V' || expanded.charAt( x ) == '.') && signed ) {
						throw new CopybookException( "Cannot sign a non-number" );
					}
					else {
						break;
					}
				}

				// Decimals are brought to the implied count: "12.5" against 2 places becomes
				// "12.50", and "12.345" is cut to "12.34".
				providedDecimalPlaces = numberPaddingHelper( providedDecimalPlaces, impliedDecimalPlaces, fieldValBuilder );
				fieldVal = fieldValBuilder.toString();

			}
			else if ( expanded.contains( "." ) && fieldVal != null && fieldVal.chars().filter( ch -> ch == '.' ).count() == 1 && numberVal != null && isPossibleNumeric( expanded ) ) {
				for ( int x = expanded.indexOf( '.' ) + 1; x < expanded.length(); x++ ) {
					if ( expanded.charAt( x ) == 'X' || expanded.charAt( x ) == '9' ) {
						impliedDecimalPlaces++;
					}
					else {
						break;
					}
				}

				providedDecimalPlaces = numberPaddingHelper( providedDecimalPlaces, impliedDecimalPlaces, fieldValBuilder );

				fieldVal = fieldValBuilder.toString();
			}

			// Right-justified or numeric fields are filled from the right: picture and value are
			// reversed and each character is inserted at the front. For "99999" with "42", the
			// digits land last and zeros fill the left, giving "00042".
			if ( (copybook.getJustified() != null && copybook.getJustified() == 'r') || (numberVal != null && isPossibleNumeric( expanded )) ) {
				expanded = new StringBuilder( expanded ).reverse().toString();
				if ( fieldVal != null ) {
					fieldVal = new StringBuilder( fieldVal ).reverse().toString();
				}
				front = true;
			}

			int fieldPosTracker = 0;
			char postSign = ' ';
			// Characters beyond the field length are ignored once the segment is full.
			for ( char c : expanded.toCharArray() ) {
				if ( picSegment.length() < copybook.getLength() ) {
					if ( c == 'V' ) {
						// A 'V' takes up one value position; the decimal point itself is never
						// written. For "99V99" and "12.50", the result is "1250".
						if ( fieldVal != null && fieldPosTracker < fieldVal.length() && fieldVal.charAt( fieldPosTracker ) != '.' ) {
							insertCharacter( front, picSegment, fieldVal.charAt( fieldPosTracker ) );
						}
						fieldPosTracker++;
					}
					else if ( c == 'P' ) {
						insertCharacter( front, picSegment, '0' );
					}
					else if ( c == 'X' || c == '9' || c == 'A' || c == 'S' ) {

						if ( sign != ' ' ) {
							// The sign is applied at the first digit written, which is the last
							// digit because of the reversal. By default or with 't' it overpunches
							// that digit: positive 5 becomes 'E', negative 5 becomes 'N'.
							if ( (fieldVal != null && copybook.getLeadingTrailingSeparate() == null) || copybook.getLeadingTrailingSeparate() == 't' ) {
								insertCharacter( front, picSegment, sign == '+' ? getPosPunchVal( fieldVal.charAt( fieldPosTracker ) ) : getNegPunchVal( fieldVal.charAt( fieldPosTracker ) ) );
								fieldPosTracker++;
								sign = ' ';
							}
							else if ( fieldVal != null && copybook.getLeadingTrailingSeparate() == 'u' ) {
								// 'u' writes the sign as its own character; with front insertion
								// it ends up right after its digit, e.g. "5+".
								insertCharacter( front, picSegment, sign );
								insertCharacter( front, picSegment, fieldVal.charAt( fieldPosTracker ) );
								fieldPosTracker++;
								sign = ' ';
							}
							else {
								// For other sign placements the sign is held in postSign and added
								// after the loop.
								postSign = sign;
								sign = ' ';
							}
						}
						else if ( fieldVal != null && fieldPosTracker >= fieldVal.length() ) {
							if ( isPossibleNumeric( expanded ) && numberVal != null ) {
								insertCharacter( front, picSegment, '0' );
							}
							else {
								insertCharacter( front, picSegment, ' ' );
							}
						}
						else {
							if ( fieldVal != null && (fieldVal.charAt( fieldPosTracker ) >= '0' && fieldVal.charAt( fieldPosTracker ) <= '9') && c == 'A' ) {
								throw new CopybookException( "Cannot put digit in alphabetic space" );
							}
							else if ( fieldVal != null && Character.isAlphabetic( fieldVal.charAt( fieldPosTracker ) ) && c == '9' ) {
								throw new CopybookException( "Cannot put character in numeric space" );
							}
							else {
								if ( fieldVal != null ) {
									insertCharacter( front, picSegment, fieldVal.charAt( fieldPosTracker ) );

								}
							}
							fieldPosTracker++;
						}

					}
					else {
						// Picture literals are copied as they are, and a matching character in the
						// value is skipped so the value stays aligned.
						if ( fieldVal != null && fieldPosTracker < fieldVal.length() && c == fieldVal.charAt( fieldPosTracker ) ) {
							fieldPosTracker++;
						}
						insertCharacter( front, picSegment, c );
					}
				}
			}

			if ( picSegment.length() == copybook.getLength() - 1 || picSegment.length() == copybook.getLength() || (copybook.getOccursMax() != null &&
					picSegment.length() != copybook.getLength() / copybook.getOccursMax()) ) {
				// Leading overpunch ('l') replaces the first character with its punched form; 'm'
				// adds a separate sign character at the front.
				if ( postSign != ' ' && copybook.getLeadingTrailingSeparate() != null && copybook.getLeadingTrailingSeparate() == 'l' ) {
					char punchOver = picSegment.charAt( 0 );
					picSegment.deleteCharAt( 0 );
					picSegment.insert( 0, postSign == '+' ? getPosPunchVal( punchOver ) : getNegPunchVal( punchOver ) );
				}
				else if ( postSign != ' ' && copybook.getLeadingTrailingSeparate() != null && copybook.getLeadingTrailingSeparate() == 'm' ) {
					insertCharacter( front, picSegment, postSign );
				}
			}
		}

		// An array element is accepted at the width of one element; any other length mismatch
		// throws.
		if ( picSegment.length() != copybook.getLength() ) {
			if ( copybook.getOccursMax() != null ) {
				if ( picSegment.length() == copybook.getLength() / copybook.getOccursMax() ) {
					fixedMessage.append( picSegment );
				}
				else {
					throw new CopybookException( "Segment defined does not match length" );
				}
			}
			else {
				throw new CopybookException( "Segment defined does not match length" );
			}
		}
		else {
			fixedMessage.append( picSegment );
		}

	}

	/**
	 * Children take consecutive slices in declaration order, each sized by its own length.
	 */
	private static void processGroupToMap( String message, CopybookField copybook, String prefix, SortedMap<String, Object> fields ) throws ParseException {

		for ( CopybookField f : copybook.getFields() ) {
			getFieldsFromMessage( message.substring( 0, f.getLength() ), fields, f, prefix );
			message = message.substring( f.getLength() );
		}
	}

	private static void processFieldToMap( String message, CopybookField copybook, String field, SortedMap<String, Object> fields ) throws ParseException {

		StringBuilder picSegment = new StringBuilder();

		// Fields with a VALUE clause keep the raw slice as it is.
		if ( copybook.getValue() != null ) {
			for ( int x = 0; x < message.length(); x++ ) {
				picSegment.append( message.charAt( x ) );
			}
		}
		else {
			String expanded = new String( copybook.getExpandedLiteralType() );

			if ( expanded.contains( "S" ) && copybook.getUsage() == null ) {
				if ( copybook.getLeadingTrailingSeparate() != null && copybook.getLeadingTrailingSeparate() != 't' ) {
					// Trailing separate sign: the last character becomes the first character of
					// the output, and 'S' is dropped from the picture because the sign is already
					// consumed.
					if ( copybook.getLeadingTrailingSeparate() == 'u' ) {
						picSegment.append( message.charAt( message.length() - 1 ) );
						message = message.substring( 0, message.length() - 1 );
						expanded = expanded.replace( "S", "" );
					}
					else if ( copybook.getLeadingTrailingSeparate() != null && copybook.getLeadingTrailingSeparate() == 'l' ) {
						// Leading overpunch: the sign from the first character goes first, and the
						// restored digit replaces that character.
						String unpunch = getUnpunchVal( message.charAt( 0 ) );
						picSegment.append( unpunch.charAt( 1 ) );
						message = unpunch.charAt( 0 ) + message.substring( 1 );
						expanded = expanded.replace( "S", "" );
					}
				}
				else {
					// Default or 't' overpunch on the last character: "12B" gives sign "+" and
					// digits "122", so the result is "+122".
					String unpunch = getUnpunchVal( message.charAt( message.length() - 1 ) );
					picSegment.append( unpunch.charAt( 1 ) );
					message = message.substring( 0, message.length() - 1 ) + unpunch.charAt( 0 );
					expanded = expanded.replace( "S", "" );
				}
			}
			else if ( copybook.getUsage() != null && (new String( copybook.getUsage() ).equals( "COMP-3" ) ||
					new String( copybook.getUsage() ).equals( "COMPUTATIONAL-3" ) || new String( copybook.getUsage() ).equals( "PACKED-DECIMAL" )) ) {
				// Packed decimal is unpacked to an optional sign and bare digits; the sign is
				// emitted first and removed before the digit walk.
				message = CopybookUtils.unformat( message.substring( 0, copybook.getLength() ), new String( copybook.getExpandedLiteralType() ).contains( "S" ), new String( copybook.getExpandedLiteralType() ) );
				expanded = expanded.replace( "S", "" );
				if ( message.startsWith( "-" ) || message.startsWith( "+" ) ) {
					picSegment.append( message.charAt( 0 ) );
				}
				message = message.substring( message.startsWith( "-" ) || message.startsWith( "+" ) ? 1 : 0 );
			}

			int messageTracker = 0;
			for ( char c : expanded.toCharArray() ) {
				if ( c == 'V' ) {
					// Each 'V' becomes an explicit '.'. With picture "S999V99" and bytes 12 34 5C,
					// unformat gives "+12345" and the output is "+123.45".
					picSegment.append( '.' );
				}
				else if ( c == 'X' || c == 'A' || c == '9' || c == 'P' ) {
					picSegment.append( message.charAt( messageTracker ) );
					messageTracker++;
				}
				else {
					picSegment.append( c );
					// Literal picture characters are always copied; the message advances only when
					// it holds the same character.
					if ( c == message.charAt( messageTracker ) ) {
						messageTracker++;
					}
				}
			}
		}
		fields.put( field, picSegment.toString() );

	}

	/**
	 * Trims trailing characters or appends zeros until the decimal places equal the implied count,
	 * and returns that count. Equal counts leave the value unchanged.
	 */
	private static int numberPaddingHelper( int providedDecimalPlaces, int impliedDecimalPlaces, StringBuilder fieldVal ) {
		if ( providedDecimalPlaces != impliedDecimalPlaces ) {
			for ( ; providedDecimalPlaces > impliedDecimalPlaces; providedDecimalPlaces-- ) {
				fieldVal.setLength( fieldVal.length() - 1 );
			}
			for ( ; providedDecimalPlaces < impliedDecimalPlaces; providedDecimalPlaces++ ) {
				fieldVal.append( "0" );
			}
		}
		return providedDecimalPlaces;
	}

	/**
	 * A numeric VALUE literal in a numeric picture is left-padded with zeros ("7" in "999" becomes
	 * "007"). Any other literal is right-padded with spaces ("AB" in "XXXX" becomes "AB  ").
	 */
	private static void paddingHelper( CopybookField copybook, StringBuilder groupSegment ) {
		BigDecimal numberVal = null;
		try {
			numberVal = new BigDecimal( new String( copybook.getValue() ) );
		}
		catch ( Exception e ) {
			logger.debug( "Not dealing with number" );
		}

		if ( (copybook.getExpandedLiteralType() != null && isPossibleNumeric( new String( copybook.getExpandedLiteralType() ) ) && numberVal != null) ){
			for ( int x = groupSegment.length(); x < copybook.getLength(); x++ ) {
				groupSegment.insert( 0, '0' );
			}
		}
		else {
			for ( int x = groupSegment.length(); x < copybook.getLength(); x++ ) {
				groupSegment.append( ' ' );
			}
		}
	}

	/**
	 * Appends a group's text to fixedMessage. A group VALUE fills the whole group and must end up
	 * exactly its length. Otherwise the children are rendered in order under the prefix, which
	 * already includes the group name and any #i# index.
	 */
	private static void processGroup( CopybookField copybook, String prefix, SortedMap<String, Object> fields, StringBuilder fixedMessage ) throws ParseException {

		StringBuilder groupSegment = new StringBuilder();

		if ( copybook.getValue() != null ) {
			if ( copybook.getValue() != null && isValueKeyword( copybook.getValue() ) ) {
				appendFixed( copybook, groupSegment );
				fixedMessage.append( groupSegment );
			}
			else if ( copybook.getValue() != null ) {
				if ( copybook.getValue().length > copybook.getLength() ) {
					String val = new String( copybook.getValue() ).substring( 0, copybook.getLength() );
					groupSegment.append( val );
				}
				else {
					groupSegment.append( copybook.getValue() );
				}
				if ( groupSegment.length() != copybook.getLength() ) {
					paddingHelper( copybook, groupSegment );
				}
				if ( groupSegment.length() != copybook.getLength() ) {
					throw new CopybookException( "Constant defined does not match length" );
				}
				else {
					fixedMessage.append( groupSegment );
				}
			}
		}
		else {
			for ( CopybookField f : copybook.getFields() ) {
				String childSegment = CopybookUtils.getFixedMessage( prefix, fields, f );
				groupSegment.append( childSegment );
			}

			// For array groups, an element longer than the whole array length throws; shorter
			// elements are appended as they are.
			if ( copybook.getOccursMax() != null ) {
				if ( groupSegment.length() > copybook.getLength() ) {
					throw new CopybookException( "Length mismatch on group field" );
				}
			}

			fixedMessage.append( groupSegment );
		}

	}

	/**
	 * With front set, characters are prepended, which builds a right-aligned segment from reversed
	 * input.
	 */
	private static void insertCharacter( boolean front, StringBuilder segment, char c ) {
		if ( front ) {
			segment.insert( 0, c );
		}
		else {
			segment.append( c );
		}
	}

	/**
	 * True only when every character is a digit position (9, 0, Z, *), a comma, 'P', a single 'V'
	 * or '.', or one sign (+, -, S) at either end. "S999V99" passes; "XX9" fails.
	 */
	private static boolean isPossibleNumeric( String expanded ) {
		int commas = 0;
		int plusMinus = 0;
		int scaling = 0;
		int numerics = 0;
		int decimals = 0;

		for ( char x : expanded.toCharArray() ) {
			if ( x == ',' ) {
				commas++;
			}
			else if ( x == '9' || x == '0' || x == '*' || x == 'Z' ) {
				numerics++;
			}
			else if ( x == 'V' || x == '.' ) {
				decimals++;
			}
			else if ( x == 'P' ) {
				scaling++;
			}
			else if ( x == '+' || x == '-' || x == 'S' ) {
				// indexOf finds the first occurrence, so a sign character found away from either
				// end rejects the whole picture.
				if ( expanded.indexOf( x ) == 0 || expanded.indexOf( x ) == expanded.length() - 1 ) {
					plusMinus++;
				}
				else {
					return false;
				}
			}
		}
		return (commas + plusMinus + scaling + numerics + decimals == expanded.length() && decimals < 2 && plusMinus < 2);
	}

	/**
	 * Returns the digit followed by the sign ('+' or '-') that an overpunched character encodes.
	 * Any other character throws.
	 */
	private static String getUnpunchVal( char cur ) {
		switch ( cur ) {
			case 'A':
				return "1+";
			case 'B':
				return "2+";
			case 'C':
				return "3+";
			case 'D':
				return "4+";
			case 'E':
				return "5+";
			case 'F':
				return "6+";
			case 'G':
				return "7+";
			case 'H':
				return "8+";
			case 'I':
				return "9+";
			case 'J':
				return "1-";
			case 'K':
				return "2-";
			case 'L':
				return "3-";
			case 'M':
				return "4-";
			case 'N':
				return "5-";
			case 'O':
				return "6-";
			case 'P':
				return "7-";
			case 'Q':
				return "8-";
			case 'R':
				return "9-";
			case '{':
				return "0+";
			case '}':
				return "0-";
			default:
				throw new CopybookException( "Cannot punch over unexpected char" );
		}
	}

	/**
	 * Maps a digit to its positive overpunch character; getUnpunchVal reverses this mapping.
	 */
	private static char getPosPunchVal( char cur ) {
		switch ( cur ) {
			case '0':
				return '{';
			case '1':
				return 'A';
			case '2':
				return 'B';
			case '3':
				return 'C';
			case '4':
				return 'D';
			case '5':
				return 'E';
			case '6':
				return 'F';
			case '7':
				return 'G';
			case '8':
				return 'H';
			case '9':
				return 'I';
			default:
				throw new CopybookException( "Cannot punch over unexpected char" );
		}
	}

	/**
	 * Maps a digit to its negative overpunch character.
	 */
	private static char getNegPunchVal( char cur ) {
		switch ( cur ) {
			case '0':
				return '}';
			case '1':
				return 'J';
			case '2':
				return 'K';
			case '3':
				return 'L';
			case '4':
				return 'M';
			case '5':
				return 'N';
			case '6':
				return 'O';
			case '7':
				return 'P';
			case '8':
				return 'Q';
			case '9':
				return 'R';
			default:
				throw new CopybookException( "Cannot punch over unexpected char" );
		}
	}

	/**
	 * Recognises the figurative constants that processField and processGroup treat as a fill
	 * instead of a literal.
	 */
	private static boolean isValueKeyword( char[] value ) {
		switch ( new String( value ) ) {
			case "BLANK":
			case "LOW-VALUE":
			case "LOW-VALUES":
			case "HIGH-VALUE":
			case "HIGH-VALUES":
			case "SPACE":
			case "SPACES":
			case "ZERO":
			case "ZEROES":
			case "ZEROS":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Fills the whole field with '0' for the ZERO forms and with ' ' for SPACE and BLANK. HIGH and
	 * LOW values are rejected with an exception.
	 */
	private static void appendFixed( CopybookField copybook, StringBuilder groupSegment ) {
		char fixedVal = ' ';
		switch ( new String( copybook.getValue() ) ) {
			case "HIGH-VALUE":
			case "HIGH-VALUES":
				throw new CopybookException( "Unsupported value type" );
			case "LOW-VALUE":
			case "LOW-VALUES":
				throw new CopybookException( "Unsupported value type" );
			case "ZEROS":
			case "ZEROES":
			case "ZERO":
				fixedVal = '0';
				break;
			default:
				break;
		}
		for ( int x = 0; x < copybook.getLength(); x++ ) {
			groupSegment.append( fixedVal );
		}

	}

	/**
	 * Expects uppercase hex with an even number of characters, which format builds by choosing how
	 * many nibbles to emit.
	 */
	private static byte[] hexStringToByteArray( String s ) {
		return BaseEncoding.base16().decode( s );
	}

	private static String byteArrayToHexString( byte[] x ) {
		return BaseEncoding.base16().encode( x );
	}

	/**
	 * Builds packed-decimal bytes. bytes counts nibbles: digits fill all but the last nibble, and
	 * the sign nibble is C (positive), D (negative) or F (unsigned). For 123.45 with "S999V99" and
	 * 6 nibbles, the hex string is "12345C", i.e. bytes 12 34 5C.
	 */
	private static byte[] format( BigDecimal number, int bytes, boolean signed, String expanded ) {
		StringBuilder hexString = new StringBuilder();
		char plusSign = 'C';
		char minusSign = 'D';
		char noSign = 'F';

		StringBuilder s = new StringBuilder( number != null ? number.toPlainString() : "0" );

		int impliedDecimalPlaces = 0;
		int providedDecimalPlaces = number != null ? number.scale() : 0;
		if ( expanded.contains( "V" ) ) {
			for ( int x = expanded.indexOf( 'V' ) + 1; x < expanded.length(); x++ ) {
				if ( expanded.charAt( x ) == 'X' || expanded.charAt( x ) == '9' ) {
					impliedDecimalPlaces++;
				}
				else if ( (expanded.charAt( x ) == 'V' || expanded.charAt( x ) == '.') && signed ) {
					throw new CopybookException( "Cannot sign a non-number" );
				}
				else {
					break;
				}
			}

			providedDecimalPlaces = numberPaddingHelper( providedDecimalPlaces, impliedDecimalPlaces, s );
		}

		// The length starts as the full text length, then drops by one for a removed '-' and by
		// one for a removed '.', so it ends as the digit count.
		int length = s.length();

		boolean isNegative = false;
		if ( s.charAt( 0 ) == '-' ) {
			isNegative = true;
			s.deleteCharAt( 0 );
			length--;
		}

		if ( s.toString().contains( "." ) ) {
			s = new StringBuilder( s.toString().replace( ".", "" ) );
			length--;
		}

		// Compares the digit count with the digit nibbles, which are bytes - 1. Storing 12 in 4
		// nibbles gives -1, so one '0' pad is emitted first and the hex string becomes "012C".
		int extraBytes = length - bytes + 1;

		if ( extraBytes < 0 ) {
			for ( int i = 0; i < -extraBytes; i++ ) {
				hexString.append( '0' );
			}
		}
		else if ( extraBytes > 0 ) {
			// Excess high-order digits are dropped: 1234567 into 6 nibbles keeps "34567".
			s = new StringBuilder( s.substring( extraBytes ) );
			length -= extraBytes;
			extraBytes = 0;
		}

		// an even digit count leaves a leading pad nibble; it is already there unless the digits fill every nibble
		if ( isEvenDigits( expanded ) && hexString.length() == 0 ) {
			s = s.replace( 0, 1, "0" );
		}

		for ( int i = 0; i < length; i++ ) {
			String digit = s.substring( i, i + 1 );
			// Digits go after any padding already in the string; extraBytes is zero or negative
			// here, so i - extraBytes offsets past the pad.
			hexString.insert( i - extraBytes, digit );
		}

		if ( isNegative && signed ) {
			// The sign nibble is inserted as the last nibble, which is index bytes - 1.
			hexString.insert( bytes - 1, minusSign );
		}
		else if ( signed ) {
			hexString.insert( bytes - 1, plusSign );
		}
		else {
			hexString.insert( bytes - 1, noSign );
		}

		return hexStringToByteArray( hexString.toString() );
	}

	/**
	 * Counts the X and 9 positions in the picture; an even count means packed data carries a
	 * leading pad nibble.
	 */
	private static boolean isEvenDigits( String expanded ) {
		return expanded.codePoints().filter( ch -> ch == 'X' || ch == '9' ).count() % 2 == 0;
	}

	/**
	 * Reverses format: the last nibble is the sign (D means negative), and for even-digit pictures
	 * the leading pad nibble is dropped. Signed fields get a '+' or '-' prefix. No decimal point
	 * is inserted; processFieldToMap adds it at 'V'.
	 */
	private static String unformat( String message, boolean signed, String expanded ) {
		String hexString = byteArrayToHexString( message.getBytes( StandardCharsets.ISO_8859_1 ) );

		StringBuilder populatedNumber = new StringBuilder();
		char plusSign = '+';
		char minusSign = '-';

		boolean isNegative = false;

		if ( hexString.charAt( hexString.length() - 1 ) == 'D' ) {
			isNegative = true;
		}

		hexString = hexString.substring( isEvenDigits( expanded ) ? 1 : 0, hexString.length() - 1 );

		if ( isNegative && signed ) {
			populatedNumber.append( minusSign );
		}
		else if ( signed ) {
			populatedNumber.append( plusSign );
		}

		for ( int i = 0; i < hexString.length(); i++ ) {
			String digit = hexString.substring( i, i + 1 );
			populatedNumber.append( digit );
		}

		return populatedNumber.toString();
	}

}
