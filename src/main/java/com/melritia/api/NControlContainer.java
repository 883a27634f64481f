/*
 * Hosts a .NET control, created through the Melritia bridge, inside an AWT Panel. It builds a
 * borderless host form, adds the control to it (directly when it is a Windows Forms Control,
 * otherwise inside an ElementHost) and parents that form into this panel's native window handle. A
 * hierarchy listener drives each instance: once the panel and its frame are visible it embeds,
 * then registers window, internal-frame and component listeners that re-embed, resize or close the
 * host. All instances share a weak map of containers to a closed flag, a daemon thread that keeps
 * queuing .NET message-pump tasks on the AWT event thread while any container is open, and one
 * global key dispatcher that forwards registered Alt mnemonics and sends Tab into the .NET
 * controls. Mnemonics and tab focus items reach a host form only when that form is created, so
 * RegisterMnemonics and configureTabFocus take effect on the next embed.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.EventsPump;
import org.apache.commons.lang.StringUtils;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

@SuppressWarnings("serial")
public class NControlContainer extends Panel {

	private static ILogger log = new Logger(NControlContainer.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the first construct call; until then the pump loop keeps running even though the map
	 * is empty or all flags are true.
	 */
	private static boolean firstCreated = false;

	/**
	 * Zero-size, borderless, transparent form that is shown and hidden again whenever a parent
	 * JInternalFrame is deactivated.
	 */
	private static NObject dummyForm;

	/**
	 * Hidden .NET form whose WmEnable event natively enables or disables every visible Java window
	 * with the reported state.
	 */
	private static NObject wmEnableAdapter;



	// read by the pump thread and written by the event thread; iterations lock it
	private static Map<NControlContainer, Boolean> instances = Collections.synchronizedMap(new WeakHashMap<NControlContainer, Boolean>());

	/**
	 * Cached result of getAncestor; lookups run only while it is null, so it is reset to null on
	 * detachment and in Close so that a new parent can be found.
	 */
	private Component parentFrame;

	/**
	 * Created lazily by initializeHost; it is null before the first embed and after Close, which
	 * is how initializeHost knows to build a new form.
	 */
	private NObject host;

	private NObject userControl;

	/**
	 * Per-instance helper whose EmbedControl call returns whether the host form was parented into
	 * the given handle.
	 */
	private NObject embedControlHelper;

	/**
	 * Set by the pump thread itself when it starts and cleared when its loop ends; checked before
	 * another pump thread is started.
	 */
	private static boolean pumpEventsRunning = false;

	/**
	 * Wraps the user control when it is not a Windows Forms Control; kept across hosts and
	 * recreated only when it has been disposed.
	 */
	private NObject elementHost;

	/**
	 * Makes registerMainFrameEvents add its listeners once; clearParentWindowHandlers and
	 * invokeFxEmbed reset it.
	 */
	private boolean mainFrameEventsRegistered = false;

	/**
	 * Makes registerInternalFrameEvents run once until clearParentWindowHandlers resets it.
	 */
	private boolean internalFrameEventsRegistered = false;

	/**
	 * Set only in finalize; it stops embed and resize, and makes Close skip closing and disposing
	 * the host form.
	 */
	private boolean disposing = false;

	/**
	 * Result of the last EmbedControl call; the hierarchy listener uses it to choose between a
	 * full embed and a plain resize.
	 */
	private boolean embedded = false;

	// -1 - undefined
	// 0 - false
	// 1 - true
	private int isJInternalFrame = -1;

	/**
	 * Non-null only when JavaFX is on the class path and RetrieveScene succeeded; it switches
	 * embedding and main-frame events to the JavaFX path.
	 */
	private NControlContainerFxExt fxExt;

	/**
	 * .NET controls given by configureTabFocus; when Tab enters the panel, one of them gets focus,
	 * and a null first item turns off setFocusAfterTab.
	 */
	private NObject firstFocusItem;

	private NObject lastFocusItem;

	/**
	 * Always this panel, set in construct; the anonymous listeners use it to reach the panel.
	 */
	private Panel currentPanel;

	/**
	 * Set when the user control is not a Windows Forms Control; the Activated handler then skips
	 * its TabStop and Enabled toggle.
	 */
	private boolean wpf = false;

	/**
	 * Static type handle that the global key dispatcher uses to send keys to a container's host
	 * form.
	 */
	private static NType embedControlHelperType;

	/**
	 * Forwards to the user control; the result is cast without a check, so a type that does not
	 * match fails only where the caller assigns it.
	 */
	public <T> T invoke(String methodName, Object... args) throws MelritiaException {
		return (T) this.userControl.invoke(methodName, args);
	}

	public <T> T invoke(String methodName) throws MelritiaException {
		return (T) this.userControl.invoke(methodName);
	}
	
	/**
	 * Forwards a field or property write to the user control and returns the bridge's result.
	 */
	public NObject set(String fieldName, Object value) throws MelritiaException{
		return this.userControl.set(fieldName, value);
	}

	static {

		// closing a window that exits the application releases all containers
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			// Handles only WINDOW_CLOSING. A JFrame or JDialog set to exit on close triggers the
			// static dispose, and the JDialog check compares against the JFrame constant.
			public void eventDispatched(final AWTEvent event) {
				switch (event.getID()) {
				case WindowEvent.WINDOW_CLOSING:
					final Object source = event.getSource();
					if (source instanceof JFrame) {
						JFrame sourceFrame = (JFrame) source;
						if (sourceFrame.getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
							dispose();
						}
					}

					if (source instanceof JDialog) {
						JDialog sourceJDialog = (JDialog) source;
						if (sourceJDialog.getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
							dispose();
						}
					}
					break;
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);

		// The assemblies are referenced before any Melritia.New; a failure is only printed, and
		// the creations below may then fail inside their own try.
		try {
			Melritia.addReference("System.Drawing");
			Melritia.addReference("System.Windows.Forms");
			Melritia.addReference("PresentationFramework");
			Melritia.addReference("WindowsFormsIntegration.dll");
		} catch (MelritiaException e2) {
			e2.printStackTrace();
		}

		try {
			// BackColor equal to TransparencyKey makes the form's surface transparent, and
			// together with zero size and no taskbar entry nothing visible appears.
			dummyForm = Melritia.New("Form");
			dummyForm.set("Width", 0);
			dummyForm.set("Height", 0);
			dummyForm.set("ShowInTaskbar", false);
			dummyForm.set("FormBorderStyle", new NEnum("FormBorderStyle","None"));
			dummyForm.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
			dummyForm.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));
			

			wmEnableAdapter = Melritia.New("SicsClrController.SupportingLibs.WMEnableAdapter");

			wmEnableAdapter.addEventListener("WmEnable", new INEventListener() {

				// data[0] carries the Boolean enable state; after a 100 ms pause every visible AWT
				// window gets EnableWindow with its native handle.
				public void eventOccurred(Object[] data) {

					log.Debug("wm enable event detected");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Boolean state = (Boolean) data[0];
					try {
						NType user32Type = Melritia.getType("SicsClrController.SupportingLibs.User32");

						for (Window window : Window.getWindows()) {
							log.Debug("Checking window: " + window.getName());
							if (window.isVisible()) {
								long windowHandle = getHandle(window);
								log.Debug("WM_ENABLED: " + windowHandle);
								user32Type.invoke("EnableWindow", Melritia.New("IntPtr", windowHandle), state);
							}
						}
					} catch (MelritiaException e) {
						e.printStackTrace();
					}

				}
			});
			// Same invisible setup as dummyForm before the adapter form is shown.
			wmEnableAdapter.set("Width", 0);
			wmEnableAdapter.set("Height", 0);
			wmEnableAdapter.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
			wmEnableAdapter.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));
			wmEnableAdapter.set("FormBorderStyle", new NEnum("FormBorderStyle","None"));
			wmEnableAdapter.set("ShowInTaskbar", false);

			wmEnableAdapter.invoke("Show");

			embedControlHelperType = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");

		} catch (MelritiaException e) {
			e.printStackTrace();
		}
		// Starts the pump at class load; firstCreated is still false, so the loop runs whether or
		// not any container exists.
		PumpWinFormsEventsWithPause();

		// Installs the global key dispatcher once per class load.
		setupMnemonicsSupport();
	}

	/**
	 * Creates the .NET object by type name; unlike the NObject constructor, a creation failure
	 * propagates to the caller.
	 */
	public NControlContainer(String netTypename) throws MelritiaException {
		this(Melritia.New(netTypename));
	}

	/**
	 * APPLICATION_SCOPE keeps the pump loop running for good; VISIBLE_CONTAINERS_SCOPE lets it end
	 * once every registered container is closed.
	 */
	public enum MessagePumpLifecycleScope {
		APPLICATION_SCOPE, VISIBLE_CONTAINERS_SCOPE
	}

	private static MessagePumpLifecycleScope msgPumpLifecycleScope = MessagePumpLifecycleScope.VISIBLE_CONTAINERS_SCOPE;

	/**
	 * A failure in construct is only printed, leaving the panel without its listeners.
	 */
	public NControlContainer(NObject nObject) {
		try {
			construct(nObject);
		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}

	


	/**
	 * Restarts the pump when every container is closed or none is left in the weak map, because
	 * the pump thread ends in that state. The put that follows makes all() false, so the new
	 * thread keeps looping. Example: two closed containers make all() true, a new pump starts, and
	 * this instance joins as open.
	 */
	protected void construct(NObject nObject) throws MelritiaException {
		if (firstCreated) {
			if (all(instances.values()) || instances.size() == 0) {

				PumpWinFormsEventsWithPause();
			}
		}

		instances.put(this, false);
		if (!firstCreated) {
			firstCreated = true;
		}

		this.userControl = nObject;

		currentPanel = this;
		// Focusable, so requestFocusInWindow from the listeners can give the panel focus and Tab
		// traversal can stop on it.
		this.setFocusable(true);
		this.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent arg0) {
				log.Debug("JNCJC03: Focus lost.");

			}

			public void focusGained(FocusEvent arg0) {

			}
		});

		embedControlHelper = Melritia.New("SicsClrController.SupportingLibs.EmbedControlHelper");

		// On each hierarchy change, a panel with no dialog, applet or frame above it drops its
		// listeners, cached parent and host form. While it has an ancestor, it embeds when it is
		// not yet embedded, not finalizing and the panel, ancestor and main frame are visible;
		// otherwise an embedded panel only resizes. A native handle exists only once the frame is
		// shown, which is why the visibility checks come first.
		this.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent hierarchy) {
				log.Debug("01: Hierarchy changed");
				if (checkAncestor() == null) {
					log.Debug("02: Ancestor is null. Clearing Parent Window Handlers...");
					// clear parent window handlers
					clearParentWindowHandlers();
					parentFrame = null;
					Close();

				}
				if ((getAncestor()) != null) {
					
					Component mainFrame = getMainFrame();
					if (mainFrame != null) {
						log.Debug("Main frame visible: "+mainFrame.isVisible());
					}
					if (!embedded && !disposing && getAncestor().isVisible() && currentPanel.isVisible()) {
						if (mainFrame != null && mainFrame.isVisible()) {
							log.Debug("03: Embedding UI component in parent window...");
							embed();

						}
					}else if(embedded && mainFrame!=null && mainFrame.isVisible()) {
						mainFrame.setVisible(true);
						resize();
					} 

					if (mainFrame != null) {
						log.Debug("04: Parent window is: " + mainFrame.getName());
					} else {
						log.Debug("04: Parent window is null");
					}
					
					// Both register methods return early once flagged, so repeated hierarchy
					// events add each listener set once.
					registerMainFrameEvents();
					registerInternalFrameEvents();



				}
			}
		});
	}

	/**
	 * Removes the window adapter (only when the main frame is a Window), the global focus-owner
	 * listener, and the internal-frame and component listeners on the current ancestor, then nulls
	 * them and clears the internal-frame flag so the next hierarchy change registers again.
	 */
	private void clearParentWindowHandlers() {
		Component mainFrame = getMainFrame();
		if (mainFrame != null) {
			log.Debug("05: Clearing parent windoow events listeners... Window: " + mainFrame.getName());
		} else {
			log.Debug("05: Clearing parent windoow events listeners... Window: null");
		}

		if (mainFrameEventsRegistered) {
			if (mainFrame != null && mainFrame instanceof Window) {
				((Window) mainFrame).removeWindowListener(mainWindowAdapter);
				mainFrameEventsRegistered = false;
				log.Debug("06: Main window WindowAdapter removed.");
			}
		}

		log.Debug(": Clearing focus manager handlers");
		if (focusManager != null) {
			if (focusPropertyChangeListener != null) {
				log.Debug("Focus Manager was set. Removing listener...");
				focusManager.removePropertyChangeListener(focusPropertyChangeListener);
			}
		}
		focusPropertyChangeListener = null;
		focusManager = null;
		previousFocusComponent = null;
		

		if (getAncestor() != null) {
			if (getAncestor() instanceof JInternalFrame) {
				((JInternalFrame) getAncestor()).removeInternalFrameListener(internalFrameListener);
				log.Debug("07: Internal frame internalFrameListener removed.");
			}
			getAncestor().removeComponentListener(componentListener);
			log.Debug("08: Top ancestor component listener removed.");
		}
		mainWindowAdapter = null;
		internalFrameListener = null;
		componentListener = null;
		internalFrameEventsRegistered = false;
	}

	/**
	 * Builds a host form only while host is null. It marks this container open again and restarts
	 * a stopped pump, because Close set its flag to true. The plain Control is created only to get
	 * the Control Type for the IsAssignableFrom test.
	 */
	private void initializeHost() throws MelritiaException {
		if (host == null) {
			instances.put(this, false);
			if (!pumpEventsRunning) {
				PumpWinFormsEventsWithPause();
			}
			NObject control = Melritia.New("System.Windows.Forms.Control");

			host = Melritia.New("SicsClrController.SupportingLibs.NControlContainerForm");

			log.Debug(": New NCCF created oid: " + host.getOid());

			// The String array is wrapped in an Object array so it travels as one argument instead
			// of being spread as varargs.
			host.invoke("RegisterJavaMnemonic", new Object[] { registeredJavaMnemonics.toArray(new String[0]) });

			try {
				log.Debug(": setting focus items");

				host.invoke("SetFocusItems", new Object[] { firstFocusItem, lastFocusItem });

				// The two host events move Java focus to the next or the previous Java component
				// when focus leaves the .NET items.
				host.addEventListener("FocusNextItem", new INEventListener() {

					public void eventOccurred(Object[] data) {
						log.Debug(": focus next item called");

						moveFocusBackToJavaUI(true);

					}

					@Override
					protected void finalize() throws Throwable {
						log.Debug("FocusNextITem listener finalized **************");
						super.finalize();
					}
				});

				host.addEventListener("FocusPreviousItem", new INEventListener() {

					public void eventOccurred(Object[] data) {
						log.Debug(": focus previous item called");

						moveFocusBackToJavaUI(false);

					}

					@Override
					protected void finalize() throws Throwable {
						log.Debug("FocusPreviousItem listener finalized **************");
						super.finalize();
					}
				});

			} catch (MelritiaException e1) {
				e1.printStackTrace();
			}

			// IsAssignableFrom on the Control type tells a Windows Forms control, which is docked
			// straight into the form, from anything else, which goes into an ElementHost.
			if ((Boolean) ((NObject) control.invoke("GetType")).invoke("IsAssignableFrom",
					new Object[] { userControl.invoke("GetType") })) {

				userControl.set("Dock", new NEnum("DockStyle", "Fill"));

				
				
				host.getRef("Controls").invoke("Add", userControl);

			} else {
				wpf=true;

				// Close disposes the ElementHost, so after a close and re-embed a fresh one is
				// created here.
				if (elementHost == null || (Boolean) elementHost.get("IsDisposed")) {
					elementHost = Melritia.New("System.Windows.Forms.Integration.ElementHost");
					elementHost.set("Dock", new NEnum("DockStyle", "Fill"));

				}
				elementHost.set("Child", userControl);

				
				
				host.getRef("Controls").invoke("Add", elementHost);

			}

			

			host.set("FormBorderStyle", new NEnum("FormBorderStyle","None"));

			// A click anywhere in the .NET form gives the panel Java focus and selects the
			// containing JInternalFrame; a veto is only printed.
			host.addEventListener("AnywhereClicked", new INEventListener() {
				public void eventOccurred(Object[] data) {
					currentPanel.requestFocusInWindow();
					if (getAncestor() != null && getAncestor().isVisible()) {
						try {
							if (getAncestor() instanceof JInternalFrame) {
								JInternalFrame jif = ((JInternalFrame) getAncestor());
								if (!jif.isSelected()) {
									jif.setSelected(true);
								}
							}
						} catch (PropertyVetoException e) {
							e.printStackTrace();
						}
					}
				}
			});

			// When the host is not the foreground window, a Windows Forms control has TabStop and
			// Enabled toggled, and its original TabStop value is put back afterwards.
			host.addEventListener("Activated", new INEventListener() {

				public void eventOccurred(Object[] data) {
					currentPanel.requestFocusInWindow();
					log.Debug("09: .NET control activated called.");
					try {

						if (!(Boolean) Melritia.getType("SicsClrController.SupportingLibs.FocusHelper")
								.invoke("IsForegroundWindow", host)) {
							if (!wpf) {
								{
									Boolean tab = (Boolean) userControl.get("TabStop");
									userControl.set("TabStop", false);
									userControl.set("Enabled", false);
									userControl.set("Enabled", true);
									userControl.set("TabStop", tab);
								}

							}
						}

					} catch (MelritiaException e2) {
						e2.printStackTrace();
					}
					if (getAncestor() != null && getAncestor().isVisible()) {
						try {
							if (getAncestor() instanceof JInternalFrame) {
								JInternalFrame jif = ((JInternalFrame) getAncestor());
								if (!jif.isSelected()) {
									jif.setSelected(true);
								}
							}
						} catch (PropertyVetoException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Picks the target through the focus traversal policy and requests focus. When the ancestor is
	 * a Window, it raises that window, requests focus again and sets native focus on the window's
	 * handle. Inside an internal frame or applet only the Java requests run.
	 */
	private void moveFocusBackToJavaUI(boolean forward) {
		log.Debug("JNCJC01: Transfering focus back to Java...");

		Component nextComponent = forward ? findNextFocus() : findPreviousFocus();
		log.Debug("JNCJC01: Next component is: " + nextComponent.getName() + " " + nextComponent.toString() + " "
				+ nextComponent.getClass().getName());

		nextComponent.requestFocus();
		nextComponent.requestFocusInWindow();
		Component mainFrame = getAncestor();

		if (mainFrame != null && mainFrame instanceof Window) {
			Window w = (Window) mainFrame;
			
			// Always-on-top is switched on only for the raise and off again, so the window does
			// not stay pinned above others.
			w.setAlwaysOnTop(true);
			w.requestFocus();
			w.requestFocusInWindow();
			w.toFront();
			w.setVisible(true);
			nextComponent.requestFocus();
			nextComponent.requestFocusInWindow();
			w.setAlwaysOnTop(false);

			try {
				log.Debug("JNCJ: Calling set focus on dialog");
				log.Debug("JNCJC: Setting focus: " + getHandle(w));
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("SetFocus",
						getHandle(w));
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same raise-and-native-focus sequence as moveFocusBackToJavaUI, without moving focus to a
	 * component.
	 */
	public void ActivateParentJavaWindow() {
		Component mainFrame = getAncestor();

		if (mainFrame != null && mainFrame instanceof Window) {
			Window w = (Window) mainFrame;
			
			w.setAlwaysOnTop(true);
			w.requestFocus();
			w.requestFocusInWindow();
			w.toFront();
			w.setVisible(true);
			
			w.setAlwaysOnTop(false);

			try {
				log.Debug("JNCJ: Calling set focus on dialog");
				log.Debug("JNCJC: Setting focus: " + getHandle(w));
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("SetFocus",
						getHandle(w));
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Traverses from the NControlJContainer wrapper when there is one, and goes two steps forward.
	 * Example: with the order X, this, B, C it returns C. If a step yields null, the root's
	 * default component is used.
	 */
	private Component findNextFocus() {
		Component current = this;
		if (this.getParent() instanceof NControlJContainer) {
			current = this.getParent();
		}

		Container root = current.getFocusCycleRootAncestor();

		FocusTraversalPolicy policy = root.getFocusTraversalPolicy();

		Component next = policy.getComponentAfter(root, current);

		if (next != null) {
			next = policy.getComponentAfter(root, next);
		}

		if (next == null) {
			next = policy.getDefaultComponent(root);
		}

		return next;

	}

	/**
	 * One step back from the panel or its wrapper, falling back to the root's default component
	 * when nothing comes before.
	 */
	private Component findPreviousFocus() {
		Component current = this;
		if (this.getParent() instanceof NControlJContainer) {
			current = this.getParent();
		}

		Container root = current.getFocusCycleRootAncestor();

		FocusTraversalPolicy policy = root.getFocusTraversalPolicy();

		Component next = policy.getComponentBefore(root, current);

		if (next == null) {
			next = policy.getDefaultComponent(root);
		}

		return next;

	}

	/**
	 * For a Frame or JDialog ancestor this is the cached parentFrame that getAncestor just set.
	 * Otherwise it is the enclosing Frame of the ancestor (for example the JFrame around a
	 * JInternalFrame), or null when there is none.
	 */
	private Component getMainFrame() {
		Component targetWindow = null;
		Component ancestor = getAncestor();
		if (ancestor instanceof Frame) {
			targetWindow = parentFrame;
		} else if (ancestor instanceof JDialog) {
			targetWindow = parentFrame;
		} else {
			targetWindow = SwingUtilities.getAncestorOfClass(Frame.class, getAncestor());
		}

		return targetWindow;
	}

	public NObject getUserControl() {
		return this.userControl;
	}

	/**
	 * Marks the container closed only if it is still in the map, so a map cleared by dispose is
	 * not refilled. Removing the control or ElementHost from the form's Controls before disposing
	 * the form keeps the user control alive for a later embed. Setting host to null makes the next
	 * embed build a new form.
	 */
	protected void Close() {

		try {
			log.Debug("Closing...");
			if (instances.containsKey(this)) {
				instances.put(this, true);
			}

			if (host != null) {
				host.releaseEventsSubscriptions();
				if (getAncestor() != null && !getAncestor().isDisplayable()) {
					clearParentWindowHandlers();
				}
				parentFrame = null;

				if (elementHost != null) {
					NObject controls = host.getRef("Controls");

					controls.invoke("Remove", elementHost);
					// Releases the user element from the ElementHost so another host can take it
					// as Child.
					elementHost.set("Child", null);
				} else {
					NObject controls = host.getRef("Controls");

					controls.invoke("Remove", userControl);
				}

				if (!disposing) {
					
					log.Debug("Calling close and dispose on form");
					host.invoke("Close");
					host.invoke("Dispose");
					if (elementHost != null) {
						elementHost.invoke("Dispose");
					}
				}
				host = null;

			} else {
				log.Debug("Host is already null");
			}

		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JavaFX path of embedding. Left is the panel's negative screen x minus half the window width;
	 * example: x 100 and width 800 give Left -500. The registered flag is cleared so the JavaFX
	 * window events are registered again.
	 */
	protected void invokeFxEmbed() throws MelritiaException {
		this.initializeHost();
		Long hwnd = fxExt.getWindowHandle();
		if (hwnd != -1L) {
			try {
				embedded = (Boolean) (embedControlHelper.invoke("EmbedControl", hwnd, host));

				int x = -this.getLocationOnScreen().x;
				host.set("Left", x - (int)(fxExt.getWindowWidth()/2.0));
				host.set("Top", 0);
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}

		if (fxExt != null) {

			mainFrameEventsRegistered = false;

			registerMainFrameEvents();

		}
	}

	/**
	 * The internal-frame listener is added only for a JInternalFrame ancestor; the component
	 * listener always goes on the ancestor. componentShown re-embeds when the panel's current
	 * native handle differs from the one used for the last embed, and componentResized resizes the
	 * host.
	 */
	private void registerInternalFrameEvents() {

		if (internalFrameEventsRegistered) {
			return;
		}

		internalFrameEventsRegistered = true;
		log.Debug("10: Registering internal frame events listeners.");

		if (this.getAncestor() instanceof JInternalFrame) {
			log.Debug("10: Parent JInternalFrame detected.");

			JInternalFrame ancestorFrame = (JInternalFrame) this.getAncestor();
			internalFrameListener = new InternalFrameListener() {

				public void internalFrameOpened(InternalFrameEvent e) {

				}

				public void internalFrameIconified(InternalFrameEvent e) {

				}

				public void internalFrameDeiconified(InternalFrameEvent e) {

					if(!disposing) {
					embed();
					resize();
					}
				}

				public void internalFrameDeactivated(InternalFrameEvent e) {
					try {
						dummyForm.invoke("Show");
						dummyForm.invoke("Hide");
					} catch (MelritiaException e1) {
						e1.printStackTrace();
					}

				}

				public void internalFrameClosing(InternalFrameEvent e) {
					Close();
				}

				public void internalFrameClosed(InternalFrameEvent e) {

				}

				public void internalFrameActivated(InternalFrameEvent e) {

				}
			};

			ancestorFrame.addInternalFrameListener(internalFrameListener);
		}

		final NControlContainer thisContainer = this;

		log.Debug("11: Adding global component listener for parent.");
		componentListener = new ComponentListener() {

			public void componentShown(ComponentEvent e) {

				Long hwnd = getHandle(thisContainer);

				log.Debug("12: Component shown container canva handle: " + canvaHwnd + " Current handle: " + hwnd);

				if (hwnd.longValue() != canvaHwnd.longValue()) {
					log.Debug("13: CReembedded after handle changed.");
					embed();
					resize();
				}
			}

			public void componentResized(ComponentEvent e) {
				log.Debug("14: Component Resized.");
				resize();
			}

			public void componentMoved(ComponentEvent e) {
				log.Debug("15: Component moved.");
			}

			public void componentHidden(ComponentEvent e) {
			}
		};

		getAncestor().addComponentListener(componentListener);
		
	}

	/**
	 * Kept so clearParentWindowHandlers can remove the same listener instances.
	 */
	private InternalFrameListener internalFrameListener;

	private ComponentListener componentListener;

	/**
	 * Strokes forwarded to .NET by the key dispatcher, in the form the dispatcher builds, such as
	 * "Alt,F" or "Alt,Shift,D5".
	 */
	private ArrayList<String> registeredMnemonics = new ArrayList<String>();

	/**
	 * Keys reserved for Java mnemonics; they are passed to a host form only when it is created.
	 */
	private ArrayList<String> registeredJavaMnemonics = new ArrayList<String>();

	/**
	 * Both arrays are changed in place: a numeric last element gets a D prefix, so "Alt,1" becomes
	 * "Alt,D1". The lists grow across calls. Because the conflict check runs after the shifted
	 * keys are added, a clash with any earlier key clears both lists before the exception.
	 */
	public void RegisterMnemonics(String[] emptyShifted, String[] shiftRequired) throws MelritiaException {

		for (int i = 0; i < shiftRequired.length; i++) {
			String shiftRequiredStr = shiftRequired[i];
			String[] elements = shiftRequiredStr.split(",");
			if (StringUtils.isNumeric(elements[elements.length - 1])) {
				shiftRequired[i] = shiftRequiredStr.replaceAll(elements[elements.length - 1],
						("D" + elements[elements.length - 1]));
			}
		}

		for (int i = 0; i < emptyShifted.length; i++) {
			String emptyShiftedStr = emptyShifted[i];
			String[] elements = emptyShiftedStr.split(",");
			if (StringUtils.isNumeric(elements[elements.length - 1])) {
				emptyShifted[i] = emptyShiftedStr.replaceAll(elements[elements.length - 1],
						("D" + elements[elements.length - 1]));
			}
		}

		Collections.addAll(registeredMnemonics, shiftRequired);

		for (int i = 0; i < emptyShifted.length; i++) {
			String keyToCheck = emptyShifted[i];
			if (registeredMnemonics.contains(keyToCheck)) {
				registeredMnemonics.clear();
				registeredJavaMnemonics.clear();
				throw new MelritiaException("Cannot use the same key both in .NET and Java as mnemonic shortcut");
			}
		}

		Collections.addAll(registeredJavaMnemonics, emptyShifted);

	}

	/**
	 * Registered with the global KeyboardFocusManager and always returns false, so events still
	 * reach their targets unless they are consumed here. It forwards matching Alt mnemonics to the
	 * active .NET host, and it sends Tab or Shift+Tab into a container when the container is the
	 * next traversal stop.
	 */
	private static void setupMnemonicsSupport() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);

				// Only unconsumed KEY_PRESSED events with one of the two modifier values the code
				// accepts (585 is read as the shifted form), and not the modifier key itself.
				if ((stroke.getModifiers() == 520 || stroke.getModifiers() == 585) && stroke.getKeyCode() != KeyEvent.VK_ALT
						&& !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
					String pressedKey;
					if (e.getKeyCode() == KeyEvent.VK_ALT) {
						pressedKey = "Menu";
					} else {
						pressedKey = ("" + e.getKeyChar()).toUpperCase();
					}

					String modifier = "Menu";
					if (stroke.getModifiers() == 585) {
						modifier = "Menu,Shift";
					}
					if (StringUtils.isNumeric(pressedKey)) {
						pressedKey = ("D" + pressedKey);
					}

					// Example: Alt+F builds "Alt,F" and, when it matches, SendKey gets host, "F"
					// and "Menu".
					String strokeAsStringShifted = modifier.replaceAll("Menu", "Alt") + "," + pressedKey;

					try {
						log.Debug(": instances collection size: " + instances.size());

						synchronized (instances) {
						// Only containers whose window is active and whose flag is false are
						// considered; one match consumes the event, and any other matching active
						// container is also sent the key.
						for (NControlContainer nControlContainer : instances.keySet()) {
							// the ancestor may be an internal frame or an applet, so ask the window that holds it
							if (nControlContainer != null && nControlContainer.getAncestor() != null && SwingUtilities.getWindowAncestor(nControlContainer) != null
									&& SwingUtilities.getWindowAncestor(nControlContainer).isActive()) {

								log.Debug(": instances flag state: " + instances.get(nControlContainer));
								if (instances.get(nControlContainer)) {
									log.Debug(": container closed. skipping...");
								} else if (nControlContainer.registeredMnemonics.contains(strokeAsStringShifted)) {
									log.Debug("44: Consuming");
									e.consume();
									log.Debug("45: Sending key: " + strokeAsStringShifted);
									embedControlHelperType.invoke("SendKey", nControlContainer.host, pressedKey, modifier);
								} else {
									log.Debug(": container has no mnemonics registered. skipping...");
								}

							}
						}
						}

					} catch (NException e2) {
						log.Debug("16:", e2);
					} catch (MelritiaException ej) {
						log.Debug("17:", ej);
					}

				}else if((stroke.getKeyCode()==KeyEvent.VK_TAB) && !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
					 	log.Debug("Tab detected.");
					    if (stroke.getModifiers() == 0) {
					        log.Debug("Tab detected without shift.");
					        Component focusOwner=FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					        
					        if(focusOwner!=null) {
					        	Container root = focusOwner.getFocusCycleRootAncestor();
				            	if(root!=null) {
				            		FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
				            		
				            		if(policy!=null) {
								        Component next = policy.getComponentAfter(root, focusOwner);
								        if (next != null && ((next instanceof NControlJContainer) || next instanceof NControlContainer)) {
								            log.Debug("Current focus owner: " + focusOwner.toString()+" next: "+next.toString());
								            if (next instanceof NControlJContainer) {
								                NControlJContainer nControlJC = (NControlJContainer) next;
								                nControlJC.getNControlContainer().setFocusAfterTab();
								                e.consume();
								            } else if(next instanceof NControlContainer){
								                NControlContainer nControlC = (NControlContainer) next;
								                nControlC.setFocusAfterTab();
								                e.consume();
								            }
								        }
				            		}else {
				            			log.Debug("There is no focus travelsal policy. Skipping tab support.");
				            		}
				            	}else {
				            		log.Debug("There is no focus cycle root ancestor. Skipping tab support.");
				            	}
					        }else {
					        	log.Debug("There is no focus owner. Skiping tab usage..");
					        }
					 	}else if(stroke.getModifiers() == 65) {
					 		log.Debug("Shift Tab detected.");
					 		Component focusOwner=FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					 		// as with plain Tab, a missing owner, root or policy skips tab support
					 		Container root = focusOwner == null ? null : focusOwner.getFocusCycleRootAncestor();
					        
					        FocusTraversalPolicy policy = root == null ? null : root.getFocusTraversalPolicy();
					        
					        Component next = policy == null ? null : policy.getComponentBefore(root, focusOwner);
					        if (next != null && ((next instanceof NControlJContainer) || next instanceof NControlContainer)) {
					            
					            if (next instanceof NControlJContainer) {
					                NControlJContainer nControlJC = (NControlJContainer) next;
					                nControlJC.getNControlContainer().setFocusAfterTab();
					                e.consume();
					            } else if(next instanceof NControlContainer){
					                NControlContainer nControlC = (NControlContainer) next;
					                nControlC.setFocusAfterTab();
					                e.consume();
					            }
					        }
					 		
					 	}
				 }

				return false;
			}
		});
	}

	/**
	 * Last focus owner that was not a container, recorded by the focus-owner listener;
	 * setFocusAfterTab compares it with the component before the panel.
	 */
	private Object previousFocusComponent;

	/**
	 * Native handle used by the last non-JavaFX embed; -1 before any embed or when the panel had
	 * no peer.
	 */
	private Long canvaHwnd = -1L;

	/**
	 * Runs while the Tab key press is dispatched, before focus moves. Example: with order A, this,
	 * B, Tab from A finds A as the previous focus and focuses the first item; Shift+Tab from B
	 * focuses the last item.
	 */
	private void setFocusAfterTab() {
		log.Debug("Set focus after tab");
		if (firstFocusItem != null) {

			this.requestFocus();

			try {
				log.Debug("Setting focus.");
				if (previousFocusComponent == findPreviousFocus()) {
					log.Debug("focusing first item");
					firstFocusItem.invoke("Focus");
				} else {
					log.Debug("focusing last item");
					lastFocusItem.invoke("Focus");
				}

			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The JavaFX branch hands registration to fxExt; otherwise nothing is registered unless the
	 * main frame is a Window.
	 */
	private void registerMainFrameEvents() {

		if (mainFrameEventsRegistered) {
			return;
		}

		log.Debug("18: Registering main frame events.");
		if (fxExt != null) {
			fxExt.RegisterFxWindowEvents(this);
			mainFrameEventsRegistered = true;
		} else {
			Component mainFrame = getMainFrame();
			if (mainFrame != null && mainFrame instanceof Window) {

				mainWindowAdapter = new WindowAdapter() {

					public void windowIconified(WindowEvent e) {

					}

					// A JFrame or JDialog set to DO_NOTHING_ON_CLOSE keeps the host form open; any
					// other close operation closes it.
					public void windowClosing(WindowEvent e) {
						log.Debug("18: Closing...");
						if (mainFrame instanceof JFrame) {
							JFrame frame = (JFrame) mainFrame;
							if (frame.getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
								log.Debug("19: Parent JFrame has DO_NOTHING_ON_CLOSE ignoring closure...");
								return;
							}
						}

						if (mainFrame instanceof JDialog) {
							JDialog frame = (JDialog) mainFrame;
							if (frame.getDefaultCloseOperation() == JDialog.DO_NOTHING_ON_CLOSE) {
								log.Debug("20: Parent JDialog has DO_NOTHING_ON_CLOSE ignoring closure...");
								return;
							}
						}

						Close();

					}

					// When the ancestor is no longer displayable and the panel sits in an
					// NControlJContainer, the wrapper is removed from its own parent before Close.
					public void windowClosed(WindowEvent e) {

						if (!(getAncestor() == null) && !(getAncestor().isDisplayable())) {
							log.Debug("CLSOING NOT DISPLAYABLE ******************");
							if (currentPanel.getParent() instanceof NControlJContainer) {
								log.Debug("PARENT IS NCONTROLJCONTAINER ******************");
								currentPanel.getParent().getParent().remove(currentPanel.getParent());
							}
						}
						log.Debug("21: Closed.");
						Close();
						super.windowClosed(e);

					}

					public void windowActivated(WindowEvent e) {

						restoreFocus();
					}

					public void windowDeiconified(WindowEvent e) {

						restoreFocus();
						
					}

					public void windowStateChanged(WindowEvent arg0) {
						log.Debug("22: State changed...");
					}

				};
				((Window) mainFrame).addWindowListener(mainWindowAdapter);

				focusPropertyChangeListener = new PropertyChangeListener() {

					// Records each new non-null focus owner except these containers, so
					// previousFocusComponent keeps the last ordinary Java component.
					public void propertyChange(PropertyChangeEvent arg0) {
						if ("focusOwner".equals(arg0.getPropertyName())) {
							if ((arg0.getNewValue() instanceof NControlContainer)
									|| arg0.getNewValue() instanceof NControlJContainer) {
								if (previousFocusComponent != null) {
									log.Debug(" current value of last focus component: "
											+ previousFocusComponent.toString() + " "
											+ previousFocusComponent.getClass().getName());
								} else {
									log.Debug(" current value of last component: null");
								}
							} else {
								if (arg0.getNewValue() != null) {
									previousFocusComponent = arg0.getNewValue();
								}
								if (previousFocusComponent != null) {
									log.Debug(" setting last focus component: " + previousFocusComponent.toString()
											+ " " + previousFocusComponent.getClass().getName());
								} else {
									log.Debug(" setting last focus component: null");
								}
							}
						}
					}
				};
				focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				focusManager.addPropertyChangeListener(focusPropertyChangeListener);
				mainFrameEventsRegistered = true;
			}
		}
	}

	private PropertyChangeListener focusPropertyChangeListener;

	private KeyboardFocusManager focusManager;

	private WindowAdapter mainWindowAdapter;

	/**
	 * Casts the main frame to Window and re-requests focus only when the panel held it, owned it,
	 * or was the most recent owner with no current owner. The request is deferred with invokeLater
	 * so it runs after the current event finishes.
	 */
	private void restoreFocus() {

		final Window mainFrame = (Window) getMainFrame();

		log.Debug("46: Restore focus called");

		if (currentPanel.hasFocus()
				|| mainFrame.getFocusOwner() == null && mainFrame.getMostRecentFocusOwner() == currentPanel
						|| mainFrame.getFocusOwner() == currentPanel) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {

					currentPanel.requestFocus();
				}
			});
		}
	}

	/**
	 * Stops if the host cannot be created. fxExt is replaced only when a JavaFX scene is found,
	 * otherwise the earlier value stays. Without JavaFX it embeds into this panel's handle,
	 * skipping when there is no peer (-1), and sets Left to the negative screen x, for example
	 * -250 for a panel at x 250.
	 */
	private void embed() {
		try {
			this.initializeHost();
		} catch (MelritiaException e1) {
			e1.printStackTrace();
			// without a host there is nothing to embed
			return;
		}
		if (this.IsJavaFxEnv(this.getClass().getClassLoader())) {
			NControlContainerFxExt tempfxExt = new NControlContainerFxExt();
			if (tempfxExt.RetrieveScene()) {
				fxExt = tempfxExt;
			}
		}

		if (fxExt != null) {
			// queue javafx embed task
			fxExt.ScheduleEmbedInvoke(this);

		} else {
			canvaHwnd = getHandle(this);
			log.Debug("23: Canva: " + canvaHwnd);
			if (canvaHwnd != -1L) {

				try {
					embedded = (Boolean) (embedControlHelper.invoke("EmbedControl", canvaHwnd, host));

					host.set("ParentHandle", canvaHwnd);

					if (this.isShowing()) {
						int x = -this.getLocationOnScreen().x;
						host.set("Left", x);
						host.set("Top", 0);

					} else {
						log.Debug("Control is not showing yet... skipping resize");
					}

				} catch (MelritiaException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts JavaFX-path Left/Top writes in resize; after 20 they stop.
	 */
	int locationUpdates = 0;

	/**
	 * Acts only for an open, registered, non-finalizing container with a host and a visible
	 * ancestor. An iconified internal frame is skipped; otherwise the host takes the preferred
	 * size when one is set (300x200 preferred on a 500x400 panel gives 300x200), else the actual
	 * size.
	 */
	protected void resize() {
		log.Debug("24: Resize called...");
		try {
			if (host != null && instances.containsKey(this) && !instances.get(this) && !disposing && getAncestor() != null&&getAncestor().isVisible()) {
				if (isJInternalFrame == 1 || (isJInternalFrame == -1 && getAncestor() instanceof JInternalFrame)) {

					if (!((JInternalFrame) getAncestor()).isIcon()) {
						int width = this.getWidth();
						int height = this.getHeight();
						host.set("Width", width);
						host.set("Height", height);
					}

				} else {
					if (this.isPreferredSizeSet()) {
						log.Debug("25: Resize isPrefferedSizeSet called...");
						Dimension preferredSize = this.getPreferredSize();
						int width = preferredSize.width;
						int height = preferredSize.height;
						host.set("Width", width);
						host.set("Height", height);

						
					} else {
						log.Debug("26: Resize isPrefferedSizeSet else called...");
						int width = this.getWidth();
						int height = this.getHeight();
						host.set("Width", width);
						host.set("Height", height);

						
					}
					
					if(locationUpdates<20) {
						if(fxExt!=null) {
							log.Debug("27: Resize setting location called...");
							int x = -this.getLocationOnScreen().x;
							if(fxExt!=null) {
							host.set("Left", x);
							}else {
								host.set("Left", x);
							}
							locationUpdates++;
							host.set("Top", 0);
						}
					}
				}
			}
		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives Java focus to the panel, then brings the host form to the front natively and focuses
	 * it, and always focuses the user control, even when no host exists.
	 */
	@Override
	public void requestFocus() {
		try {
			log.Debug("28: Request focus called.");
			this.currentPanel.requestFocusInWindow();
			if (this.host != null) {
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("BringWindowToFront", host);
				this.host.invoke("Focus");
			}

			this.userControl.invoke("Focus");
		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * setFocusAfterTab reads these fields on every call, but a host form receives them only when
	 * initializeHost creates it.
	 */
	public void configureTabFocus(NObject firstFocusItem, NObject lastFocusItem) {
		this.firstFocusItem = firstFocusItem;
		this.lastFocusItem = lastFocusItem;
	}

	/**
	 * Probes fresh each time without caching: JDialog, Applet, JInternalFrame, JFrame, Frame, and
	 * the first match wins, so a JInternalFrame inside a JDialog yields the JDialog. The
	 * internal-frame flag ends at 1 only when the JInternalFrame probe matched, and at 0
	 * otherwise.
	 */
	private Component checkAncestor() {

		log.Debug("29: Checking ancestor.");

		Container ancestor = null;

		if (ancestor == null) {
			log.Debug("30: Checking ancestor: testing JDialog.");
			ancestor = SwingUtilities.getAncestorOfClass(JDialog.class, this);
			isJInternalFrame = 0;
		}

		if (ancestor == null) {
			log.Debug("31: Checking ancestor: testing Applet.");
			ancestor = SwingUtilities.getAncestorOfClass(Applet.class, this);
			isJInternalFrame = 0;
		}

		if (ancestor == null) {
			log.Debug("32: Checking ancestor: testing JInternalFrame.");
			ancestor = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			isJInternalFrame = 1;
		}

		if (ancestor == null) {
			log.Debug("33: Checking ancestor: testing JFrame.");
			ancestor = SwingUtilities.getAncestorOfClass(JFrame.class, this);
			isJInternalFrame = 0;
		}

		if (ancestor == null) {
			log.Debug("34: Checking ancestor: testing Frame.");
			ancestor = SwingUtilities.getAncestorOfClass(Frame.class, this);
			isJInternalFrame = 0;
		}

		if (ancestor != null) {
			log.Debug("35: Checking ancestor: not null selected:" + ancestor.getClass().getName());
		}

		return ancestor;

	}

	/**
	 * Same probe order as checkAncestor, but the result is cached in parentFrame and the
	 * internal-frame flag changes only when a lookup actually runs.
	 */
	private Component getAncestor() {

		log.Debug("36: Getting ancestor.");

		if (parentFrame == null) {
			log.Debug("37: Getting ancestor: testing JDialog.");
			parentFrame = SwingUtilities.getAncestorOfClass(JDialog.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("38: Getting ancestor: testing Applet.");
			parentFrame = SwingUtilities.getAncestorOfClass(Applet.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("39: Getting ancestor: testing JInternalFrame.");
			parentFrame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			isJInternalFrame = 1;
		}

		if (parentFrame == null) {
			log.Debug("40: Getting ancestor: testing JFrame.");
			parentFrame = SwingUtilities.getAncestorOfClass(JFrame.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("41: Getting ancestor: testing Frame.");
			parentFrame = SwingUtilities.getAncestorOfClass(Frame.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame != null) {
			log.Debug("42: Getting ancestor: not null selected:" + parentFrame.getClass().getName());
		}

		return parentFrame;

	}

	/**
	 * Sets disposing so listeners that still fire skip embed and resize, and Close leaves the host
	 * form alone.
	 */
	@Override
	public void finalize() throws Throwable {
		disposing = true;
		log.Debug("43: *********** Finalized ***********.");
		super.finalize();
	}

	/**
	 * Reads the private hwnd field of the Windows AWT peer by reflection; it returns -1 when the
	 * component has no peer or when anything fails, such as a non-Windows toolkit.
	 */
	private static long getHandle(Component w) {
		try {

			Class<?> clazz = Class.forName("sun.awt.windows.WComponentPeer");
			Field hwndField = clazz.getDeclaredField("hwnd");
			hwndField.setAccessible(true);

			ComponentPeer peer = w.getPeer();
			if (peer == null) {
				return -1L;
			} else {
				return hwndField.getLong(peer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Parent window native handle cannot be retrieved.");
			return -1;
		}
	}

	/**
	 * A thread starts only when the flag is clear. The loop runs while any container is open, none
	 * has been created yet, or the scope is APPLICATION_SCOPE, and queues a pump on the event
	 * thread every 3 ms. Example: one closed container in visible scope makes all() true, so the
	 * loop ends. The thread is a daemon so it does not keep the JVM alive.
	 */
	private static void PumpWinFormsEventsWithPause() {
		log.Debug(".NET Message pump starts ********* START");

		final EventsPump pump = new EventsPump();
		if (!pumpEventsRunning) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					pumpEventsRunning = true;

					while (!all(instances.values()) || !firstCreated
							|| msgPumpLifecycleScope == MessagePumpLifecycleScope.APPLICATION_SCOPE) {
						EventQueue.invokeLater(pump);
						try {
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					pumpEventsRunning = false;
					log.Debug(".NET Message pump stopes ********* STOP");
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * True when the given loader can load JFXPanel.
	 */
	private static boolean IsJavaFxEnv(ClassLoader loader) {

		try {
			loader.loadClass("javafx.embed.swing.JFXPanel");
			return true;

		} catch (ClassNotFoundException ex) {
			return false;
		}

	}

	/**
	 * Closes every container while holding the map lock; each Close still finds its key and sets
	 * it true before the map is cleared. initializeHost adds a container back.
	 */
	public static void dispose() {
		synchronized (instances) {
		for (NControlContainer nControlContainer : instances.keySet()) {
			nControlContainer.Close();
		}
		instances.clear();
		}
	}

	/**
	 * The running pump loop reads the new scope on its next check; a stopped pump is started again
	 * only by construct or initializeHost.
	 */
	public static void setMessagePumpLifecycleScope(MessagePumpLifecycleScope scope) {
		log.Debug("Messagepump lifecycle scope changed to: " + scope);
		msgPumpLifecycleScope = scope;
	}

	/**
	 * True when every flag is true, and also for an empty map. Example: {a: true, b: false} gives
	 * false. It locks the map because it iterates its values.
	 */
	private static boolean all(Collection<Boolean> values) {
		synchronized (instances) {
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			Boolean value = (Boolean) iterator.next();
			if (!value) {
				return false;
			}
		}
		return true;
		}
	}

}
