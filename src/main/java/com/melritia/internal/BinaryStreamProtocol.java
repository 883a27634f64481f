/*
 * Translates between message objects and a big-endian byte layout exchanged with a native
 * connection, in both directions. Outgoing calls go through composeMessage, which writes a type
 * byte, a parameter count and one getParam encoding per argument. Incoming bytes are rebuilt by
 * parseByteStreamToResultMessage or parseByteStreamToMessage, which read each typed entry through
 * the three convertCSharpType overloads. executeCommand and the two wired getters send requests
 * and turn error replies into thrown exceptions, while processCommand and processCommandWithResult
 * handle bytes pushed from the other side as callbacks or engine commands. The constructor used
 * decides whether connection and gatewayManager or engine are set, so each path needs its matching
 * constructor.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NException;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.types.NSByte;
import com.melritia.api.types.NUInt;
import com.melritia.api.types.NUShort;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
BINARY STREAM PROTOCOL
*/

class BinaryStreamProtocol implements IProtocol {

    /**
     * Native transport, set by the first constructor or by setConnection; every outgoing call and
     * both wired getters read it.
     */
    private IConnection connection;
    /**
     * Used to build NObject and NException values and to raise callback events; it stays null when
     * the engine constructor is used.
     */
    private IGateway gatewayManager;
    /**
     * Set only by the engine constructor; the non-callback branch of processCommand and the
     * instanceReference decoding read it.
     */
    private IEngine engine;
    static Map<String, Byte> _resultMessageTypes = new HashMap<>();
    static Map<String, Byte> _types;

    static {
        _resultMessageTypes.put("libraryReference", (byte) 1);
        _resultMessageTypes.put("classReference", (byte) 2);
        _resultMessageTypes.put("instanceReference", (byte) 3);
        _resultMessageTypes.put("instanceReferenceArray", (byte) 4);
    }

    /**
     * Registers this protocol on the connection before storing the gateway, so the connection can
     * pass incoming bytes back to processCommand; engine stays null with this constructor.
     */
    public BinaryStreamProtocol(IConnection connection, IGateway gatewayManager) {
        this.connection = connection;
        this.connection.setProtocol(this);
        this.gatewayManager = gatewayManager;
    }

