/*
 * Checks how .NET exceptions reach Java. A failure in the sample assembly arrives as an NException
 * holding the .NET type name, message, full text, parsed stack frames and an inner exception.
 * NException is also built directly from trace texts of other shapes to check how frames are
 * parsed. Missing methods and types give NException, a missing member read by get gives a plain
 * MelritiaException, and legacy mode turns .NET failures into plain MelritiaException.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NException;
import com.melritia.api.NType;

import org.junit.jupiter.api.Test;

/** .NET exceptions as NException, or as plain MelritiaException in legacy mode. */
class ExceptionsTest {

    @Test
    void dotNetExceptionWithItsInnerException() throws Exception {
        // found by its name in the dependency path
        Melritia.setDependencyPath("MelritiaSample", SampleAssembly.dll().getParent());
        // The assembly is found by name through the dependency path set just above.
        NType sample = Melritia.reference("MelritiaSample").getType("MelritiaSample.Sample");
        // Fail throws InvalidOperationException "outer", whose inner exception is a
        // FormatException.
        NException outer = assertThrows(NException.class, () -> sample.invoke("Fail"));
        assertEquals("outer", outer.getMessage());
        assertEquals("System.InvalidOperationException", outer.getExceptionTypeName());
        // The first Java stack frame comes from the .NET trace: the throwing class and method.
        assertEquals("MelritiaSample.Sample", outer.getStackTrace()[0].getClassName());
        assertEquals("Fail", outer.getStackTrace()[0].getMethodName());
        // getExceptionString holds the full .NET text, starting with the type name and message.
        assertTrue(outer.getExceptionString().startsWith("System.InvalidOperationException: outer"));
        assertEquals("System.InvalidOperationException", outer.getExceptionType().getTypeName());

        NException inner = outer.getInnerException();
        assertEquals("System.FormatException", inner.getExceptionTypeName());
        assertTrue(inner.getExceptionString().startsWith("System.FormatException"), inner.getExceptionString());
        assertTrue(inner.getStackTraceAsString().contains(".Parse("), inner.getStackTraceAsString());
        // The chain ends with the innermost exception, whose getInnerException is null.
        assertNull(inner.getInnerException());
    }

    @Test
    void stackTraceTextsOfOtherShapes() {
        // with parameter types and file locations, and the separator of a rethrown exception
        String trace = "   at Ns.Cls.Run(System.String s, System.Int32 n) in C:\\src\\Cls.cs:line 12\r\n"
                + "--- End of stack trace from previous location where exception was thrown ---\r\n"
                + "   at Ns.Other.Go()";
        // From "at Ns.Cls.Run(System.String s, ...)" the class is Ns.Cls and the method Run; the
        // separator line gives no frame, so Go is second and the Java frames of this test follow
        // from index 2.
        NException rethrown = new NException(null, "text", "oid", null, "m", "s", trace, 0, "System.Exception");
        assertEquals("Ns.Cls", rethrown.getStackTrace()[0].getClassName());
        assertEquals("Run", rethrown.getStackTrace()[0].getMethodName());
        assertEquals("Go", rethrown.getStackTrace()[1].getMethodName());
        assertEquals(ExceptionsTest.class.getName(), rethrown.getStackTrace()[2].getClassName());
        // an exception that was never thrown has no trace
        for (String none : new String[] {null, ""}) {
            // A null or empty trace leaves only the Java frames, so the first one belongs to this
            // test.
            NException neverThrown = new NException(null, "text", "oid", null, "m", "s", none, 0, "System.Exception");
            assertEquals(ExceptionsTest.class.getName(), neverThrown.getStackTrace()[0].getClassName());
        }
    }

    @Test
    void missingMembersAndTypes() throws Exception {
        // Calling a method the type lacks gives an NException of type
        // System.MissingMethodException.
        NException missing = assertThrows(NException.class, () -> Melritia.New("System.Text.StringBuilder").invoke("Nope"));
        assertEquals("System.MissingMethodException", missing.getExceptionTypeName());
        NException type = assertThrows(NException.class, () -> Melritia.getType("No.Such.Type"));
        assertEquals("System.TypeLoadException", type.getExceptionTypeName());
        // the wired getter answers a plain exception text
        MelritiaException field = assertThrows(MelritiaException.class, () -> Melritia.New("System.Object").get("Nope"));
        assertTrue(field.getMessage().startsWith("System.MissingMemberException"), field.getMessage());
    }

    @Test
    void legacyExceptionsArePlain() {
        // Legacy mode is process-wide, so the finally block turns it off again for the tests that
        // expect NException.
        Melritia.setUseLegacyExceptions(true);
        try {
            MelritiaException plain = assertThrows(MelritiaException.class,
                    () -> Melritia.getType("System.Int32").invoke("Parse", "x"));
            // The exact class is compared, so an NException subclass would fail here.
            assertEquals(MelritiaException.class, plain.getClass());
            assertTrue(plain.getMessage().startsWith("System.FormatException"), plain.getMessage());
        } finally {
            Melritia.setUseLegacyExceptions(false);
        }
    }
}
