/*
 * Hosts a .NET user control inside a Swing panel. The wrapped NControlContainer fills the panel's
 * center, and resize events and focus requests are passed on to it. On each paint, the native
 * window's region is clipped to the panel's visible rectangle through a runtime helper before
 * normal Swing painting runs.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;

import javax.swing.JPanel;

public class NControlJContainer extends JPanel {

    private static final long serialVersionUID = 1L;

    private NControlContainer container;
    private NType embedControlHelper;

    public NControlContainer getNControlContainer() {
        return this.container;
    }

    public void configureTabFocus(NObject firstFocusItem, NObject lastFocusItem) {
        container.configureTabFocus(firstFocusItem, lastFocusItem);
    }

    public NControlJContainer(NObject userControl) throws MelritiaException {
        container = new NControlContainer(userControl);
        this.setLayout(new BorderLayout());
        this.add(container, BorderLayout.CENTER);
        // Looked up once per panel and reused by every paint call.
        embedControlHelper = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                container.resize();
            }
        });
    }

    @Override
    public void paint(Graphics g) {
        Rectangle rect = this.getVisibleRect();
        try {
            final Long handle = getHandle(container);
            // A value of -1 means no native handle could be read, so the region call is skipped
            // and only Swing painting happens. The rectangle's doubles are truncated to int, so a
            // visible area of 0, 0, 300.0, 200.0 is sent as 0, 0, 300, 200.
            if (handle != -1) {
                embedControlHelper.invoke("SetWindowRgn", handle, (int) rect.getX(), (int) rect.getY(), (int) rect.getWidth(), (int) rect.getHeight());
            }
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        super.paint(g);
    }

    @Override
    public void requestFocus() {
        container.requestFocus();
    }


    public NObject getUserControl() {
        return container.getUserControl();
    }

    private static long getHandle(Component component) {
        try {
            // Reads the private hwnd field of the Windows AWT peer class by reflection. On other
            // toolkits the class lookup fails and the catch returns -1. A component with no peer,
            // such as one that is not yet displayable, also yields -1.
            Class c = Class.forName("sun.awt.windows.WComponentPeer");
            Field field = c.getDeclaredField("hwnd");
            field.setAccessible(true);
            ComponentPeer peer = component.getPeer();
            if (peer == null) {
                return -1;
            }
            return field.getLong(peer);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Parent window native handle cannot be retrieved.");
            return -1;
        }
    }
}
