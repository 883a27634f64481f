/*
 * Stand-ins for the helper types that the Java code names under SicsClrController.SupportingLibs,
 * part of the stand-in engine assembly, with only the members that Java calls. The WinForms ones
 * do the plain thing under Mono's WinForms: this host has no Windows handles, so nothing can be
 * re-parented into a Java window and EmbedControl reports that it did not embed.
 */
using System;
using System.Collections.Generic;
using System.Drawing;
using System.IO;
using System.Linq;
using System.Reflection;
using System.Windows.Forms;

namespace SicsClrController.SupportingLibs
{
    public enum ActivationState
    {
        Started,
        Verified,
        NewLicenseGenerated,
        LicenseInvalid,
        LicenseExpired,
        LicenseInGracePeriod,
        LicenseFileNotExisting,
        ActivationRejectedByServer,
        Exception
    }

    public delegate void ActivationStateHandler(ActivationState state, string message);

    public class ActivationStateNotifier
    {
        static readonly ActivationStateNotifier instance = new ActivationStateNotifier();

        public static ActivationStateNotifier Instance
        {
            get { return instance; }
        }

        public event ActivationStateHandler ActivationSateUpdated;

        internal void Update(ActivationState state, string message)
        {
            var handler = ActivationSateUpdated;
            if (handler != null)
                handler(state, message);
        }
    }

    // Lets an assembly be found by its name in the given file or folder.
    public class DependencyPathsHelper
    {
        public DependencyPathsHelper(string name, string path, bool register)
        {
            if (!register)
                return;
            AppDomain.CurrentDomain.AssemblyResolve += (sender, args) =>
            {
                string requested = new AssemblyName(args.Name).Name;
                string file = Directory.Exists(path) ? Path.Combine(path, requested + ".dll") : path;
                bool matches = Directory.Exists(path) || string.Equals(requested, name, StringComparison.OrdinalIgnoreCase);
                return matches && File.Exists(file) ? Assembly.LoadFrom(Path.GetFullPath(file)) : null;
            };
        }
    }

    public static class Logger
    {
        static Action<string> logger;

        public static void SetLogger(Action<string> target)
        {
            logger = target;
        }

        internal static void Log(string message)
        {
            var target = logger;
            if (target != null)
                target(message);
        }
    }

    // Tells Java when the adapter window is enabled or disabled, as a modal .NET window does to its owners.
    public class WMEnableAdapter : Form
    {
        public event Action<bool> WmEnable;

        protected override void OnEnabledChanged(EventArgs e)
        {
            base.OnEnabledChanged(e);
            var handler = WmEnable;
            if (handler != null)
                handler(Enabled);
        }
    }

    // The form that hosts an embedded control and hands focus back to Java at its first and last items.
    public class NControlContainerForm : Form
    {
        readonly List<string> javaMnemonics = new List<string>();
        Control firstFocusItem, lastFocusItem;

        public event EventHandler FocusNextItem, FocusPreviousItem, AnywhereClicked;

        public long ParentHandle { get; set; }

        public void RegisterJavaMnemonic(string[] mnemonics)
        {
            javaMnemonics.AddRange(mnemonics);
        }

        public void SetFocusItems(Control first, Control last)
        {
            firstFocusItem = first;
            lastFocusItem = last;
        }

        protected override bool ProcessCmdKey(ref Message msg, Keys keyData)
        {
            var handler = keyData == Keys.Tab && ActiveControl == lastFocusItem ? FocusNextItem
                : keyData == (Keys.Tab | Keys.Shift) && ActiveControl == firstFocusItem ? FocusPreviousItem : null;
            if (handler != null && lastFocusItem != null)
            {
                handler(this, EventArgs.Empty);
                return true;
            }
            // a mnemonic that Java registered is Java's: the form does not act on it
            if ((keyData & Keys.Alt) != 0 && javaMnemonics.Contains("Alt," + (keyData & Keys.KeyCode)))
                return true;
            return base.ProcessCmdKey(ref msg, keyData);
        }

        protected override void OnMouseDown(MouseEventArgs e)
        {
            base.OnMouseDown(e);
            var handler = AnywhereClicked;
            if (handler != null)
                handler(this, EventArgs.Empty);
        }
    }

    public class EmbedControlHelper
    {
        public bool EmbedControl(long parentHandle, Form host)
        {
            return false;
        }

        public static void SendKey(Form host, string key, string modifier)
        {
            host.Activate();
            SendKeys.SendWait((modifier.Contains("Shift") ? "+" : "") + "%" + key.ToLowerInvariant());
        }

        public static void SetWindowRgn(long handle, int x, int y, int width, int height)
        {
            var control = Control.FromHandle(new IntPtr(handle));
            if (control != null)
                control.Region = new Region(new Rectangle(x, y, width, height));
        }
    }

    public static class FocusHelper
    {
        public static bool IsForegroundWindow(Form form)
        {
            return Form.ActiveForm == form;
        }

        public static void SetFocus(long handle)
        {
            var control = Control.FromHandle(new IntPtr(handle));
            if (control != null)
                control.Focus();
        }

        public static void BringWindowToFront(Form form)
        {
            form.BringToFront();
        }
    }

    public static class User32
    {
        public static bool EnableWindow(IntPtr handle, bool enable)
        {
            var control = Control.FromHandle(handle);
            if (control == null)
                return false;
            control.Enabled = enable;
            return true;
        }
    }
}
