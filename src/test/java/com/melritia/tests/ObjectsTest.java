/*
 * Tests the Melritia bridge to .NET: creating objects by type name, calling methods, reading and
 * writing properties and indexers, and checking how results come back to Java as plain values,
 * arrays or NObject handles. Most tests resolve .NET types through Melritia.getType or
 * Melritia.New. arraysBothWays loads the sample library that SampleAssembly.dll compiles on
 * demand. It also flips the global primitive-array switch and restores it in a finally block, so
 * the other tests still see boxed arrays.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritia.Melritia;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.keywords.NRef;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Objects: methods, properties, indexers, results as values and arrays, generic, explicit and by-ref calls. */
class ObjectsTest {

    @Test
    void methodsAndProperties() throws Exception {
        NObject builder = Melritia.New("System.Text.StringBuilder");
        builder.invoke("Append", "ab");
        builder.invoke("Append", "ab");
        assertEquals("abab", builder.invoke("ToString"));
        // set returns the object, so the calls chain. Setting Length to 3 cuts "abab" down to
        // "aba".
        builder.set("Capacity", 100).set("Length", 3);
        assertEquals(100, (int) builder.get("Capacity"));
        assertEquals("aba", builder.invoke("ToString"));
        assertEquals("a", Melritia.New("System.Text.StringBuilder", "a").invoke("ToString"));
        // a subclass's constructor hands its arguments to the .NET constructor
        assertEquals("typed", new NObject("System.Text.StringBuilder", "typed") { }.invoke("ToString"));
    }

    @Test
    void indexers() throws Exception {
        NType object = Melritia.getType("System.Object");
        // List`1 is the backtick name of the open generic List. Closing it over System.Object lets
        // it hold both a string and an NObject handle.
        NObject list = Melritia.getType("System.Collections.Generic.List`1", object).create();
        NObject builder = Melritia.New("System.Text.StringBuilder", "inner");
        list.invoke("Add", "x");
        list.invoke("Add", builder);
        assertEquals("x", list.getIndex(0));
        // setIndex returns its receiver, which the assertSame checks.
        assertSame(list, list.setIndex(0, "y"));
        assertEquals("y", list.getIndex(0));
        // getIndexRef returns the element as an NObject handle instead of converting it, so
        // methods can be invoked on it.
        assertEquals("inner", list.getIndexRef(1).invoke("ToString"));
        // The cast to Object keeps the Character array as one constructor argument instead of
        // spreading it as varargs. Indexing the resulting string gives a Character.
        assertEquals('b', (char) Melritia.New("System.String", (Object) new Character[] {'a', 'b'}).getIndex(1));
    }

