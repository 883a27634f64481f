/*
 * Checks the ways .NET code calls back into Java. Listeners are added to and removed from .NET
 * events of a sample assembly, including one whose return value becomes the event's result, and
 * events for an unknown oid are dropped. A timer event raised on a .NET thread is awaited through
 * a latch. NDelegate and NDelegateWithResult subclasses are passed where .NET methods expect
 * Action and Converter delegates.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.Melritia;
import com.melritia.api.INEventListener;
import com.melritia.api.INEventWithResultListener;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** .NET events and delegates calling back into Java. */
class EventsTest {

    @Test
    void eventListenersAddedAndRemoved() throws Exception {
        // The sample assembly is loaded by file path and an instance of MelritiaSample.Sample is
        // created from it.
        NObject sample = Melritia.reference(SampleAssembly.dll().getPath()).create("MelritiaSample.Sample");
        List<Object[]> ticks = new ArrayList<>();
        // Each raised event adds its argument array to ticks.
        INEventListener listener = ticks::add;
        sample.addEventListener("Ticked", listener);
        sample.invoke("Tick");
        assertEquals(1, ticks.size());
        // The first event argument is the sender, the sample object itself.
        assertEquals("MelritiaSample.Sample", ((NObject) ((NObject) ticks.get(0)[0]).invoke("GetType")).get("FullName"));
        sample.removeEventListener("Ticked", listener);
        sample.invoke("Tick");
        // Once removed, the listener hears nothing, so the count stays at 1.
        assertEquals(1, ticks.size());

        sample.addEventListener("Asked", (INEventWithResultListener) args -> (Integer) args[0] * 2);
        // The listener doubles Ask's 21, and its 42 comes back as the result of Ask.
        assertEquals(42, (int) sample.invoke("Ask", 21));
        // an event for an oid whose entries finalize has removed is dropped
        NObject.raiseEvent("disposed", "Ticked", new Object[0]);
        // With no entries for the oid, a result-returning event gives null.
        assertNull(NObject.raiseEventWithResult("disposed", "Asked", new Object[] {21}));
    }

    @Test
    void eventRaisedOnADotNetThread() throws Exception {
        // A 10 ms timer raises Elapsed on a .NET thread, so the test waits on a latch with a 10
        // second limit.
        NObject timer = Melritia.New("System.Timers.Timer", 10.0);
        CountDownLatch elapsed = new CountDownLatch(1);
        timer.addEventListener("Elapsed", (INEventListener) args -> elapsed.countDown());
        // set returns the NObject, so calls chain; AutoReset false makes the timer fire once.
        timer.set("AutoReset", false).set("Enabled", true);
        assertTrue(elapsed.await(10, TimeUnit.SECONDS));
    }

    @Test
    void delegatesPassedAsArguments() throws Exception {
        NType string = Melritia.getType("System.String");
        NType int32 = Melritia.getType("System.Int32");
        // List`1 closed over System.String gives List<string>; create with no arguments builds an
        // empty one.
        NObject names = Melritia.getType("System.Collections.Generic.List`1", string).create();
        names.invoke("Add", "a");
        names.invoke("Add", "b");
        StringBuilder seen = new StringBuilder();
        // ForEach calls delegateCalled once per element, in list order, which builds "ab".
        names.invoke("ForEach", new NDelegate(Melritia.getType("System.Action`1", string)) {
            @Override
            public void delegateCalled(Object[] args) {
                seen.append(args[0]);
            }
        });
        assertEquals("ab", seen.toString());
        // generic(int32, string) picks ConvertAll<int, string>; each int goes through the
        // converter, so 1 and 2 become "n1" and "n2".
        String[] converted = Melritia.getType("System.Array").generic(int32, string).invoke("ConvertAll", new int[] {1, 2},
                new NDelegateWithResult(Melritia.getType("System.Converter`2", int32, string)) {
                    @Override
                    public Object delegateCalled(Object[] args) {
                        return "n" + args[0];
                    }
                });
        assertArrayEquals(new String[] {"n1", "n2"}, converted);
    }
}
