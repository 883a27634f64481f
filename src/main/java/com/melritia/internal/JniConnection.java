/*
 * Bridges Java to a native library over JNI. Native libraries are extracted from the jar into
 * temporary files, and the engine is started lazily on the first outgoing call before requests are
 * forwarded as strings, bytes or doubles. The apartmentState constructor loads the bridge library
 * and registers a shutdown hook. The protocol constructor instead wires the connection and
 * protocol to each other, and setProtocol does the same for an existing connection. Calls coming
 * back from native code are handed to that protocol. The static path fields are shared by every
 * instance in the JVM.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class JniConnection implements IConnection {

    /**
     * Per instance; set only after extraction, native init and temp-file cleanup all complete, so
     * a failure leaves it false and the next call retries the whole sequence.
     */
    private boolean _initialized = false;
    public static String _clrEngine;
    public static String _connPath;
    public static String _threadsManPath;
    /**
     * Default apartment state, replaced only by a non-null, non-empty constructor argument.
     */
    private String _apartmentState = "MTA";
    /**
     * Suffix of every resource name built by this class, for example "sjc.melritia." plus this
     * value.
     */
    private static String _dotNetRuntime;
    public IProtocol _protocol;

    /**
     * Implemented by the library loaded in the constructor; the Execute methods call them only
     * after init has run.
     */
    public native String sendCommand(String arg);
    public native byte[] sendCommandBinary(byte[]arg);
    public native double[] sendDoubleArrayCommandNoArgs(int cacheId, String oid);
    public native double[] sendDoubleArrayCommand(int cacheId, String oid, byte[]arg);
    public native byte[] getValueByIndexWiredNative(byte[] oid, byte[] index);
    public native byte[] getFieldValueWiredNative(byte[] fieldName, byte[] oid);
    public native String init(String dllPath, String apartmentState, String threadsManDllPath);
    public native void unload();

    /**
     * Loads no native code; registering itself with the protocol lets the protocol send requests
     * back through this connection.
     */
    public JniConnection(IProtocol protocol) {
        _protocol = protocol;
        _protocol.setConnection(this);
    }

    public JniConnection(String apartmentState) {
        // Must be assigned first, because loadThreadsManFromJar and getTargetPlatformJni build
        // their resource names from it.
        _dotNetRuntime = Melritia.getFramework().toString();
        loadThreadsManFromJar();
        String targetPlatformJni = getTargetPlatformJni();
        File jni = new File(targetPlatformJni);
        // A file with the bridge's resource name in the working directory is loaded directly,
        // instead of extracting the one packed in the jar.
        if (jni.exists()) {
            System.load(jni.getAbsolutePath());
            _connPath =  jni.getAbsolutePath();
        } else {
            if (!loadLibraryFromJar()) {
                System.load(targetPlatformJni);
                _clrEngine = targetPlatformJni;
            }
        }
        if (apartmentState != null && !apartmentState.isEmpty())
            _apartmentState = apartmentState;
        // unload runs on the native side when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                unload();
            }
        });
    }

    @Override
    public Object ExecuteCommand(Object arg) throws MelritiaException {
        String result;
        try {
            // Lazy start shared by all Execute methods: extract the engine if no path is known,
            // pass its path, apartment state and threads-manager path to native init, then delete
            // leftover temp files.
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            result = sendCommand((String)arg);
        } catch (Exception e) {
            // Any exception, whether from start-up or from sendCommand itself, becomes this same
            // message, and the original is not attached.
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public Object ExecuteCommandBinary(Object arg) throws MelritiaException {
        byte[] result;
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            // Same lazy start as ExecuteCommand; the byte array goes to the native side unchanged.
            result = sendCommandBinary((byte[])arg);
        } catch (Exception e) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public double[] ExecuteDoubleArrayCommandNoArgs(int cacheId, String oid) throws MelritiaException {
        double[] result;
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            // The native call returns the doubles directly, addressed by cache id and oid, with no
            // message decoding in Java.
            result = sendDoubleArrayCommandNoArgs(cacheId, oid);
        } catch (Exception e) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public double[] ExecuteDoubleArrayCommand(int cacheId, String oid, byte[] payload) throws MelritiaException {
        double[] result;
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            result = sendDoubleArrayCommand(cacheId, oid, payload);
        } catch (Exception e) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public Object GetValueByIndexWired(byte[] oidPayload, byte[] indexPayload) throws MelritiaException {
        byte[] result;
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            // Both payloads are passed as raw bytes; the reply is returned as the native byte
            // array.
            result = getValueByIndexWiredNative(oidPayload, indexPayload);
        } catch (Exception e) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public Object GetFieldValueWired(byte[] fieldNamePayload, byte[] oidPayload) throws MelritiaException {
        byte[] result;
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") ExtractClrEngine();
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            result = getFieldValueWiredNative(fieldNamePayload, oidPayload);
        } catch (Exception e) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
        return result;
    }

    @Override
    public Object ProcessCommand(Object arg) {
        // Entry for calls arriving from native code; _protocol is null until set by the protocol
        // constructor or setProtocol.
        return _protocol.processCommand(arg);
    }

    @Override
    public void ExecuteCallBack(Object arg) {
        // Same handling as ProcessCommand, but the protocol's result is discarded.
        _protocol.processCommand(arg);
    }

    private void ClearOldTempFiles() {
        try {
            // Folder of the extracted engine, for example "/tmp/TMP-x.melritia.tmp" gives "/tmp".
            String tempDir = _clrEngine.substring(0, _clrEngine.lastIndexOf(File.separator));
            File folder = new File(tempDir);
            // The match ignores case, so ".melritia.tmp" and ".MELRITIA.TMP" both qualify.
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toUpperCase().endsWith(".MELRITIA.TMP");
                }
            });
            // A missing folder yields a null listing, and the resulting exception is swallowed by
            // the outer catch, like every other failure here.
            for (File file : listOfFiles){
                try {
                    file.delete();
                } catch (Exception e){}
            }
        } catch (Exception e) {
        }
    }

    private void ExtractClrEngine() throws IOException {
        // Resource name is "scc.melritia." plus the runtime; the extracted copy ends in
        // ".melritia.tmp" so later cleanup finds it.
        _clrEngine = extractFileFromJar("scc.melritia." + _dotNetRuntime, ".melritia.tmp");
    }

    static boolean loadThreadsManFromJar(){
        try {
            // Any architecture string containing "64", such as "amd64" or "aarch64", picks the
            // sjtm64 resource; "x86" picks sjtm.
            if (System.getProperty("os.arch").contains("64")) {
                _threadsManPath = extractFileFromJar("sjtm64.melritia." + _dotNetRuntime, ".melritia.tmp");
            } else {
                _threadsManPath = extractFileFromJar("sjtm.melritia." + _dotNetRuntime, ".melritia.tmp");
            }
            return true;
        } catch (Exception e){
            System.out.println("Loading Threads Manager Failed");
            // On failure _threadsManPath keeps its earlier value, null if never set, and that is
            // what native init later receives.
            return false;
        }
    }

    static String extractFileFromJar(String dotnetRuntimeTarget, String suffix) throws IOException {
        // A file with the exact resource name in the working directory wins and is used in place
        // without copying.
        File deploy = new File(dotnetRuntimeTarget);
        if (deploy.exists()) {
            return deploy.getAbsolutePath();
        }
        // Yields null when no such resource exists, and the copy then fails with an exception
        // after the target file has been created.
        InputStream dllStream = JniConnection.class.getResourceAsStream("/" + dotnetRuntimeTarget);
        File tmpFile;
        if (MelritiaConfiguration.getInstance().getTemporaryPath() != null) {
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            // With a configured directory the name is "TMP-" plus a random UUID plus the suffix,
            // so repeated extractions never collide.
            String tmpFilePath = "TMP-" + randomUUIDString + suffix;
            tmpFile = new File(MelritiaConfiguration.getInstance().getTemporaryPath(), tmpFilePath);
            writeStreamToFile(dllStream, tmpFile);
        } else {
            // Without a configured directory, the system temp directory is used and the JDK adds a
            // unique part between "TMP-" and the suffix.
            tmpFile = File.createTempFile("TMP-", suffix);
            writeStreamToFile(dllStream, tmpFile);
        }
        return tmpFile.getAbsolutePath();
    }

    private static void writeStreamToFile(InputStream dllStream, File tmpFile) throws IOException {
        // both streams are closed even when reading or writing fails
        try (InputStream in = dllStream; FileOutputStream tmpFileStream = new FileOutputStream(tmpFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((read = in.read(buffer)) > 0) {
                tmpFileStream.write(buffer, 0, read);
            }
        }
    }

    static boolean loadLibraryFromJar() {
        try {
            // Returns false on any failure so the constructor can fall back to its own load.
            String path = extractFileFromJar(getTargetPlatformJni(), ".melritia.tmp");
            System.load(path);
            _connPath = path;
            return true;
        } catch (Exception e) {
            return false;
        }
        finally {
            // Runs on success and failure alike, deleting whatever file _connPath names at that
            // point, including a path set earlier.
            if (_connPath != null) {
                new File(_connPath).delete();
            }
        }
    }


    private static String getTargetPlatformJni() {
        // "amd64" gives "sjc64.melritia." plus the runtime, while "x86" gives "sjc.melritia." plus
        // the runtime.
        if (System.getProperty("os.arch").contains("64")) {
            return "sjc64.melritia." + _dotNetRuntime;
        } else {
            return "sjc.melritia." + _dotNetRuntime;
        }
    }

    @Override
    public void setProtocol(IProtocol protocol) {
        // Needed after the apartmentState constructor, which leaves _protocol unset, before any
        // callback arrives.
        this._protocol = protocol;
    }

    @Override
    public Object ExecuteCallBackWithResult(Object arg) {
        // Unlike ExecuteCallBack, the protocol's reply is returned to the native caller.
        return _protocol.processCommandWithResult(arg);
    }


}