    @Test
    void arraysBothWays() throws Exception {
        NObject sample = Melritia.reference(SampleAssembly.dll().getPath()).create("MelritiaSample.Sample");
        // The separator array gets the same cast. The string array result decodes to a Java String
        // array.
        assertArrayEquals(new String[] {"a", "b"}, Melritia.New("System.String", (Object) new Character[] {'a', ',', 'b'}).invoke("Split", (Object) new Character[] {','}));
        // With "-" before it, the String array is already one of several arguments, so it needs no
        // cast.
        assertEquals("1-2", Melritia.getType("System.String").invoke("Join", "-", new String[] {"1", "2"}));
        // The bytes of "hi" come back as a boxed Byte array, 104 and 105.
        assertArrayEquals(new Byte[] {104, 105},
                Melritia.getType("System.Text.Encoding").getRef("UTF8").invoke("GetBytes", "hi"));
        // the second call of an instance method goes by its cache id, as a double array call for double[]
        Melritia.setUsePrimitiveArrays(true);
        // The finally block resets the global switch even when an assertion fails. Otherwise later
        // tests would receive primitive arrays.
        try {
            assertArrayEquals(new double[] {0.0, 0.5}, (double[]) sample.invoke("Halves", 2), 0);
            // Halves(3) is the second call of the same method, so it takes the cached path that
            // the comment above describes.
            assertArrayEquals(new double[] {0.0, 0.5, 1.0}, (double[]) sample.invoke("Halves", 3), 0);
            // With the switch on, 4000000000 arrives in a long array and 65535 in an int array.
            assertArrayEquals(new long[] {4000000000L}, (long[]) sample.invoke("Sizes"));
            assertArrayEquals(new int[] {65535}, (int[]) sample.invoke("Ports"));
        } finally {
            Melritia.setUsePrimitiveArrays(false);
        }
        // A long count is passed here. With the switch off, the same method returns a boxed Double
        // array.
        assertArrayEquals(new Double[] {0.0, 0.5}, sample.invoke("Halves", 2L));
        assertArrayEquals(new Double[] {0.0, 0.5, 1.0}, sample.invoke("Halves", 3L));
        // decimal and unsigned elements decode to wider Java types, and their arrays hold them
        assertArrayEquals(new BigDecimal[] {new BigDecimal("1.5"), new BigDecimal("2")}, sample.invoke("Prices"));
        assertArrayEquals(new Long[] {4000000000L}, sample.invoke("Sizes"));
        assertArrayEquals(new BigInteger[] {new BigInteger("18000000000000000000")}, sample.invoke("Totals"));
        assertArrayEquals(new Integer[] {65535}, sample.invoke("Ports"));
        // invoke infers its return type from the assignment, so an array of .NET objects lands
        // directly in an NObject array.
        NObject[] pair = sample.invoke("Pair");
        assertEquals("second", pair[1].get("Name"));
        // Each element of a mixed object array decodes on its own: a number to Integer, a string
        // to String, another object to an NObject, and null to null.
        Object[] mixed = sample.invoke("Mixed");
        assertEquals(1, mixed[0]);
        assertEquals("two", mixed[1]);
        assertEquals("MelritiaSample.Sample", ((NObject) ((NObject) mixed[2]).invoke("GetType")).get("FullName"));
        assertNull(mixed[3]);
        // A jagged array decodes to an Object array whose elements are Integer arrays.
        Object[] grid = sample.invoke("Grid");
        assertArrayEquals(new Object[] {new Integer[] {1, 2}, new Integer[] {3}}, grid);
    }

    @Test
    void genericAndExplicitInterfaceMethods() throws Exception {
        NType string = Melritia.getType("System.String");
        NType int32 = Melritia.getType("System.Int32");
        NObject list = Melritia.getType("System.Collections.Generic.List`1", string).create();
        // explicitInterface calls the method through the non-generic IList view. Its Add returns
        // the new item's index, which is 0 for the first item.
        assertEquals(0, (int) list.explicitInterface("System.Collections.IList").invoke("Add", "x"));
        assertEquals(true, list.explicitInterface("System.Collections.IList").invoke("Contains", "x"));
        // generic(int32) supplies ConvertAll's output type argument. The Converter`2 delegate from
        // string to Int32 calls delegateCalled once per element.
        NObject lengths = list.generic(int32).invoke("ConvertAll",
                new NDelegateWithResult(Melritia.getType("System.Converter`2", string, int32)) {
                    @Override
                    public Object delegateCalled(Object[] args) {
                        // For "x" this gives 1 + 4 = 5, the value the assertion expects at index
                        // 0.
                        return ((String) args[0]).length() + 4;
                    }
                });
        assertEquals(5, (int) lengths.getIndex(0));
    }

    @Test
    void outAndRefArguments() throws Exception {
        NType int32 = Melritia.getType("System.Int32");
        AtomicReference<Integer> parsed = new AtomicReference<>(0);
        // NOut hands the AtomicReference to the call, and the parsed out value is written into it.
        assertEquals(true, int32.invoke("TryParse", "42", new NOut(parsed)));
        assertEquals(42, parsed.get());
        AtomicReference<Integer> unset = new AtomicReference<>();
        // The reference starts empty, so the out type is named explicitly. A failed TryParse still
        // writes 0.
        assertEquals(false, int32.invoke("TryParse", "x", new NOut(unset, "System.Int32")));
        assertEquals(0, unset.get());
        AtomicReference<Integer> counter = new AtomicReference<>(5);
        // NRef sends the current 5 in. Increment writes 6 back into counter and also returns 6.
        assertEquals(6, (int) Melritia.getType("System.Threading.Interlocked").invoke("Increment", new NRef(counter)));
        assertEquals(6, counter.get());
    }
}
