package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritia.Melritia;
import com.melritia.api.DelayGcContext;
import com.melritia.api.NException;
import com.melritia.api.NObject;

import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A collected NObject disposes its .NET object, at once or, inside a DelayGcContext, later. */
class DisposalTest {

    @Test
    @Timeout(60)
    void collectedObjectIsDisposedUnlessDelayed() throws Exception {
        String disposed = collect(false);
        // Java's finalizer thread went into .NET: a .NET collection must not wait on it
        Melritia.getType("System.GC").invoke("Collect");
        NException gone = assertThrows(NException.class, () -> revive(disposed).invoke("ToString"));
        assertEquals("System.ObjectDisposedException", gone.getExceptionTypeName());

        // delayed disposals are sent in a batch at the earliest 30 seconds after the last one
        String delayed = collect(true);
        assertEquals("kept", revive(delayed).invoke("ToString"));
    }

    private static String collect(boolean delay) throws Exception {
        if (delay) {
            DelayGcContext.Begin();
        }
        NObject builder = Melritia.New("System.Text.StringBuilder", "kept");
        DelayGcContext.End();
        String oid = builder.getOid();
        WeakReference<NObject> reference = new WeakReference<>(builder);
        builder = null;
        while (reference.get() != null) {
            System.gc();
            Thread.sleep(10);
        }
        System.runFinalization();
        return oid;
    }

    private static NObject revive(String oid) throws Exception {
        return new NObject(Melritia.getGateway(), oid, "System.Text.StringBuilder");
    }
}
