/*
 * Static entry point to a Java-to-.NET bridge: it holds process-wide settings, lazily builds a
 * single IGateway over JNI, and sends assembly loading, type lookup and object creation through
 * it. When the configuration file is found and valid and the native side is not yet up, the static
 * initializer applies it by activating first and then loading references and dependency paths. Any
 * call that needs the gateway creates it first. So apartment state, the hardware key flag and the
 * framework must be set before the first such call, and activate can run only once.
 * Activation-state events raised on the .NET side are passed on to the registered Java listeners.
 */
package com.melritia;

import com.melritia.api.INEventListener;
import com.melritia.api.NAssembly;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.internal.ConnectionType;
import com.melritia.internal.Gateway;
import com.melritia.internal.GatewayManager;
import com.melritia.internal.IGateway;
import com.melritia.internal.MelritiaConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class Melritia {

    /**
     * Listeners can be registered before or after initialization. Each one receives every event
     * raised after it is added, because the event handler walks the current list on each event.
     */
    public static void addActivationStateListener(MelritiaActivationStateListener melritiaActivationStateListener) {
        activationStateListeners.add(melritiaActivationStateListener);
    }

    /**
     * Null until initialize runs. isActivated, showWelcomeMessage and the setters that refuse late
     * changes all test it.
     */
    private static IGateway gm = null;
    /**
     * Defaults to the current directory written with a Windows separator. It is passed to gateway
     * activation and is the target folder for the extracted hardware key file.
     */
    private static String licDirPath = ".\\";
    /**
     * Set from the configuration or setActivationRelay, and sent with activation together with its
     * signature.
     */
    private static String activationRelay;
    private static String activationRelaySignature;

    /**
     * Read only in the private activate, after the gateway exists, to decide whether the hardware
     * key file is extracted or deleted.
     */
    private static Boolean useHardwareKey = false;
    private static Boolean usePrimitiveArrays = false;
    /**
     * Defaults to v35. Combined with STA apartment state, this makes initialize throw.
     */
    private static MelritiaFramework runtime = MelritiaFramework.v35;
    /**
     * Passed as a string when the gateway is constructed, so later changes would not reach it,
     * which is why setApartmentState refuses them once gm is set.
     */
    private static MelritiaApartmentState currentApartmentState = MelritiaApartmentState.MTA;
    private static Boolean usePrivateHandleFields = false;
    private static Boolean useLegacyExceptions = false;
    // added to by application threads while the bridge's thread iterates it
    private static CopyOnWriteArrayList<MelritiaActivationStateListener> activationStateListeners = new CopyOnWriteArrayList<MelritiaActivationStateListener>();

    static {
        // Configuration is applied only if the native side is not yet initialized and the
        // configuration file was found and valid. Otherwise the caller must activate explicitly.
        if (!Gateway.IsInitialized()) {
            MelritiaConfiguration cm = MelritiaConfiguration.getInstance();
            if (cm.getConfigurationFoundAndValid()) {
                try {
                    // Blank framework or apartment values fall back to the current static values,
                    // which at this point are v35 and MTA.
                    MelritiaFramework framework = convertDotNetRuntime(cm.getFramework());
                    MelritiaApartmentState apartmentState = convertApartmentState(cm.getApartmentState());
                    licDirPath = cm.getLicenseDirectory();
                    activationRelay = cm.getActivationRelay();
                    activationRelaySignature = cm.getActivationRelaySignature();
                    setUseLegacyExceptions(cm.getUseLegacyExceptions());
                    // Apartment state must be set before activate, because activate creates the
                    // gateway and setApartmentState throws once it exists.
                    setApartmentState(apartmentState);
                    Melritia.activate(cm.getEmail(), cm.getLicencekey(), cm.getProxyHost(),
                            cm.getProxyUsername(), cm.getProxyPassword(), cm.getProxyDomain(), framework,
                            activationRelay);
                    // gm is non-null here because activate has just initialized it.
                    for (String reference : cm.getReferences()) {
                        gm.loadAssembly(reference);
                    }
                    for (String key : cm.getDependenciesPaths().keySet()) {
                        // Each entry becomes a .NET helper instance, exactly as an explicit
                        // setDependencyPath call would.
                        setDependencyPath(key, cm.getDependenciesPaths().get(key));
                    }
                } catch (MelritiaException e) {
                    // A failure is only printed. Class loading still completes, and the later
                    // steps of this block are skipped.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints a summary of the configuration to standard output and, once the gateway exists, the
     * active runtime settings. It does not initialize the gateway itself.
     */
    public static void showWelcomeMessage() {
        System.out.println("--------------------------------------------------------");
        System.out.println("Welcome to Melritia JAVA to .NET Bridge");
        System.out.println("Version: " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Implementation Version: " + Package.getPackage("com.melritia").getImplementationVersion());

        System.out.println("--------------------------------------------------------");
        MelritiaConfiguration configManager = MelritiaConfiguration.getInstance();
        if (configManager.getConfigurationFoundAndValid()) {
            System.out.println("Configuration file 'melritia.xml': detected.");
            System.out.println("Reference libraries specified in configuration file:");
            for (String reference : configManager.getReferences()) {
                System.out.println("> " + reference);
            }
            System.out.println("Dependency paths specified in configuration file:");
            for (String key : configManager.getDependenciesPaths().keySet()) {
                System.out.println("> " + key + " [" + configManager.getDependenciesPaths().get(key) + "]");
            }
            System.out.println("Proxy Host:" + configManager.getProxyHost());
            System.out.println("Proxy Username:" + configManager.getProxyUsername());
            // The password is masked as asterisks when set and printed as null otherwise.
            System.out.println("Proxy Password:" + (configManager.getProxyPassword() != null ? "********" : null));
            System.out.println("Proxy Domain:" + configManager.getProxyDomain());
        } else {
            System.out.println("Configuration file 'melritia.xml': not detected.");
        }
        System.out.println("--------------------------------------------------------");


        if (gm == null) {
            System.out.println("State: Melritia is not initialized");
        } else {
            System.out.println("State: Melritia is initialized");
            System.out.println("Communication channel: JNI Binary Protocol");
            System.out.println("Loaded .NET Framework: " + runtime.toString());
            System.out.println("Use legacy exceptions: " + useLegacyExceptions);
            System.out.println("Use private handle fields: " + usePrivateHandleFields);
            System.out.println("Activation Relay: " + activationRelay);
            System.out.println("Activation Relay Signature: " + activationRelaySignature);
            System.out.println("Loaded apartment state: " + currentApartmentState.toString());
            System.out.println("VC++ Runtime: " + getVcPlusPlusRuntime());
        }
        System.out.println("--------------------------------------------------------");
        System.out.println("Vendor: Example Vendor");
        System.out.println("Product: Melritia " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Url: http://www.bridge-vendor.example");
        System.out.println("Support: support@bridge-vendor.example");
        System.out.println("Download: http://www.bridge-vendor.example/download/");
        System.out.println("--------------------------------------------------------");
    }

    /**
     * Only stores the flag, which getUsePrivateHandleField returns.
     */
    public static void setUsePrivateHandleField(boolean status) {
        usePrivateHandleFields = status;
    }

    /**
     * Also records the field name in the configuration singleton before setting the flag.
     */
    public static void setUsePrivateHandleField(boolean status, String fieldName) {
        MelritiaConfiguration cm = MelritiaConfiguration.getInstance();
        cm.setPrivateHandleName(fieldName);
        usePrivateHandleFields = status;
    }

    /**
     * Affects only activations that start after this call, because activate reads both fields when
     * it runs.
     */
    public static void setActivationRelay(String activationRelay, String activationRelaySignature) {
        Melritia.activationRelay = activationRelay;
        Melritia.activationRelaySignature = activationRelaySignature;
    }

    public static void setUseLegacyExceptions(boolean status) {
        useLegacyExceptions = status;
    }

    public static boolean getUseLegacyExceptions() {
        return useLegacyExceptions;
    }

    /**
     * The custom id is read back from the configuration singleton and sent with activation.
     */
    public static void setCustomId(String customId) {
        MelritiaConfiguration cm = MelritiaConfiguration.getInstance();
        cm.setCustomId(customId);
    }

    public static boolean getUsePrimitiveArrays() {
        return usePrimitiveArrays;
    }

    public static void setUsePrimitiveArrays(boolean status) {
        usePrimitiveArrays = status;
    }

    public static boolean getUsePrivateHandleField() {
        return usePrivateHandleFields;
    }

    /**
     * The public activate overloads fill in a fixed organization name and null proxy values, then
     * forward to the private activate. The two-argument form also supplies a fixed e-mail.
     */
    public static boolean activate(String email, String licenceKey, MelritiaFramework melritiaRuntime)
            throws MelritiaException {
        return activate("Melritia User", email, licenceKey, null, null, null, null, melritiaRuntime, activationRelay);
    }

    public static boolean activate(String licenceKey, MelritiaFramework melritiaRuntime)
            throws MelritiaException {
        return activate("Melritia User", "oem@bridge-vendor.example", licenceKey, null, null, null, null, melritiaRuntime, activationRelay);
    }

    /**
     * True once the gateway exists. Any initializing call creates it, not only a successful
     * activation.
     */
    public static boolean isActivated() {
        return gm != null;
    }

    public static boolean activate(String email, String licenceKey, String proxyHost,
                                   MelritiaFramework melritiaRuntime) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, null, null, null, melritiaRuntime,
                activationRelay);
    }

    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername,
                                   String proxyPassword, MelritiaFramework melritiaRuntime) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, null,
                melritiaRuntime,
                activationRelay);
    }

    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername,
                                   String proxyPassword, String proxyDomain, MelritiaFramework melritiaRuntime, String activationRelay)
            throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, melritiaRuntime,
                activationRelay);
    }

    /**
     * Must come before any call that initializes the gateway, because construction fixes the
     * apartment state.
     */
    public static void setApartmentState(MelritiaApartmentState apartmentState) throws MelritiaException {
        if (null != gm) {
            throw new MelritiaException(
                    "melriTia has already been initialized. You cannot modify apartment state after initializing melriTia. Call 'setApartmentState' as first reference to melriTia or if you are using melritia.xml configuration file use 'settings/apartmentState' option");
        }
        currentApartmentState = apartmentState;
    }

    public static void setTemporaryPath(String path) {
        MelritiaConfiguration cm = MelritiaConfiguration.getInstance();
        cm.setTemporaryPath(path);
    }

    public static void setLicenseDirectory(String path) {
        licDirPath = path;
    }

    /**
     * Throws once the gateway exists, so it must precede activate and every other initializing
     * call.
     */
    public static void setUseHardwareKey(boolean status) throws MelritiaException {
        if (null != gm) {
            throw new MelritiaException("This method must be called before calling 'activate'.");
        }
        useHardwareKey = status;
    }

    public static MelritiaFramework getFramework() {
        return runtime;
    }

    /**
     * Initializes lazily and returns the loaded assembly. The addReference forms load the same way
     * but discard the result.
     */
    public static NAssembly reference(String assemblyName) throws MelritiaException {
        Melritia.initialize();
        return gm.loadAssembly(assemblyName);
    }

    public static void addReference(String... assemblyNames) throws MelritiaException {
        Melritia.initialize();
        for (String assemblyName : assemblyNames) {
            gm.loadAssembly(assemblyName);
        }
    }

    /**
     * Boxes each byte into a Byte array because the gateway overload takes Byte[]. An empty input
     * yields an empty copy.
     */
    public static void addReference(String assemblyName, byte[] assemblyBytes) throws MelritiaException {
        Melritia.initialize();
        Byte[] assemblyBytesByteArray = new Byte[assemblyBytes.length];
        for (int i = 0; i < assemblyBytes.length; i++) {
            assemblyBytesByteArray[i] = assemblyBytes[i];
        }
        gm.loadAssembly(assemblyName, assemblyBytesByteArray);
    }

    public static void addReference(String assemblyName, Byte[] assemblyBytes) throws MelritiaException {
        Melritia.initialize();
        gm.loadAssembly(assemblyName, assemblyBytes);
    }

    /**
     * Registers the path by constructing a .NET helper object from the directory, the path and
     * true. The returned object is discarded.
     */
    public static void setDependencyPath(String libDir, String libPath) throws MelritiaException {
        Melritia.New("SicsClrController.SupportingLibs.DependencyPathsHelper", libDir, libPath, true);
    }

    /**
     * Requires the gateway to exist. Unlike the other gateway calls, it does not initialize first.
     */
    public static void Dispose() {
        gm.Dispose();
    }

    /**
     * create and New follow the same path: resolve the type by name, then instantiate it through
     * its object id, with any params passed as constructor arguments.
     */
    public static NObject create(String typeName) throws MelritiaException {
        Melritia.initialize();
        NType type = getType(typeName);
        return gm.createInstance(type.getOid());
    }

    public static NObject create(String typeName, Object... params) throws MelritiaException {
        Melritia.initialize();
        NType type = getType(typeName);
        return gm.createInstance(params, type.getOid());
    }

    public static NObject New(String typeName) throws MelritiaException {
        Melritia.initialize();
        NType type = getType(typeName);
        return gm.createInstance(type.getOid());
    }

    public static NObject New(String typeName, Object... params) throws MelritiaException {
        Melritia.initialize();
        NType type = getType(typeName);
        return gm.createInstance(params, type.getOid());
    }

    public static NType getType(String type) throws MelritiaException {
        Melritia.initialize();
        return gm.loadClass(type);
    }

    public static NType getType(String type, Object... params) throws MelritiaException {
        Melritia.initialize();
        return gm.loadClass(type, params);
    }


    public static IGateway getGateway() throws MelritiaException {
        Melritia.initialize();
        return gm;
    }

    /**
     * Builds the gateway on first use. Every public gateway call goes through here, so whichever
     * call comes first fixes the apartment state, checked against the framework set at that
     * moment.
     */
    private static void initialize() throws MelritiaException {
        if (gm == null) {
            // For example, STA with the default v35 throws here. STA after activating with v40
            // passes, because activate sets runtime before calling this.
            if (currentApartmentState == MelritiaApartmentState.STA && runtime == MelritiaFramework.v35) {
                throw new MelritiaException(
                        "STA apartment state is not supported if .NET Framework 3.5 is selected. Please use .NET Framework 4.0 or higher. Frameworks 4.0 and higher are backward compatible and will allow you to load .NET 3.5 dlls in STA mode.");
            }

            // gm is assigned before the remaining steps because getType below calls initialize
            // again and must see it non-null, or it would recurse.
            gm = new GatewayManager(ConnectionType.JNI, currentApartmentState.toString());
            gm.loadAssembly("mscorlib");
            NType notifierType = getType("SicsClrController.SupportingLibs.ActivationStateNotifier");
            // The notifier is reached through its Instance member. Subscribing here, before the
            // gateway's activate call, lets activation events from that call reach Java listeners.
            NObject notifier = notifierType.getRef("Instance");

            notifier.addEventListener("ActivationSateUpdated", new INEventListener() {
                @Override
                public void eventOccurred(Object[] args) {
                    // args[0] is a .NET enum converted to MelritiaActivationState, and args[1] is
                    // the message text.
                    MelritiaActivationState state = ((NEnum) args[0]).toJavaEnum(MelritiaActivationState.class);
                    String message = (String) args[1];
                    for (MelritiaActivationStateListener listener : activationStateListeners) {
                        listener.activationStateUpdated(state, message);
                    }
                }
            });
        }
    }

    /**
     * A null or empty name keeps the current framework. Any other value must match a constant name
     * exactly, such as "v40", or Enum.valueOf throws IllegalArgumentException.
     */
    private static MelritiaFramework convertDotNetRuntime(String framework) {
        if (framework == null || framework.isEmpty()) {
            return runtime;
        } else {
            return Enum.valueOf(MelritiaFramework.class, framework);
        }
    }

    /**
     * Same rule as convertDotNetRuntime: "STA" maps to STA, and a blank value keeps the current
     * state.
     */
    private static MelritiaApartmentState convertApartmentState(String apartmentState) {
        if (apartmentState == null || apartmentState.isEmpty()) {
            return currentApartmentState;
        } else {
            return Enum.valueOf(MelritiaApartmentState.class, apartmentState);
        }
    }

    /**
     * Enforces single activation and sets the framework before initializing so the STA check sees
     * it. It then handles the hardware key file and activates through the gateway.
     */
    private static boolean activate(String organizationName, String email, String licenceKey, String proxyHost,
                                    String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework melritiaRuntime, String activationRelay)
            throws MelritiaException {

        if (null != gm) {
            throw new MelritiaException(
                    "melriTia has already been initialized. Activate method can be called only once. If you are using melritia.xml configuration file you should not call the activate method.");
        }
        runtime = melritiaRuntime;
        Melritia.initialize();

        if (useHardwareKey) {
            try {
                // An os.arch such as amd64 contains 64 and picks the 64-bit key file. A value such
                // as x86 picks the other one.
                String osArch = System.getProperty("os.arch");

                if (osArch.contains("64")) {
                    extractFileFromJar("melritia_hk64.lic", "melritia_hk.lic");
                } else {
                    extractFileFromJar("melritia_hk86.lic", "melritia_hk.lic");
                }
            } catch (IOException e) {
                // The IOException is replaced rather than chained, so only this message reaches
                // the caller.
                throw new MelritiaException("Error occurred while trying to extract hardware key module.");
            }
        } else {
            // Without a hardware key, any existing key file of this name in the working directory
            // is removed.
            File f = new File("melritia_hk.lic");
            if (f.exists()) {
                f.delete();
            }
        }


        // Returns the gateway's result. The relay and its signature come from the static fields,
        // and the custom id comes from the configuration singleton.
        return gm.activate(organizationName, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, licDirPath, Melritia.activationRelay, activationRelaySignature, MelritiaConfiguration.getInstance().getCustomId());
    }

    /**
     * Maps each of the three framework constants to a descriptive string. The initial value would
     * be returned only for a constant without a case.
     */
    private static String getVcPlusPlusRuntime() {
        String runtimeStr = "Runtime Unknown";

        switch (runtime) {
            case v35:
                runtimeStr = "vc90 (Visual Studio 2008 C++ Runtime)";
                break;
            case v40:
                runtimeStr = "vc100 (Visual Studio 2010 C++ Runtime)";
                break;
            case v45:
                runtimeStr = "vc120_XP (Visual Studio 2013 C++ Runtime - XP Compatible)";
                break;
        }

        return runtimeStr;
    }

    /**
     * Copies a root-level classpath resource into licDirPath under the given name in 1024-byte
     * chunks until read reports end of stream, then closes both streams. An existing file is
     * overwritten.
     */
    private static void extractFileFromJar(String resourceName, String fileName) throws IOException {
        InputStream inputStream = Melritia.class.getResourceAsStream("/" + resourceName);
        String outputFileName = new File(licDirPath, fileName).getAbsolutePath().toString();
        WeakReference<File> weakReference = new WeakReference<File>(new File(outputFileName));
        File out = weakReference.get();
        weakReference = null;
        WeakReference<FileOutputStream> weakReference1 = new WeakReference<FileOutputStream>(new FileOutputStream(out));
        FileOutputStream fs = weakReference1.get();
        weakReference1 = null;
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            fs.write(buf, 0, len);
        }
        inputStream.close();
        fs.close();
    }
}
