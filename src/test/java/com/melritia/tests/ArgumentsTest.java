/*
 * Checks how Java values are matched to .NET parameter types on calls through Melritia. Enums go
 * both ways, as NEnum built by name, from a Java enum, or returned by a property. NNull carries a
 * .NET type so a null can steer overload choice. The N-prefixed number wrappers, Java primitives,
 * BigDecimal and Timestamp are each checked by what .NET makes of them. An NType passed as an
 * argument stands in for a System.Type parameter.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.Melritia;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** How Java arguments reach .NET parameters. */
class ArgumentsTest {

    /**
     * Constants mirror System.DayOfWeek in name and order, which the conversions with NEnum below
     * compare against.
     */
    enum DayOfWeek { Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday }

    @Test
    void enumsBothWays() throws Exception {
        NObject format = Melritia.getType("System.Globalization.CultureInfo").getRef("InvariantCulture").getRef("DateTimeFormat");
        // An NEnum is built from the .NET enum's type name and a member name.
        assertEquals("Tuesday", format.invoke("GetDayName", new NEnum("System.DayOfWeek", "Tuesday")));
        // a Java enum goes by its short name, DayOfWeek
        assertEquals("Friday", format.invoke("GetDayName", NEnum.fromJavaEnum(DayOfWeek.Friday)));
        NEnum day = Melritia.New("System.DateTime", 2024, 5, 6).get("DayOfWeek");
        // An NEnum read back from .NET equals, and hashes the same as, one built by hand, so it
        // works as a set member.
        assertEquals(new NEnum("System.DayOfWeek", "Monday"), day);
        assertTrue(new HashSet<>(Arrays.asList(day)).contains(new NEnum("System.DayOfWeek", "Monday")));
        // getValue gives the member's number, 1 for Monday.
        assertEquals(1, (int) day.getValue());
        assertEquals(DayOfWeek.Monday, day.toJavaEnum(DayOfWeek.class));
    }

    @Test
    void typedNullPicksTheOverload() throws Exception {
        NType convert = Melritia.getType("System.Convert");
        // The NNull's type picks the overload: as System.String the call returns null, as
        // System.Object it returns an empty string.
        assertNull(convert.invoke("ToString", new NNull("System.String")));
        assertEquals("", convert.invoke("ToString", new NNull("System.Object")));
        // The null's type may be given as an NType instead of a name.
        assertEquals("", convert.invoke("ToString", new NNull(Melritia.getType("System.Object"))));
    }

    @Test
    void numbersOfEveryWidth() throws Exception {
        NType convert = Melritia.getType("System.Convert");
        // NSByte, NUInt and NUShort carry .NET's signed byte and unsigned widths; NUInt holds
        // 4294967295 in a long.
        assertEquals("-5", convert.invoke("ToString", new NSByte((byte) -5)));
        assertEquals("4294967295", convert.invoke("ToString", new NUInt(4294967295L)));
        assertEquals("65535", convert.invoke("ToString", new NUShort(65535)));
        // A Java byte goes as .NET's unsigned Byte, so -1 prints as 255.
        assertEquals("255", convert.invoke("ToString", (byte) -1));
        // GetTypeCode shows that a Java short arrives as Int16 and a long as Int64.
        assertEquals("Int16", ((NEnum) convert.invoke("GetTypeCode", (short) 1)).getValueName());
        assertEquals("Int64", ((NEnum) convert.invoke("GetTypeCode", 1L)).getValueName());
        // BigDecimal travels as System.Decimal both ways: 1.25 + 2.5 comes back as 3.75.
        assertEquals(new BigDecimal("3.75"), Melritia.getType("System.Decimal").invoke("Add", new BigDecimal("1.25"), new BigDecimal("2.5")));
        assertEquals(12.5f, (float) convert.invoke("ToSingle", "12.5"));
        // NUInt refuses a negative value with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> new NUInt(-1L));
    }

    @Test
    void timestampGoesAsDateTime() throws Exception {
        // A Timestamp goes as DateTime and keeps its fraction: .5 seconds reads back as
        // Millisecond 500.
        NObject date = Melritia.getType("System.Convert").invoke("ToDateTime", Timestamp.valueOf("2024-05-06 07:08:09.5"));
        assertEquals(2024, (int) date.get("Year"));
        assertEquals(7, (int) date.get("Hour"));
        assertEquals(9, (int) date.get("Second"));
        assertEquals(500, (int) date.get("Millisecond"));
    }

    @Test
    void typeAsSystemTypeArgument() throws Exception {
        NType dayOfWeek = Melritia.getType("System.DayOfWeek");
        // An NType fills a System.Type parameter; GetNames lists seven names, so index 6 is the
        // last, Saturday.
        String[] names = Melritia.getType("System.Enum").invoke("GetNames", dayOfWeek);
        assertEquals("Saturday", names[6]);
        NObject builder = Melritia.getType("System.Activator").invoke("CreateInstance", Melritia.getType("System.Text.StringBuilder"));
        assertEquals("", builder.invoke("ToString"));
    }
}
