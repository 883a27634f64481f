/*
 * Tests reaching .NET assemblies by name and from raw bytes, then using NType for static methods,
 * fields, properties, constructors and closed generic types. Values that stay .NET objects come
 * back as NObject handles and are read further through get or invoke.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritia.Melritia;
import com.melritia.api.NAssembly;
import com.melritia.api.NException;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Assemblies (by name and by bytes) and types: static calls, fields, properties, generics. */
class TypesTest {

    @Test
    void assemblyByNameGivesItsTypes() throws Exception {
        NAssembly xml = Melritia.reference("System.Xml");
        NObject document = xml.create("System.Xml.XmlDocument");
        document.invoke("LoadXml", "<a><b/></a>");
        // DocumentElement returns an NObject whose Name is the root tag "a".
        assertEquals("a", ((NObject) document.get("DocumentElement")).get("Name"));
        assertEquals("System.Xml.XmlDocument", xml.getType("System.Xml.XmlDocument").getTypeName());
        // An assembly name that does not resolve throws NException.
        assertThrows(NException.class, () -> Melritia.reference("No.Such.Assembly"));
    }

    @Test
    void assemblyFromBytesAndStaticMembersOfItsType() throws Exception {
        // After the bytes are registered, getType finds the sample type by name without a file
        // path.
        Melritia.addReference("MelritiaSample", Files.readAllBytes(SampleAssembly.dll().toPath()));
        NType sample = Melritia.getType("MelritiaSample.Sample");
        // The static field round-trips: setting 41 and reading it back gives 41.
        sample.set("Counter", 41);
        assertEquals(41, (int) sample.get("Counter"));
        assertEquals("second", ((NObject[]) sample.create().invoke("Pair"))[1].get("Name"));
    }

    @Test
    void staticCallsFieldsAndProperties() throws Exception {
        NType math = Melritia.getType("System.Math");
        // Java argument types pick the overload: ints select the Int32 Max, and doubles select the
        // Double one.
        assertEquals(7, (int) math.invoke("Max", 3, 7));
        assertEquals(7.5, (double) math.invoke("Max", 3.0, 7.5));
        assertEquals(Integer.MAX_VALUE, (int) Melritia.getType("System.Int32").get("MaxValue"));
        assertEquals("", Melritia.getType("System.String").get("Empty"));
        // getRef keeps the DateTime as an NObject handle instead of converting it to a Java value.
        NObject now = Melritia.getType("System.DateTime").getRef("Now");
        assertEquals("System.DateTime", ((NObject) now.invoke("GetType")).get("FullName"));
        assertEquals("abc", Melritia.getType("System.Text.StringBuilder").create("abc").invoke("ToString"));
    }

    @Test
    void genericTypesAndGenericStaticMethods() throws Exception {
        NType string = Melritia.getType("System.String");
        NType list = Melritia.getType("System.Collections.Generic.List`1", string);
        NObject names = list.create();
        names.invoke("Add", "x");
        assertEquals(1, (int) names.get("Count"));
        // generic(string) supplies the type argument of the static Array.Empty, and the empty
        // string array becomes an empty String array.
        assertArrayEquals(new String[0], Melritia.getType("System.Array").generic(string).invoke("Empty"));
        // The short name "Int32" also resolves to System.Int32, as the type name checked below
        // shows.
        NType dictionary = Melritia.getType("System.Collections.Generic.Dictionary`2", string, Melritia.getType("Int32"));
        assertEquals("System.Collections.Generic.Dictionary`2[System.String,System.Int32]",
                ((NObject) dictionary.create().invoke("GetType")).invoke("ToString"));
    }
}
