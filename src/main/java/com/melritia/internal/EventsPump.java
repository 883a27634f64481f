/*
 * On each run, calls DoEvents on the .NET Application type once, then clears the processing flag.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NType;

public class EventsPump implements Runnable {
    /**
     * Static, so every new pump's constructor repeats the lookup for all instances; it stays null
     * until a lookup succeeds.
     */
    private static NType application = null;

    private boolean processing = false;

    public EventsPump() {
        try {
            application = Melritia.getType("System.Windows.Forms.Application");
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean getProcessing() {
        return this.processing;
    }


    @Override
    public void run() {
        try {
            // the lookup in the constructor printed its failure; there is nothing to pump then
            if (application != null) {
                application.invoke("DoEvents");
            }
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        // Cleared even after a failed call, so a caller polling getProcessing sees the pass as
        // finished.
        processing = false;
    }
}