    /**
     * connection and gatewayManager stay null here until setConnection is called, so paths that
     * read gatewayManager get null with an instance built this way.
     */
    public BinaryStreamProtocol(IEngine engine) {
        this.engine = engine;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    //Runs the garbage collector and deletes the connection file
    public void Dispose() {
        // The path is read from a static field of JniConnection; File.delete reports failure only
        // through its return value, which is ignored, so a missing file passes silently.
        String connPath = JniConnection._connPath;
        System.gc();
        new File(connPath).delete();
    }

    /**
     * Composes the request including generic parameters, sends it and parses the reply. Two reply
     * types become exceptions: exception always becomes a MelritiaException with the first
     * parameter's text, and exceptionReference becomes an NException carrying eight fields unless
     * legacy mode is on or only one parameter came back. Any other reply is returned to the caller
     * unchanged.
     */
    public IResultMessage executeCommand(IMessage message) throws MelritiaException {
        byte[] requestBytes = composeMessage(message.getMessageType(), message.getParameters(), message.getGenericParameters());
        IResultMessage response = parseByteStreamToResultMessage((byte[]) connection.ExecuteCommandBinary(requestBytes));
        if (response.getMessageType() == Commands.exception.getValue()) {
            throw new MelritiaException(response.getParameters()[0].toString());
        }
        if (response.getMessageType() == Commands.exceptionReference.getValue()) {
            // Legacy mode or a single parameter falls back to the plain message text. Otherwise
            // parameters 0 to 7 are cast to String except index 6, which must be an Integer; a
            // reply with another shape throws ClassCastException or ArrayIndexOutOfBoundsException
            // instead.
            if (Melritia.getUseLegacyExceptions() || response.getParameters().length == 1 ) {
                throw new MelritiaException(response.getParameters()[0].toString());
            } else {
                throw new NException(
                        gatewayManager,
                        (String) response.getParameters()[0],
                        (String) response.getParameters()[1],
                        (String) response.getParameters()[2],
                        (String) response.getParameters()[3],
                        (String) response.getParameters()[4],
                        (String) response.getParameters()[5],
                        (Integer) response.getParameters()[6],
                        (String) response.getParameters()[7]
                );
            }
        }
        return response;
    }

    @Override
    public IResultMessage getValueByIndexWired(String oid, Object param) throws MelritiaException {
        try {
            // The oid travels as UTF-8 bytes and the index as one typed entry from getParam, so an
            // index of 3 goes as a known-type Integer entry. Only the exception reply type is
            // turned into a throw here; exceptionReference replies are returned as they are.
            IResultMessage message = parseByteStreamToResultMessage((byte[]) connection.GetValueByIndexWired(oid.getBytes("UTF-8"), getParam(param)));
            if (message.getMessageType() == Commands.exception.getValue()) {
                throw new MelritiaException(message.getParameters()[0].toString());
            }
            return message;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not reached in
            // practice; it still prints the trace and rethrows as MelritiaException.
            e.printStackTrace();
            throw new MelritiaException("Cannot Encode destobject oid");
        }
    }

    @Override
    public IResultMessage getFieldValueWired(String fieldName, String oid) throws MelritiaException {
        try {
            // Both the field name and the oid go as plain UTF-8 bytes, not as typed entries,
            // unlike the index in getValueByIndexWired.
            IResultMessage message = parseByteStreamToResultMessage((byte[]) connection.GetFieldValueWired(fieldName.getBytes("UTF-8"), oid.getBytes("UTF-8")));
            if (message.getMessageType() == Commands.exception.getValue()) {
                throw new MelritiaException(message.getParameters()[0].toString());
            }
            return message;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new MelritiaException("Cannot Encode destobject oid or fieldname");
        }
    }


    /**
     * Callback messages carry two identifiers followed by the event arguments; for parameters [a,
     * b, x, y] the gateway gets raiseEvent(b, a, [x, y]) and null is returned, so no reply bytes
     * are produced. Any other message type is handed to the engine and its answer is composed
     * without generic parameters.
     */
    public Object processCommand(Object data) {
        IResultMessage message = parseByteStreamToResultMessage((byte[]) data);
        if (message.getMessageType() == Commands.callBack.getValue() || message.getMessageType() == Commands.callBackWithResult.getValue()) {
            Object[] parameters = message.getParameters();
            // Sized as parameters.length - 2, so a message with fewer than two parameters throws
            // NegativeArraySizeException.
            Object[] args = new Object[parameters.length - 2];
            int argCount = 0;
            for (int index = 2; index < parameters.length; index++) {
                args[argCount] = parameters[index];
                argCount++;
            }
            // Index 1 is passed first and index 0 second; swapping them would route the event to
            // the wrong target.
            gatewayManager.raiseEvent(parameters[1].toString(), parameters[0].toString(), args);
            return null;
        } else {
            // Needs the engine constructor; with the gateway constructor engine is null here.
            IMessage reply = engine.processCommand(message);
            return composeMessage(reply.getMessageType(), reply.getParameters(), null);
        }
    }

    /**
     * Unlike processCommand, the message type is not checked: every message is treated as a
     * callback with the same two-identifier layout. The gateway's answer is composed including its
     * generic parameters and returned as reply bytes.
     */
    public Object processCommandWithResult(Object data) {
        IResultMessage message = parseByteStreamToResultMessage((byte[]) data);
        Object[] parameters = message.getParameters();
        Object[] args = new Object[parameters.length - 2];
        int argCount = 0;
        for (int index = 2; index < parameters.length; index++) {
            args[argCount] = parameters[index];
            argCount++;
        }
        IMessage reply = gatewayManager.raiseEventWithResult(parameters[1].toString(), parameters[0].toString(), args);
        return composeMessage(reply.getMessageType(), reply.getParameters(), reply.getGenericParameters());
    }

    /**
     * Allocates an empty array whose component type is chosen from the type-name prefix; callers
     * fill the elements. When Melritia.getUsePrimitiveArrays is on, the Array:: names map to
     * primitive arrays, otherwise to boxed ones, so "Array::Int32[]" with length 3 yields int[3]
     * or Integer[3]. Decimal maps to BigDecimal[] and the unsigned names to the wider types their
     * elements decode to (UInt32 to long, UInt64 to BigInteger, UInt16 to int), and unknown names
     * fall back to Object[].
     */
    private Object convertCSharpValueTypeArray(String typeName, int length) {
        if (Melritia.getUsePrimitiveArrays()){
            if (typeName.startsWith("Array::Int32[]")) {
                return new int[length];
            } else if (typeName.startsWith("Array::Boolean[]")) {
                return new boolean[length];
            } else if (typeName.startsWith("Array::Byte[]")) {
                return new byte[length];
            } else if (typeName.startsWith("Array::Char[]")) {
                return new char[length];
            } else if (typeName.startsWith("Array::Double[]")) {
                return new double[length];
            } else if (typeName.startsWith("Array::Single[]")) {
                return new float[length];
            } else if (typeName.startsWith("Array::Int64[]")) {
                return new long[length];
            } else if (typeName.startsWith("Array::SByte[]")) {
                return new byte[length];
            } else if (typeName.startsWith("Array::Decimal[]")) {
                return new BigDecimal[length];
            } else if (typeName.startsWith("Array::Int16[]")) {
                return new short[length];
            } else if (typeName.startsWith("Array::UInt32[]")) {
                return new long[length];
            } else if (typeName.startsWith("Array::UInt64[]")) {
                return new BigInteger[length];
            } else if (typeName.startsWith("Array::UInt16[]")) {
                return new int[length];
            }
        }
        // String and ReferenceParameter arrays are never primitive, and the
        // JPrimitiveArray::Int32[] name always yields int[] whatever the setting.
        if (typeName.startsWith("Array::String[]")) {
            return new String[length];
        } else if (typeName.startsWith("Array::Int32[]")) {
            return new Integer[length];
        } else if (typeName.startsWith("JPrimitiveArray::Int32[]")) {
            return new int[length];
        } else if (typeName.startsWith("Array::Boolean[]")) {
            return new Boolean[length];
        } else if (typeName.startsWith("Array::Byte[]")) {
            return new Byte[length];
        } else if (typeName.startsWith("Array::Char[]")) {
            return new Character[length];
        } else if (typeName.startsWith("Array::Double[]")) {
            return new Double[length];
        } else if (typeName.startsWith("Array::Single[]")) {
            return new Float[length];
        } else if (typeName.startsWith("Array::Int64[]")) {
            return new Long[length];
        } else if (typeName.startsWith("Array::SByte[]")) {
            return new Byte[length];
        } else if (typeName.startsWith("Array::Decimal[]")) {
            return new BigDecimal[length];
        } else if (typeName.startsWith("Array::Int16[]")) {
            return new Short[length];
        } else if (typeName.startsWith("Array::UInt32[]")) {
            return new Long[length];
        } else if (typeName.startsWith("Array::UInt64[]")) {
            return new BigInteger[length];
        } else if (typeName.startsWith("Array::UInt16[]")) {
            return new Integer[length];
        } else if (typeName.startsWith("Array::ReferenceParameter[]")) {
            return new NObject[length];
        } else {
            return new Object[length];
        }
    }

    /**
     * Decodes a known-type entry chosen by the code byte. Int32, Int64, Int16, Double and Boolean
     * are read as fixed-width binary and ignore length; the others read length bytes of UTF-8 text
     * and parse it, so the text "12.5" for Decimal gives BigDecimal 12.5. Unsigned types are
     * widened: UInt32 to Long, UInt64 to BigInteger, UInt16 to Integer. Codes without a case reach
     * the throw.
     */
    private Object convertCSharpType(ByteBuffer buffer, int length, byte knownTypeCode) throws Exception {
        switch (KnownTypes.fromInt(knownTypeCode)) {
            case nullReference:
                return null;
            case referenceParameter: {
                // The text holds two fields split on the caret; the first and second go to NObject
                // with the flag true, and text without a caret throws
                // ArrayIndexOutOfBoundsException.
                String[] extraParams = decodeStringSection(buffer, length).split("\\^");
                return new NObject(gatewayManager, extraParams[0], true, extraParams[1]);
            }
            case systemInt32:
                return buffer.getInt();
            case systemBoolean:
                // Any byte other than 1 reads as false.
                byte b = buffer.get();
                if (b == 1) {
                    return true;
                } else {
                    return false;
                }
            case systemByte:
                // Parsed as an int and then narrowed, so text above 127 wraps, e.g. "200" becomes
                // -56; the SByte case uses Byte.parseByte and throws NumberFormatException outside
                // -128 to 127.
                return (byte) Integer.valueOf(decodeStringSection(buffer, length)).intValue();
            case systemChar:
                return decodeStringSection(buffer, length).charAt(0);
            case systemDouble:
                return buffer.getDouble();
            case systemSingle:
                return Float.parseFloat(decodeStringSection(buffer, length));
            case systemInt64:
                return buffer.getLong();
            case systemSbyte:
                return Byte.parseByte(decodeStringSection(buffer, length));
            case systemDecimal:
                return new BigDecimal(decodeStringSection(buffer, length));
            case systemInt16:
                return buffer.getShort();
            case systemUInt32:
                return Long.parseLong(decodeStringSection(buffer, length));
            case systemUInt64:
                return new BigInteger(decodeStringSection(buffer, length));
            case systemUint16:
                return Integer.parseInt(decodeStringSection(buffer, length));
            case systemString:
                return decodeStringSection(buffer, length);
        }
        throw new Exception("Provided known data type is not implemented: " + knownTypeCode);
    }

    /**
     * Decodes an entry whose type is given by name; for array names length is the element count,
     * not a byte count. Byte and SByte arrays read one raw byte per element into Byte[], while
     * other arrays decode each element as a full typed entry. J-prefixed names must match exactly
     * and read fixed-width values wrapped in JPrimitive. Names with no branch reach the throw.
     */
    private Object convertCSharpType(ByteBuffer buffer, int length, String typeName) throws Exception {
        if (typeName.startsWith("Array::Byte[]")) {
            Byte b[] = new Byte[length];
            for (int i = 0; i < length; i++) {
                b[i] = buffer.get();
            }
            return b;
        } else if (typeName.startsWith("Array::SByte[]")) {
            Byte b[] = new Byte[length];
            for (int i = 0; i < length; i++) {
                b[i] = buffer.get();
            }
            return b;
        } else if (typeName.startsWith("Array::")) {
            Object arr = convertCSharpValueTypeArray(typeName, length);
            // Reference arrays are filled directly; primitive arrays go through Array.set, which
            // unboxes and throws IllegalArgumentException when the decoded value can't widen to
            // the component type, e.g. a Long into int[].
            if(arr instanceof Object[]){
                Object[] out = (Object[])arr;
                for (int i = 0; i < length; i++) {
                    out[i] = convertCSharpType(buffer);
                }
            }else{
                for (int i = 0; i < length; i++) {
                    Array.set(arr, i, convertCSharpType(buffer));
                }
            }
            return arr;
        } else if (typeName.startsWith("Enum::")) {
            // The regex escapes the colon, so this splits on "::"; text "Red::2" with type
            // "Enum::Color" gives an NEnum for Color, value name Red and value 2.
            String[] extraParams = decodeStringSection(buffer, length).split("\\::");
            return new NEnum(typeName.replace("Enum::", ""), extraParams[0], Integer.parseInt(extraParams[1]));
        } else if (typeName.equals("JInt::")) {
            return new JPrimitive(buffer.getInt());
        } else if (typeName.equals("JLong::")) {
            return new JPrimitive(buffer.getLong());
        } else if (typeName.equals("JShort::")) {
            return new JPrimitive(buffer.getShort());
        } else if (typeName.equals("JBoolean::")) {
            byte b = buffer.get();
            if (b == 1) {
                return new JPrimitive(true);
            } else {
                return new JPrimitive(false);
            }
        } else if (typeName.equals("instanceReference")) {
            String oid = decodeStringSection(buffer, length);
            // Looks the live object up by oid in the engine's context, so this branch needs the
            // engine constructor.
            return engine.getContext().GetObject(oid);
        }else if (typeName.startsWith("JPrimitiveArray::")) {
            // Unlike the Array:: branch, this always fills through Array.set, because these names
            // always produce primitive arrays.
            Object arr = convertCSharpValueTypeArray(typeName, length);
            for (int i = 0; i < length; i++) {
                Array.set(arr, i, convertCSharpType(buffer));
            }
            return arr;
        }
        throw new Exception("Provided data type is not implemented: " + typeName);
    }

    /**
     * Reads one complete typed entry. The first 4-byte int of -8 marks the known-type form: one
     * code byte, then a 4-byte content length. Any other value is the byte length of a UTF-8 type
     * name; for "Enum::Color" that is 00 00 00 0B, the 11 name bytes, then the content length.
     */
    private Object convertCSharpType(ByteBuffer buffer) throws Exception {
        int lengthTypeName = buffer.getInt();
        if (lengthTypeName == -8) {
            byte b = buffer.get();
            int lenContent = buffer.getInt();
            return convertCSharpType(buffer, lenContent, b);
        }
        String typeName = readStr(buffer, lengthTypeName);
        int lenContent = buffer.getInt();
        return convertCSharpType(buffer, lenContent, typeName);
    }

    /**
     * Decodes straight from the backing array at the current position, so the buffer must be
     * array-backed with no array offset, as ByteBuffer.wrap gives. The finally step moves the
     * position by len bytes, not characters, so a string with multi-byte characters still leaves
     * the buffer at the next entry.
     */
    private String readStr(ByteBuffer bb, int len) throws UnsupportedEncodingException {
        try {
            return new String(bb.array(), bb.position(), len, "UTF-8");
        } finally {
            bb.position(bb.position() + len);
        }
    }

    /**
     * Reads the same header as the result parser but ignores any trailing bytes, and prints and
     * returns null on any failure. For cachedInvokeMethod the first parameter is a bare 4-byte int
     * rather than a typed entry, yet it counts toward paramCount, which is why the typed loop
     * starts at 1.
     */
    private IMessage parseByteStreamToMessage(byte[] byteStream) {
        try {
            IMessage message = new Message();
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            buffer.order(ByteOrder.BIG_ENDIAN);
            byte messageTypeNumber = buffer.get();
            message.setMessageType(messageTypeNumber);
            int paramCount = buffer.getInt();
            ArrayList parsedParameters = new ArrayList();
            if (messageTypeNumber == Commands.cachedInvokeMethod.getValue()) {
                parsedParameters.add(buffer.getInt());
                for (int i = 1; i < paramCount; i++) {
                    parsedParameters.add(convertCSharpType(buffer));
                }
            } else if (paramCount > 0) {
                for (int i = 0; i < paramCount; i++) {
                    parsedParameters.add(convertCSharpType(buffer));
                }
            }
            message.setParameters(parsedParameters.toArray());
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Layout is a type byte, a 4-byte parameter count, the parameters, then an optional trailer
     * that runs to the end of the buffer. In the trailer, an entry starting with -9 is followed by
     * a 4-byte cache id, so FF FF FF F7 00 00 00 05 sets cache id 5; every other trailer entry is
     * a by-ref value kept in order. Any exception is printed and null is returned, so callers get
     * null rather than a message.
     */
    private IResultMessage parseByteStreamToResultMessage(byte[] byteStream) {
        try {
            IResultMessage message = new Message();
            ByteBuffer buffer = ByteBuffer.wrap(byteStream);
            buffer.order(ByteOrder.BIG_ENDIAN);
            byte messageTypeNumber = buffer.get();
            message.setMessageType(messageTypeNumber);
            int paramCount = buffer.getInt();
            ArrayList parsedParameters = new ArrayList();
            ArrayList byRefValues = new ArrayList();
            if (messageTypeNumber == Commands.cachedInvokeMethod.getValue()) {
                parsedParameters.add(buffer.getInt());
                for (int i = 1; i < paramCount; i++) {
                    parsedParameters.add(convertCSharpType(buffer));
                }
            } else if (paramCount > 0) {
                for (int i = 0; i < paramCount; i++) {
                    parsedParameters.add(convertCSharpType(buffer));
                }
            }
            if (buffer.hasRemaining()) {
                // Trailer entries repeat until no bytes remain; a truncated entry throws
                // BufferUnderflowException, which the catch below turns into a null result.
                while (buffer.hasRemaining()) {
                    int lengthTypeName = buffer.getInt();
                    if (lengthTypeName == -9) {
                        message.setCacheId(buffer.getInt());
                    } else if (lengthTypeName == -8) {
                        byte b = buffer.get();
                        int lenContent = buffer.getInt();
                        byRefValues.add(convertCSharpType(buffer, lenContent, b));
                    } else {
                        String typeName = readStr(buffer, lengthTypeName);
                        int lenContent = buffer.getInt();
                        byRefValues.add(convertCSharpType(buffer, lenContent, typeName));
                    }

                }
            }
            // With no trailer both arrays are still set, the by-ref values as an empty array.
            message.setByRefValues(byRefValues.toArray());
            message.setParameters(parsedParameters.toArray());
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decodeStringSection(ByteBuffer buffer, int len) throws UnsupportedEncodingException {
        return readStr(buffer, len);
    }

    /**
     * Writes the message type byte, a 4-byte count of the arguments only, one entry per argument,
     * then one entry per generic argument; the generic entries follow past the counted ones. Parts
     * are gathered first, summed, and copied once into an exact-size buffer. A message with one
     * Integer argument takes 1 + 4 + 13 = 18 bytes.
     */
    private byte[] composeMessage(byte messageType, Object[] arguments, Object[] genArgs) {
        ArrayList totalArrayList = new ArrayList();
        byte[] messageTypeByte = new byte[1];
        messageTypeByte[0] = messageType;
        byte[] paramCount = writeInt(arguments.length);
        totalArrayList.add(messageTypeByte);
        totalArrayList.add(paramCount);
        for (int i = 0; i < arguments.length; i++) {
            totalArrayList.add(getParam(arguments[i]));
        }
        if (genArgs != null) {
            for (int i = 0; i < genArgs.length; i++) {
                totalArrayList.add(getParam(genArgs[i]));
            }
        }
        int sumBytes = 0;
        for (Object array : totalArrayList) {
            byte[] byteTab = (byte[]) array;
            sumBytes = sumBytes + byteTab.length;
        }

        ByteBuffer b = ByteBuffer.allocate(sumBytes);
        for (Object el : totalArrayList) {
            byte[] byteTab = (byte[]) el;
            b.put(byteTab);
        }
        return b.array();
    }

    /**
     * Chooses an encoding by runtime type; the checks run top-down and the first match wins. null
     * goes as type "0" with empty data, Integer, Short, Long and Timestamp use fixed-width binary,
     * and other values fall back to a registered handle or to class name plus toString text, so
     * Double 2.5 goes as "java.lang.Double" with "2.5".
     */
    private byte[] getParam(Object param) {
        if (param == null) {
            return getParamCore("0", (String) null);
        } else if (param instanceof NNull) {
            NNull typedNull = (NNull) param;
            if (typedNull.getType() != null){
                // A typed null carrying a type object sends that type's oid; otherwise only its
                // type name is sent.
                return getParamCore("typeSpecificRefNull", typedNull.getType().getOid().toString());
            }

            return getParamCore("typeSpecificNull", typedNull.getTypeName());
        } else if (param instanceof NSByte) {
            return getParamCore("sbyte", ((NSByte) param).getByteValue().toString());
        } else if (param instanceof NUInt) {
            return getParamCore("uint", ((NUInt) param).getLongValue().toString());
        } else if (param instanceof NUShort) {
            return getParamCore("ushort", ((NUShort) param).getIntegerValue().toString());
        } else if (param instanceof NEnum) {
            NEnum nEnum = (NEnum) param;
            // Data is "ValueName::value", the same form the Enum:: branch of convertCSharpType
            // splits on "::".
            return getParamCore("Enum::" + nEnum.getEnumName(),
                    nEnum.getValueName() + "::" + nEnum.getValue().toString());
        } else if (param instanceof NObject) {
            return getParamCore("instanceReference", ((NObject) param).getOid());
        } else if (param instanceof NDelegate) {
            NDelegate delegate = (NDelegate) param;
            if (delegate.getDelegateTypeObj() != null){
                // When a delegate type object is set its oid is embedded in the type name after
                // "delegateRef::"; otherwise the type name string follows "delegate::". The data
                // is the delegate's own oid in both cases.
                return getParamCore("delegateRef::" + delegate.getDelegateTypeObj().getOid().toString(), delegate.getOid());
            }
            return getParamCore("delegate::" + delegate.getDelegateType(), delegate.getOid());
        } else if (param instanceof NDelegateWithResult) {
            NDelegateWithResult delegate = (NDelegateWithResult) param;
            if (delegate.getDelegateTypeObj() != null){
                return getParamCore("delegateWithResultRef::" + delegate.getDelegateTypeObj().getOid().toString(), delegate.getOid());
            }
            return getParamCore("delegateWithResult::" + delegate.getDelegateType(), delegate.getOid());
        } else if (param instanceof NOut) {
            NOut outParam = (NOut) param;
            if (outParam.getArgument() == null) {
                // An out parameter wraps a complete encoded entry as the data of another entry; a
                // null argument is sent as a typed null of getDotNetType, so the receiver still
                // sees the declared type.
                return getParamCore("instanceReferenceByRef", getParam(new NNull(outParam.getDotNetType())));
            } else {
                return getParamCore("instanceReferenceByRef", getParam(outParam.getArgument()));
            }
        } else if (param instanceof NType) {
            return getParamCore("typeReference", ((NType) param).getOid().toString());
        } else if (param instanceof int[]) { //inline int array
            int[] arr = (int[]) param;
            // int[] goes through its own overload because a primitive int[] can't be cast to
            // Object[] like the arrays below.
            return getParamCore(param.getClass().getName(), arr);
        } else if (param.getClass().isArray()) { //inline all other arrays
            // Other arrays must be reference arrays; a primitive array such as double[] throws
            // ClassCastException here.
            Object[] arr = (Object[]) param;
            return getParamCore(param.getClass().getName(), arr);
        } else if (param.getClass() == Integer.class) {
            byte[] val = writeInt((Integer) param);
            return getParamCore(KnownTypes.javalangInteger.getValue(), val);
        } else if (param.getClass() == Short.class) {
            byte[] val = writeShort((Short) param);
            return getParamCore(KnownTypes.javalangShort.getValue(), val);
        } else if (param.getClass() == Long.class) {
            byte[] val = writeLong((Long) param);
            return getParamCore(KnownTypes.javalangLong.getValue(), val);
        }else if (param.getClass() == BigDecimal.class) {
            return getParamCore(param.getClass().getName(), ((BigDecimal) param).toPlainString());
        }else if (param.getClass() == EnumValueInstance.class) {
            EnumValueInstance enumValueInstance = (EnumValueInstance)param;
            Enum javaEnum  = enumValueInstance.getEnumValue();
            return getParamCore("JEnum::"+javaEnum.getClass().getName(), javaEnum.name() + "::" + enumValueInstance.getOid());
        }else if (param.getClass() == Timestamp.class) {
            Timestamp tstamp = (Timestamp) param;
            // Converts to the ticks the receiver reads: millis * 10000 gives 100-nanosecond units,
            // the epoch constant is added, the nanos below a millisecond / 100 add the rest, and the timezone
            // offset in minutes times 600000000, the ticks in one minute, is subtracted. With
            // millis 0, nanos 0 and an offset of -60, the result is epoch + 36,000,000,000.
            long epoch = 621355968000000000L;
            long millis = tstamp.getTime();
            int ns = tstamp.getNanos();
            long netTicks = millis * 10000+epoch;
            long ticksWithNanos = netTicks + (ns % 1000000) / 100;
            long timeZoneSpecificTicks = ticksWithNanos - (tstamp.getTimezoneOffset() * 600000000L);
            byte[] val = writeLong(timeZoneSpecificTicks);
            return getParamCore(KnownTypes.javasqlTimestamp.getValue(),val);
        }
        // Reached only after every specific type fails; objects with a registered handle travel as
        // references instead of as text.
        NObject foundHandle = HandleAccessor.GetHandle(param);
        if (foundHandle != null) {
            return getParamCore("instanceReference", foundHandle.getOid());
        }
        return getParamCore(param.getClass().getName(), param.toString());
    }

    /**
     * Layout is a 4-byte type-name length, the UTF-8 type name, a 4-byte data length and the UTF-8
     * data; null data writes length 0. For type "0" with null data the entry is 00 00 00 01, the
     * byte for '0', then 00 00 00 00, nine bytes in all.
     */
    private byte[] getParamCore(String objectType, String objectData) {
        try {
            byte[] objectTypeBytes = objectType.getBytes("UTF-8");
            byte[] objectDataBytes = objectData == null ? new byte[0] : objectData.getBytes("UTF-8");
            byte[] objectTypeBytesLen = writeInt(objectTypeBytes.length);
            byte[] objectDataBytesLen = writeInt(objectDataBytes.length);
            ByteBuffer buffer = ByteBuffer.allocate(4 + objectTypeBytes.length + 4 + objectDataBytes.length);
            buffer.put(objectTypeBytesLen);
            buffer.put(objectTypeBytes);
            buffer.put(objectDataBytesLen);
            buffer.put(objectDataBytes);
            return buffer.array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * FF FF FF F8, written first in every known-type entry; convertCSharpType and the result
     * trailer treat this length value as the known-type marker. As a field initializer it runs
     * before either constructor body.
     */
    byte[] minusEight = writeInt(-8);

    /**
     * Same layout as the String overload, but the data bytes are written as given instead of UTF-8
     * text.
     */
    private byte[] getParamCore(String objectType, byte[] objectData) {
        try {
            byte[] objectTypeBytes = objectType.getBytes("UTF-8");
            byte[] objectTypeBytesLen = writeInt(objectTypeBytes.length);
            byte[] objectDataBytesLen = writeInt(objectData.length);
            ByteBuffer buffer = ByteBuffer.allocate(4 + objectTypeBytes.length + 4 + objectData.length);
            buffer.put(objectTypeBytesLen);
            buffer.put(objectTypeBytes);
            buffer.put(objectDataBytesLen);
            buffer.put(objectData);
            return buffer.array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Known-type entry: the marker, one type byte, a 4-byte data length and the data, so a 4-byte
     * int takes 4 + 1 + 4 + 4 = 13 bytes; the -8 branch of the decoders reads exactly this shape.
     */
    private byte[] getParamCore(byte knownType, byte[] objectData) {
        byte[] objectDataBytesLen = writeInt(objectData.length);
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 1+objectData.length);
        buffer.put(minusEight); //prefix to support known types
        buffer.put(knownType);
        buffer.put(objectDataBytesLen);
        buffer.put(objectData);
        return buffer.array();
    }

    /**
     * Writes the type-name header and then the element count, not a byte length. A Byte[] is
     * written as one raw byte per element, matching how the Array::Byte[] decoder reads it, so
     * Byte[]{1, 2} gives count 2 followed by 01 02. A null Byte element throws
     * NullPointerException when unboxed.
     */
    private byte[] getParamCore(String objectType, Object[] objectData) {
        try {

            byte[] objectTypeBytes = objectType.getBytes("UTF-8");
            byte[] objectTypeBytesLen = writeInt(objectTypeBytes.length);
            byte[] objectSizeLen = writeInt(objectData.length);
            ArrayList totalArrayList = new ArrayList();
            totalArrayList.add(objectTypeBytesLen);
            totalArrayList.add(objectTypeBytes);
            totalArrayList.add(objectSizeLen);
            if(objectData.getClass() == Byte[].class){
                Byte[] byteArr = (Byte[])objectData;
                int sumBytes = 0;
                for (Object array : totalArrayList) {
                    byte[] byteTab = (byte[]) array;
                    sumBytes = sumBytes + byteTab.length;
                }
                ByteBuffer b = ByteBuffer.allocate(sumBytes + objectData.length);
                for (Object el : totalArrayList) {
                    byte[] byteTab = (byte[]) el;
                    b.put(byteTab);
                }
                byte[] out = new byte[objectData.length];
                for (int i = 0; i < objectData.length; i++) {
                    out[i] = byteArr[i];
                }
                b.put(out);
                return  b.array();
            }else{
                // Other arrays encode each element with getParam, so null elements and nested
                // arrays are accepted.
                for (Object obj : objectData) {
                    totalArrayList.add(getParam(obj));
                }
                int sumBytes = 0;
                for (Object array : totalArrayList) {
                    byte[] byteTab = (byte[]) array;
                    sumBytes = sumBytes + byteTab.length;
                }

                ByteBuffer b = ByteBuffer.allocate(sumBytes);
                for (Object el : totalArrayList) {
                    byte[] byteTab = (byte[]) el;
                    b.put(byteTab);
                }
                return b.array();
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Same header as the Object[] overload with type name "[I"; each element is boxed and encoded
     * as a 13-byte known-type Integer entry, so int[]{7, 8} adds 26 bytes after the count.
     */
    private byte[] getParamCore(String objectType, int[] objectData) {
        try {
            byte[] objectTypeBytes = objectType.getBytes("UTF-8");
            byte[] objectTypeBytesLen = writeInt(objectTypeBytes.length);
            byte[] objectSizeLen = writeInt(objectData.length);
            ArrayList totalArrayList = new ArrayList();
            totalArrayList.add(objectTypeBytesLen);
            totalArrayList.add(objectTypeBytes);
            totalArrayList.add(objectSizeLen);
            for (int obj : objectData) {
                totalArrayList.add(getParam(obj));
            }
            int sumBytes = 0;
            for (Object array : totalArrayList) {
                byte[] byteTab = (byte[]) array;
                sumBytes = sumBytes + byteTab.length;
            }

            ByteBuffer b = ByteBuffer.allocate(sumBytes);
            for (Object el : totalArrayList) {
                byte[] byteTab = (byte[]) el;
                b.put(byteTab);
            }
            return b.array();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Most significant byte first, matching the BIG_ENDIAN order the parsers set; 258 becomes 00
     * 00 01 02 and -8 becomes FF FF FF F8.
     */
    private byte[] writeInt(final int value) {
        byte[] result = new byte[4];

        result[0] = (byte) (value >> 24);
        result[1] = (byte) (value >> 16);
        result[2] = (byte) (value >> 8);
        result[3] = (byte) value;

        return result;
    }

    /**
     * The argument is unboxed by putLong, so a null Long throws NullPointerException; writeShort
     * behaves the same way.
     */
    private byte[] writeLong(Long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array();
    }

    private byte[] writeShort(Short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(value).array();
    }

    @Override
    public double[] executeDoubleArrayCommandNoArgs(int cacheId, String oid) throws MelritiaException {
        return connection.ExecuteDoubleArrayCommandNoArgs(cacheId, oid);
    }

    @Override
    public double[] executeDoubleArrayCommand(int cacheId, String oid, Object[] arguments) throws MelritiaException {
        ArrayList totalArrayList = new ArrayList();
        byte[] paramCount = writeInt(arguments.length);
        totalArrayList.add(paramCount);
        for (int i = 0; i < arguments.length; i++) {
            totalArrayList.add(getParam(arguments[i]));
        }
        int sumBytes = 0;
        for (Object array : totalArrayList) {
            byte[] byteTab = (byte[]) array;
            sumBytes = sumBytes + byteTab.length;
        }

        ByteBuffer b = ByteBuffer.allocate(sumBytes);
        for (Object el : totalArrayList) {
            byte[] byteTab = (byte[]) el;
            b.put(byteTab);
        }
        return connection.ExecuteDoubleArrayCommand(cacheId, oid, b.array());
    }
}
