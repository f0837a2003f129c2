/*
 * Round-trips fixed-width records through CopybookUtils. getFixedMessage lays out the values keyed
 * prefix.FIELD (with #i# for each occurrence) according to a CopybookField tree.
 * getFieldsFromMessage reads that text back into a map under a new prefix. The field helper builds
 * a leaf whose picture serves as both literal and expanded type, and quantities is an array that
 * must occur exactly twice.
 */
package com.norsarel.tx.apitoolkit.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsarel.tx.apitoolkit.copybook.CopybookException;
import com.norsarel.tx.apitoolkit.copybook.CopybookField;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CopybookUtilsTest {

    private static CopybookField field(String name, String picture, int length) {
        CopybookField field = new CopybookField();
        field.setFieldName(name.toCharArray());
        if (picture != null) {
            field.setLiteralType(picture.toCharArray());
            field.setExpandedLiteralType(picture.toCharArray());
        }
        field.setLength(length);
        return field;
    }

    private static CopybookField quantities() {
        CopybookField quantity = field("QTY", "99", 4);
        quantity.setOccursMin(2);
        quantity.setOccursMax(2);
        return quantity;
    }

    @Test
    void writesAndReadsBackAFixedWidthRecord() throws Exception {
        CopybookField version = field("VER", "99", 2);
        version.setValue("1".toCharArray());
        CopybookField record = field("REC", null, 19);
        record.setGroup(true);
        // The widths add up to the record length: NAME 5, AMT 5, two QTY of 2 in a length of 4,
        // filler 3 and VER 2 give 19.
        record.setFields(List.of(field("NAME", "XXXXX", 5), field("AMT", "S999V99", 5), quantities(), field("filler", null, 3), version));
        SortedMap<String, Object> fields = new TreeMap<>(Map.of("rec.REC.NAME", "BOB", "rec.REC.AMT", "-12.34",
                "rec.REC.QTY#0#", 7, "rec.REC.QTY#1#", "12"));

        String message = CopybookUtils.getFixedMessage("rec", fields, record);
        // BOB is padded to 5 characters. -12.34 with an implied decimal becomes the digits 01234,
        // with the negative sign overpunched on the last digit, so 4 turns into M. 7 becomes 07,
        // the filler is blanks, and VER has no map entry, so it uses its own value 1, written 01.
        assertEquals("BOB  0123M0712   01", message);

        SortedMap<String, Object> read = new TreeMap<>();
        CopybookUtils.getFieldsFromMessage(message, read, record, "in");
        // Values read back keep their padding and width: NAME stays BOB plus two blanks, and AMT
        // comes back as -012.34 with three integer digits.
        assertEquals("{in.REC.AMT=-012.34, in.REC.NAME=BOB  , in.REC.QTY#0#=07, in.REC.QTY#1#=12, in.REC.VER=01, in.REC.filler=   }",
                read.toString());
    }

    @Test
    void packsAndUnpacksComp3() throws Exception {
        CopybookField balance = field("BAL", "S999", 2);
        balance.setUsage("COMP-3".toCharArray());

        String packed = CopybookUtils.getFixedMessage("p", new TreeMap<>(Map.of("p.BAL", "-123")), balance);
        // COMP-3 packs two digits per byte plus a sign nibble, so three digits and a sign fit in
        // two bytes.
        assertEquals(2, packed.length());
        SortedMap<String, Object> read = new TreeMap<>();
        CopybookUtils.getFieldsFromMessage(packed, read, balance, "p");
        assertEquals("-123", read.get("p.BAL"));

        CopybookField amount = field("AMT", "S9999", 3);
        amount.setUsage("PACKED-DECIMAL".toCharArray());
        packed = CopybookUtils.getFixedMessage("p", new TreeMap<>(Map.of("p.AMT", "-1289")), amount);
        // Four digits and a sign make five nibbles, padded with a leading zero to six: 0 1, 2 8,
        // then 9 and the negative sign D.
        assertArrayEquals(new byte[] {0x01, 0x28, (byte) 0x9D}, packed.getBytes(StandardCharsets.ISO_8859_1));
        CopybookUtils.getFieldsFromMessage(packed, read, amount, "p");
        assertEquals("-1289", read.get("p.AMT"));
    }

    @Test
    void rejectsAWrongOccursCountAndALetterInANumericPicture() {
        // Only occurrence 0 is given for a field that must occur exactly twice.
        assertThrows(CopybookException.class,
                () -> CopybookUtils.getFixedMessage("rec", new TreeMap<>(Map.of("rec.QTY#0#", 1)), quantities()));
        assertThrows(CopybookException.class,
                () -> CopybookUtils.getFixedMessage("rec", new TreeMap<>(Map.of("rec.N", "A1")), field("N", "99", 2)));
    }
}
