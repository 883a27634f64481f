package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NControlContainer;
import com.melritia.api.NControlJContainer;
import com.melritia.api.NObject;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A WinForms control in a Swing window, under Xvfb. */
class ControlContainerTest {

    @Test
    void frameBuildsTheHostFormWithTheControl() throws Exception {
        Melritia.addReference("System.Windows.Forms");
        NObject button = Melritia.New("System.Windows.Forms.Button");
        button.set("Text", "Press");
        NControlJContainer container = new NControlJContainer(button);
        JFrame frame = new JFrame("container");
        SwingUtilities.invokeAndWait(() -> {
            frame.add(container);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        SwingUtilities.invokeAndWait(() -> { });

        NObject host = button.getRef("Parent");
        assertEquals("SicsClrController.SupportingLibs.NControlContainerForm",
                ((NObject) host.invoke("GetType")).get("FullName"));
        assertEquals("Fill", ((com.melritia.api.NEnum) button.get("Dock")).getValueName());

        NControlContainer inner = container.getNControlContainer();
        inner.RegisterMnemonics(new String[] {"Alt,F"}, new String[] {"Alt,Shift,1"});
        assertThrows(MelritiaException.class, () -> inner.RegisterMnemonics(new String[] {"Alt,G"}, new String[] {"Alt,G"}));

        NControlContainer.dispose();
        assertNull(button.get("Parent"));
        assertEquals(true, host.get("IsDisposed"));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
