/*
 * Checks NControlJContainer, the Swing component that shows a .NET WinForms control inside a Java
 * window. The first test puts a Button into a JFrame, finds the host form the container built as
 * the button's Parent, registers key combinations on the inner NControlContainer, and disposes
 * everything. The second places a container in a JInternalFrame on a desktop pane and dispatches
 * an Alt key press, which must complete without throwing. Swing work runs on the event thread
 * through invokeAndWait, and NControlContainer.dispose is static.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NControlContainer;
import com.melritia.api.NControlJContainer;
import com.melritia.api.NObject;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A WinForms control in a Swing window, under Xvfb. */
class ControlContainerTest {

    @Test
    void frameBuildsTheHostFormWithTheControl() throws Exception {
        // The WinForms assembly must be referenced before its Button type can be created.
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
        // An empty task on the event thread lets events posted while the frame was being shown run
        // before the checks below.
        SwingUtilities.invokeAndWait(() -> { });

        // The button's Parent is the host form built by the container; its .NET type name is
        // checked next.
        NObject host = button.getRef("Parent");
        assertEquals("SicsClrController.SupportingLibs.NControlContainerForm",
                ((NObject) host.invoke("GetType")).get("FullName"));
        // The control is docked to Fill, so it takes the whole host form.
        assertEquals("Fill", ((com.melritia.api.NEnum) button.get("Dock")).getValueName());

        NControlContainer inner = container.getNControlContainer();
        // Each entry is a comma-separated key combination; the next line shows that one
        // combination placed in both arrays is refused with MelritiaException.
        inner.RegisterMnemonics(new String[] {"Alt,F"}, new String[] {"Alt,Shift,1"});
        assertThrows(MelritiaException.class, () -> inner.RegisterMnemonics(new String[] {"Alt,G"}, new String[] {"Alt,G"}));

        // After the static dispose, the button has no Parent and the host form reports IsDisposed.
        NControlContainer.dispose();
        assertNull(button.get("Parent"));
        assertEquals(true, host.get("IsDisposed"));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void altKeyWithAContainerInAnInternalFrame() throws Exception {
        Melritia.addReference("System.Windows.Forms");
        NControlJContainer container = new NControlJContainer(Melritia.New("System.Windows.Forms.Button"));
        JFrame frame = new JFrame("desktop");
        SwingUtilities.invokeAndWait(() -> {
            JInternalFrame internal = new JInternalFrame("control");
            internal.add(container);
            internal.setSize(200, 100);
            internal.setVisible(true);
            JDesktopPane desktop = new JDesktopPane();
            desktop.add(internal);
            frame.add(desktop);
            frame.setSize(300, 200);
            frame.setVisible(true);
            // the mnemonic dispatcher asks every container's window whether it is active
            KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_F, 'f'));
        });
        NControlContainer.dispose();
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
