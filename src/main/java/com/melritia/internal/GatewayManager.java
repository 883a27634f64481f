package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The type Gateway manager.
 */
public class GatewayManager implements IGateway {

    private Map<String, Integer> _cacheIds = new HashMap<String, Integer>();
    private Map<String, Integer> _cacheIdsDoubleArrayNoArgs = new HashMap<String, Integer>();
    private IProtocol protocol;

    /**
     * Instantiates a new Gateway manager.
     *
     * @param protocol           the protocol
     */
    public GatewayManager(IProtocol protocol) {
        this.protocol = protocol;
    }

    private List<String> _delayDispose = Collections.synchronizedList(new ArrayList<String>());
    private long _lastDispose = System.currentTimeMillis();

    private boolean detectMissingFramework() {
        try {
            String windir = System.getenv("WINDIR");
            String[] dirNames = new File(windir + "\\Microsoft.Net\\Framework\\").list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return new File(dir, name).isDirectory();
                }
            });
            switch (Melritia.getFramework()) {
                case v35:
                    return !anyStartsWith(dirNames, "v3.5");
                case v40:
                    return !anyStartsWith(dirNames, "v4.0");
                case v45:
                    return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    private boolean anyStartsWith(String[] names, String prefix) {
        for (String name : names) {
            if (name.toUpperCase().startsWith(prefix.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This constructor is used to supply specified connection type for Melritia
     *
     * @param type             Connection type
     * @param connectionString connection string passed to the JNI connection
     * @throws MelritiaException the melritia exception
     */
    public GatewayManager(ConnectionType type, String connectionString) throws MelritiaException {
        if (type == ConnectionType.JNI) {
            try {
                if (detectMissingFramework()) {
                    showMissingDependenciesError(null);
                }
                this.protocol = new BinaryStreamProtocol(new JniConnection(connectionString), this);
            } catch (ExceptionInInitializerError ex) {
                if (ex.getCause() instanceof NullPointerException) {
                    showMissingDependenciesError(ex);
                }
                throw ex;
            }

        }
    }

    private void showMissingDependenciesError(Throwable cause) throws MelritiaException {
        String message = "Error occurred while trying to initialize Melritia. Please make sure if you have all dependencies installed. " +
                "To check list of mandatory prerequisites please visit http://www.vendor.example/download/.\n\n";
        String os = System.getProperty("os.arch");
        String bitnessFormatted = "x86";
        boolean x86 = true;
        if (os.contains("64")) {
            bitnessFormatted = "x64";
            x86 = false;
        }
        switch (Melritia.getFramework()) {
            case v35:
                message += "You are running Melritia in .NET 3.5 mode with JAVA (" + bitnessFormatted + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if (x86) {
                    message += "Visual C++ Runtime x86 (Visual Studio C++ 2008 SP1 MFC Redistributable x86): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=26368\n\n";
                } else {
                    message += "Visual C++ Runtime x64 (Visual Studio C++ 2008 SP1 Redistributable x64): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=2092\n";
                }
                message += ".NET Framework 3.5: \n" +
                        "\thttp://www.microsoft.com/en-us/download/details.aspx?id=22\n\n";
                break;
            case v40:
                message += "You are running Melritia in .NET 4.0 mode with JAVA (" + bitnessFormatted + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if (x86) {
                    message += "Visual C++ Runtime x86 (Visual Studio C++ 2010 SP1 MFC Redistributable x86): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=26999\n\n";
                } else {
                    message += "Visual C++ Runtime x64 (Visual Studio C++ 2010 SP1 Redistributable x64): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=13523\n";
                }
                message += ".NET Framework 4.0: \n" +
                        "\thttp://www.microsoft.com/en-us/download/details.aspx?id=17718\n\n";
                break;
            case v45:
                message += "You are running Melritia in .NET 4.5 mode with JAVA (" + bitnessFormatted + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if (x86) {
                    message += "Visual C++ Runtime x86 (Visual Studio C++ 2013 Redistributable x86): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=40784\n\n";
                } else {
                    message += "Visual C++ Runtime x64 (Visual Studio C++ 2013 Redistributable x64): \n" +
                            "\thttp://www.microsoft.com/en-us/download/details.aspx?id=40784\n";
                }
                message += ".NET Framework 4.5: \n" +
                        "\thttp://www.microsoft.com/en-us/download/details.aspx?id=30653\n\n";
                break;
        }
        throw new MelritiaException(message, cause);

    }

    /**
     * This constructor is used to supply specified connection type for Melritia.
     *
     * @param type Connection type
     * @throws MelritiaException the melritia exception
     */
    public GatewayManager(ConnectionType type) throws MelritiaException {
        this(type, null);
    }

    /**
     * Dispose void.
     */
    @Override
    public void Dispose() {
        ((BinaryStreamProtocol) protocol).Dispose();
    }

    /**
     * Sets protocol.
     *
     * @param protocol the protocol
     */
    @Override
    public void setProtocol(IProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Load assembly NAssembly.
     *
     * @param assemblyPath the assembly path
     * @return the NAssembly
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NAssembly loadAssembly(String assemblyPath) throws MelritiaException {
        IMessage command = new Message(Commands.loadLibrary.getValue(), new Object[]{assemblyPath});
        IMessage result = protocol.executeCommand(command);
        if (result.getMessageType() == Commands.libraryReference.getValue()) {
            return new NAssembly(this, (Integer) result.getParameters()[0], assemblyPath);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Load assembly NAssembly.
     *
     * @param assemblyPath  the assembly path
     * @param assemblyBytes the assembly bytes
     * @return the NAssembly
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NAssembly loadAssembly(String assemblyPath, Byte[] assemblyBytes) throws MelritiaException {
        IMessage command = new Message(Commands.loadLibrary.getValue(), new Object[]{assemblyPath, assemblyBytes});
        IMessage result = protocol.executeCommand(command);
        if (result.getMessageType() == Commands.libraryReference.getValue()) {
            return new NAssembly(this, (Integer) result.getParameters()[0], assemblyPath);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Load class NType.
     *
     * @param namespaceType the namespace type
     * @param assemblyId    the assembly id
     * @return the NType
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NType loadClass(String namespaceType, int assemblyId) throws MelritiaException {
        IMessage command = new Message(Commands.loadClass.getValue(), new Object[]{assemblyId, namespaceType});
        IMessage result = protocol.executeCommand(command);
        if (result.getMessageType() == Commands.classReference.getValue()) {
            return new NType(this, Integer.parseInt(result.getParameters()[0].toString()), namespaceType);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Load class NType.
     *
     * @param namespaceType the namespace type
     * @return the NType
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NType loadClass(String namespaceType) throws MelritiaException {
        IMessage command = new Message(Commands.loadClass.getValue(), new Object[]{"", namespaceType});
        IMessage result = protocol.executeCommand(command);
        if (result.getMessageType() == Commands.classReference.getValue()) {
            return new NType(this, Integer.parseInt(result.getParameters()[0].toString()), namespaceType);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Load class NType.
     *
     * @param namespaceType the namespace type
     * @param args          the args
     * @return the NType
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NType loadClass(String namespaceType, Object[] args) throws MelritiaException {
        IMessage command = new Message(Commands.loadClass.getValue(), new Object[]{"", namespaceType}, args);
        IMessage result = protocol.executeCommand(command);
        if (result.getMessageType() == Commands.classReference.getValue()) {
            return new NType(this, Integer.parseInt(result.getParameters()[0].toString()), namespaceType);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Create instance NObject.
     *
     * @param callerRef the caller ref
     * @return the NObject
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NObject createInstance(Integer callerRef) throws MelritiaException {
        return this.createInstance(null, callerRef);
    }

    /**
     * Activate boolean.
     *
     * @param runtime1           the runtime 1
     * @param runtime2           the runtime 2
     * @param trackingGuid       the tracking guid
     * @param publicKeyToken     the public key token
     * @param licenseKey         the license key
     * @param appUserId          the app user id
     * @param appToken           the app token
     * @param melritiaVersion     the melritia version
     * @param appName            the app name
     * @param disableAutoUpdates the disable auto updates
     * @param forceUpdate        the force update
     * @return the boolean
     * @throws MelritiaException the melritia exception
     */
    @Override
    public boolean activate(String runtime1, String runtime2, String trackingGuid, String publicKeyToken, String licenseKey, String appUserId, String appToken, String melritiaVersion, String appName, String disableAutoUpdates, String forceUpdate) throws MelritiaException {
        String runtimes = "";
        try {
            runtimes = new File(".").getCanonicalPath();
        } catch (IOException e) {
        }
        runtimes = runtimes + "|" + melritiaVersion;
        Object[] args = new Object[]{runtime1, runtime2, trackingGuid, runtimes, publicKeyToken, licenseKey, appUserId, appToken, appName, disableAutoUpdates, forceUpdate};
        IMessage result = protocol.executeCommand(new Message(Commands.activate.getValue(), args));
        if ((Boolean) result.getParameters()[0]) {
            return true;
        } else {
            throw new MelritiaException(result.getParameters()[1].toString());
        }
    }

    /**
     * Create instance NObject.
     *
     * @param args      the args
     * @param callerRef the caller ref
     * @return the NObject
     * @throws MelritiaException the melritia exception
     */
    @Override
    public NObject createInstance(Object[] args, Integer callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 1 + args.length);
            System.arraycopy(args, 0, mergedArg, 1, args.length);
        }
        IMessage result = protocol.executeCommand(new Message(Commands.createInstance.getValue(), mergedArg));
        return new NObject(this, result.getParameters()[0].toString(), result.getParameters()[1].toString());
    }

    /**
     * Create instance internal string.
     *
     * @param args      the args
     * @param callerRef the caller ref
     * @return the string
     * @throws MelritiaException the melritia exception
     */
    @Override
    public String createInstanceInternal(Object[] args, Integer callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 1 + args.length);
            System.arraycopy(args, 0, mergedArg, 1, args.length);
        }
        IMessage result = protocol.executeCommand(new Message(Commands.createInstance.getValue(), mergedArg));
        return result.getParameters()[0].toString();
    }

    /**
     * Invoke method object.
     *
     * @param methodName the method name
     * @param oid        the oid
     * @param typeName   the type name
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeMethod(String methodName, String oid, String typeName) throws MelritiaException {
        return this.invokeMethod(methodName, null, oid, typeName);
    }

    /**
     * Get static field value object.
     *
     * @param fieldName field pointer
     * @param oid       object pointer
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object getStaticFieldValue(String fieldName, int oid) throws MelritiaException {
        IMessage message = protocol.executeCommand(new Message(Commands.getStaticFieldValue.getValue(), new Object[]{oid, fieldName}));
        return convertMessageToResultObj(message);
    }

    /**
     * Get field value object.
     *
     * @param fieldName  the field name
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object getFieldValue(String fieldName, String callerRef) throws MelritiaException {
        IMessage message = protocol.executeCommand(new Message(Commands.getFieldValue.getValue(), new Object[]{callerRef, fieldName}));
        return convertMessageToResultObj(message);
    }

    /**
     * Gets field value wired call.
     *
     * @param fieldName field pointer
     * @param oid       object pointer
     * @return the field value wired call
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object getFieldValueWiredCall(String fieldName, String oid) throws MelritiaException {
        return convertMessageToResultObj(protocol.getFieldValueWired(fieldName, oid));
    }

    /**
     * Get value by index object.
     *
     * @param index      field pointer
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object getValueByIndex(Object index, String callerRef) throws MelritiaException {
        IMessage message = protocol.executeCommand(new Message(Commands.getValueByIndex.getValue(), new Object[]{callerRef, index}));
        return convertMessageToResultObj(message);
    }

    /**
     * Gets value by index wired call.
     *
     * @param index field pointer
     * @param oid       object pointer
     * @return the value by index wired call
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object getValueByIndexWiredCall(Object index, String oid) throws MelritiaException {
        return convertMessageToResultObj(protocol.getValueByIndexWired(oid, index));
    }

    /**
     * Sets value by index.
     *
     * @param index field pointer
     * @param value     value pointer
     * @param oid       object pointer
     * @return the value by index
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object setValueByIndex(Object index, Object value, String oid) throws MelritiaException {
        return protocol.executeCommand(new Message(Commands.setValueByIndex.getValue(), new Object[]{oid, index, value})).getParameters()[0].toString();
    }

    /**
     * Sets field value.
     *
     * @param fieldName  the field name
     * @param value      the value
     * @param callerRef  the caller ref
     * @return the field value
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object setFieldValue(String fieldName, Object value, String callerRef) throws MelritiaException {
        return protocol.executeCommand(new Message(Commands.setFieldValue.getValue(), new Object[]{callerRef, fieldName, value})).getParameters()[0].toString();
    }

    /**
     * Sets static field value.
     *
     * @param fieldName field pointer
     * @param value     value pointer
     * @param oid       object pointer
     * @return the static field value
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object setStaticFieldValue(String fieldName, Object value, Integer oid) throws MelritiaException {
        return protocol.executeCommand(new Message(Commands.setStaticFieldValue.getValue(), new Object[]{oid, fieldName, value})).getParameters()[0].toString();
    }

    /**
     * Invoke method object.
     *
     * @param methodName the method name
     * @param args       the args
     * @param oid        the oid
     * @param typeName   the type name
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeMethod(String methodName, Object[] args, String oid, String typeName) throws MelritiaException {
        String signature = "";
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof NNull) {
                    signature = signature + ((NNull) arg).getTypeName() + "^";
                } else {
                    signature = signature + ((arg != null) ? arg.getClass().getName() + "^" : "null^");
                }
            }
        }
        String cacheKey = typeName + methodName + signature;
        if (_cacheIdsDoubleArrayNoArgs.containsKey(cacheKey)) {
            if (args != null) {
                return protocol.executeDoubleArrayCommand(_cacheIdsDoubleArrayNoArgs.get(cacheKey), oid, args);
            } else {
                return protocol.executeDoubleArrayCommandNoArgs(_cacheIdsDoubleArrayNoArgs.get(cacheKey), oid);
            }

        } else if (_cacheIds.containsKey(cacheKey)) {

            Object[] mergedArg = new Object[]{_cacheIds.get(cacheKey), oid};
            if (args != null) {
                mergedArg = Arrays.copyOf(mergedArg, 2 + args.length);
                System.arraycopy(args, 0, mergedArg, 2, args.length);
            }
            IResultMessage result = protocol.executeCommand(new Message(Commands.cachedInvokeMethod.getValue(), mergedArg));
            Object[] byRefValues = result.getByRefValues();
            if (byRefValues != null && args != null) {
                this.substituteByRefArgumentsValues(args, byRefValues);
            }
            return convertMessageToResultObj(result);
        } else {
            Object[] mergedArg = new Object[]{oid, methodName};
            if (args != null) {
                mergedArg = Arrays.copyOf(mergedArg, 2 + args.length);
                System.arraycopy(args, 0, mergedArg, 2, args.length);
            }
            IResultMessage result = protocol.executeCommand(new Message(Commands.invokeMethod.getValue(), mergedArg));
            Object[] byRefValues = result.getByRefValues();
            if (byRefValues != null && args != null) {
                this.substituteByRefArgumentsValues(args, byRefValues);
            }
            AtomicReference<Integer> cacheId = new AtomicReference<Integer>(-1);
            Object resultObj = convertMessageToResultObj(result, cacheId);
            if (cacheId.get() != -1) {
                if (resultObj instanceof double[]) {
                    _cacheIdsDoubleArrayNoArgs.put(cacheKey, cacheId.get());
                } else {
                    _cacheIds.put(cacheKey, cacheId.get());
                }
            }
            return resultObj;
        }
    }

    /**
     * Invoke static method object.
     *
     * @param methodName the method name
     * @param args       the args
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeStaticMethod(String methodName, Object[] args, Integer callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef, methodName};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 2 + args.length);
            System.arraycopy(args, 0, mergedArg, 2, args.length);
        }
        IResultMessage result = protocol.executeCommand(new Message(Commands.invokeStaticMethod.getValue(), mergedArg));
        Object[] byRefValues = result.getByRefValues();
        if (byRefValues != null && args != null) {
            this.substituteByRefArgumentsValues(args, byRefValues);
        }
        return convertMessageToResultObj(result, new AtomicReference<Integer>(-1));
    }

    /**
     * Invoke static method object.
     *
     * @param methodName the method name
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeStaticMethod(String methodName, Integer callerRef) throws MelritiaException {
        return invokeStaticMethod(methodName, null, callerRef);
    }

    /**
     * Subscribe instance event object.
     *
     * @param eventName the event name
     * @param oid       the oid
     * @param nobject   the subscribing object
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object subscribeInstanceEvent(String eventName, String oid, NObject nobject) throws MelritiaException {
        Object[] mergedArg = new Object[]{oid, eventName};
        IMessage result = protocol.executeCommand(new Message(Commands.subscribeInstanceEvent.getValue(), mergedArg));
        return convertMessageToResultObj(result);
    }

    /**
     * Subscribe instance event with result object.
     *
     * @param eventName the event name
     * @param oid       the oid
     * @param nobject   the subscribing object
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object subscribeInstanceEventWithResult(String eventName, String oid, NObject nobject) throws MelritiaException {
        Object[] mergedArg = new Object[]{oid, eventName};
        IMessage result = protocol.executeCommand(new Message(Commands.subscribeInstanceEventWithResult.getValue(), mergedArg));
        return convertMessageToResultObj(result);
    }

    /**
     * Dispose object void.
     *
     * @param oid the oid
     * @throws MelritiaException the melritia exception
     */
    @Override
    public void disposeObject(String oid) throws MelritiaException {
        Object[] mergedArg = new Object[]{oid};
        try {
            protocol.executeCommand(new Message(Commands.disposeObject.getValue(), mergedArg));
            flushDelayedDispose();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    private void flushDelayedDispose() {
        if (System.currentTimeMillis() - _lastDispose > 30000 && _delayDispose.size() > 0) {
            Object[] toDispose;
            synchronized (_delayDispose) {
                toDispose = _delayDispose.toArray();
                _delayDispose.clear();
                this._lastDispose = System.currentTimeMillis();
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        protocol.executeCommand(new Message(Commands.disposeObject.getValue(), toDispose));
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Delay disposing of object.
     *
     * @param oid the object's id to be disposed
     * @throws MelritiaException the melritia exception
     */
    @Override
    public void delayDisposeObject(String oid) throws MelritiaException {
        if (_delayDispose.size() < 100000) {
            _delayDispose.add(oid);
            flushDelayedDispose();
        } else {
            Object[] toDispose;
            synchronized (_delayDispose) {
                toDispose = _delayDispose.toArray();
                _delayDispose.clear();
                this._lastDispose = System.currentTimeMillis();
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        protocol.executeCommand(new Message(Commands.disposeObject.getValue(), toDispose));
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                }
            };
            thread.start();
        }
    }

    private Object convertMessageToResultObj(IMessage message, AtomicReference<Integer> cacheId) throws MelritiaException {
        if (message.getMessageType() == Commands.arrayWithCacheId.getValue()) {
            cacheId.set(message.getCacheId());
            return message.getParameters()[0];
        } else if (message.getMessageType() == Commands.instanceReferenceWithCacheId.getValue()) {
            cacheId.set(message.getCacheId());
            return new NObject(this, message.getParameters()[0].toString(), message.getParameters()[1].toString());
        } else if (message.getMessageType() == Commands.instanceReferenceArrayWithCacheId.getValue()) {
            cacheId.set(message.getCacheId());
            NObject[] result = new NObject[message.getParameters().length];
            for (int i = 0; i < message.getParameters().length; i++) {
                Object currentObject = message.getParameters()[i];
                if (currentObject instanceof NObject) {
                    result[i] = (NObject) currentObject;
                } else {
                    throw new MelritiaException("Just oid returned instead of reference parameter");
                }
            }
            return result;
        } else if (message.getMessageType() == Commands.mixedArrayWithCacheId.getValue()) {
            cacheId.set(message.getCacheId());
            Object[] result = new Object[message.getParameters().length];
            for (int i = 0; i < message.getParameters().length; i++) {
                Object currentObject = message.getParameters()[i];
                if (currentObject instanceof NObject) {
                    result[i] = (NObject) currentObject;
                } else {
                    result[i] = message.getParameters()[i];
                }
            }
            return result;
        } else {
            return this.convertMessageToResultObj(message);
        }
    }

    private Object convertMessageToResultObj(IMessage message) throws MelritiaException {
        if (message.getMessageType() == Commands.instanceReference.getValue()) {
            return new NObject(this, message.getParameters()[0].toString(), message.getParameters()[1].toString());
        } else if (message.getMessageType() == Commands.instanceReferenceArray.getValue()) {
            NObject[] result = new NObject[message.getParameters().length];
            for (int i = 0; i < message.getParameters().length; i++) {
                Object currentObject = message.getParameters()[i];
                if (currentObject instanceof NObject) {
                    result[i] = (NObject) currentObject;
                } else {
                    throw new MelritiaException("Just oid returned instead of reference parameter");
                }
            }
            return result;
        } else if (message.getMessageType() == Commands.mixedArray.getValue()) {
            Object[] result = new Object[message.getParameters().length];
            for (int i = 0; i < message.getParameters().length; i++) {
                Object currentObject = message.getParameters()[i];
                if (currentObject instanceof NObject) {
                    result[i] = (NObject) currentObject;
                } else {
                    result[i] = message.getParameters()[i];
                }
            }
            return result;
        } else {
            return message.getParameters()[0];
        }
    }

    /**
     * This method is used to raise event on specified object or delegate
     *
     * @param eventName  event name
     * @param targetId   the object or delegate identifier
     * @param data       the data
     */
    @Override
    public void raiseEvent(String eventName, String targetId, Object[] data) {
        if (NObject.hasEvents(targetId)) {
            NObject.raiseEvent(targetId, eventName, data);
        } else {
            NDelegate.CallDelegate(targetId, data);
        }
    }

    /**
     * This method is used to raise event on specified object or delegate
     *
     * @param eventName  event name
     * @param targetId   the object or delegate identifier
     * @param data       the data
     * @return the callback result message
     */
    @Override
    public IMessage raiseEventWithResult(String eventName, String targetId, Object[] data) {
        if (NObject.hasEvents(targetId)) {
            Object callBackResult = NObject.raiseEventWithResult(targetId, eventName, data);
            return new Message(Commands.callBackResult.getValue(), new Object[]{callBackResult});
        } else {
            Object callBackResult = NDelegateWithResult.CallDelegate(targetId, data);
            return new Message(Commands.callBackResult.getValue(), new Object[]{callBackResult});
        }
    }

    /**
     * Invoke generic method object.
     *
     * @param methodName the method name
     * @param typesArray the types array
     * @param oid        the oid
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeGenericMethod(String methodName, NType[] typesArray, String oid) throws MelritiaException {
        return invokeGenericMethod(methodName, typesArray, null, oid);
    }

    /**
     * Invoke generic method object.
     *
     * @param methodName the method name
     * @param typesArray the types array
     * @param args       the args
     * @param oid        the oid
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeGenericMethod(String methodName, NType[] typesArray, Object[] args, String oid) throws MelritiaException {
        Object[] mergedArg = new Object[]{oid, methodName};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 2 + args.length);
            System.arraycopy(args, 0, mergedArg, 2, args.length);
        }
        IResultMessage result = protocol.executeCommand(new Message(Commands.invokeMethod.getValue(), mergedArg, typesArray));
        Object[] byRefValues = result.getByRefValues();
        if (byRefValues != null && args != null) {
            this.substituteByRefArgumentsValues(args, byRefValues);
        }
        return convertMessageToResultObj(result);
    }

    /**
     * Invoke generic static method object.
     *
     * @param typesArray the types array
     * @param methodName the method name
     * @param args       the args
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] typesArray, Object[] args, Integer callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef, methodName};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 2 + args.length);
            System.arraycopy(args, 0, mergedArg, 2, args.length);
        }
        IResultMessage result = protocol.executeCommand(new Message(Commands.invokeStaticMethod.getValue(), mergedArg, typesArray));
        Object[] byRefValues = result.getByRefValues();
        if (byRefValues != null && args != null) {
            this.substituteByRefArgumentsValues(args, byRefValues);
        }
        return convertMessageToResultObj(result);
    }

    /**
     * Invoke generic static method object.
     *
     * @param typesArray the types array
     * @param methodName the method name
     * @param callerRef     the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] typesArray, Integer callerRef) throws MelritiaException {
        return invokeGenericStaticMethod(methodName, typesArray, null, callerRef);
    }

    private void substituteByRefArgumentsValues(Object[] args, Object[] byRefValues) {
        int byRefArgIndex = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof NOut) {
                NOut byRefArg = (NOut) args[i];
                if (byRefArg.getArgument() instanceof NEnum) {
                    NEnum enumFromMemory = (NEnum) byRefArg.getArgument();
                    NEnum enumFromDerefArray = (NEnum) byRefValues[byRefArgIndex];
                    enumFromMemory.setValue(enumFromDerefArray.getValueName(), enumFromDerefArray.getValue());
                } else if (!(byRefArg.getArgument() instanceof NObject)) {
                    byRefArg.setArgument(byRefValues[byRefArgIndex]);
                }
                byRefArgIndex++;
            }
        }
    }

    /**
     * Invoke explicit interface method object.
     *
     * @param interfaceName the interface name
     * @param methodName the method name
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeExplicitInterfaceMethod(String interfaceName, String methodName, String callerRef) throws MelritiaException {
        return invokeExplicitInterfaceMethod(interfaceName, methodName, null, callerRef);
    }

    /**
     * Invoke explicit interface generic method object.
     *
     * @param typesArray the types array
     * @param interfaceName the interface name
     * @param methodName the method name
     * @param callerRef     the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeExplicitInterfaceGenericMethod(String interfaceName, String methodName, NType[] typesArray, String callerRef) throws MelritiaException {
        return invokeExplicitInterfaceGenericMethod(interfaceName, methodName, typesArray, null, callerRef);
    }

    /**
     * Invoke explicit interface method object.
     *
     * @param interfaceName the interface name
     * @param methodName the method name
     * @param args       the args
     * @param callerRef  the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeExplicitInterfaceMethod(String interfaceName, String methodName, Object[] args, String callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef, methodName, interfaceName};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 3 + args.length);
            System.arraycopy(args, 0, mergedArg, 3, args.length);
        }
        IResultMessage result = protocol.executeCommand(new Message(Commands.invokeExplicitInterfaceMethod.getValue(), mergedArg));
        Object[] byRefValues = result.getByRefValues();
        if (byRefValues != null && args != null) {
            this.substituteByRefArgumentsValues(args, byRefValues);
        }
        return convertMessageToResultObj(result, new AtomicReference<Integer>(-1));
    }

    /**
     * Invoke explicit interface generic method object.
     *
     * @param typesArray the types array
     * @param interfaceName the interface name
     * @param methodName the method name
     * @param args       the args
     * @param callerRef     the caller ref
     * @return the object
     * @throws MelritiaException the melritia exception
     */
    @Override
    public Object invokeExplicitInterfaceGenericMethod(String interfaceName, String methodName, NType[] typesArray, Object[] args, String callerRef) throws MelritiaException {
        Object[] mergedArg = new Object[]{callerRef, methodName, interfaceName};
        if (args != null) {
            mergedArg = Arrays.copyOf(mergedArg, 3 + args.length);
            System.arraycopy(args, 0, mergedArg, 3, args.length);
        }
        IResultMessage result = protocol.executeCommand(new Message(Commands.invokeExplicitInterfaceMethod.getValue(), mergedArg, typesArray));
        Object[] byRefValues = result.getByRefValues();
        if (byRefValues != null && args != null) {
            this.substituteByRefArgumentsValues(args, byRefValues);
        }
        return convertMessageToResultObj(result, new AtomicReference<Integer>(-1));
    }
}
