/*
 * Carries an exception raised in the .NET runtime into Java. It holds the message, source,
 * HRESULT, help link, type name and stack trace text as the runtime reported them. The constructor
 * parses the managed stack trace text and places those frames in front of the Java trace, so
 * printStackTrace shows both. The runtime object stays reachable through its oid and the gateway,
 * which getRef and getInnerException use to read further properties.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing CLR based exceptions from Netcore runtime obtained using Melritia Api.
 */
public class NException extends MelritiaException {

    private static final long serialVersionUID = 316370451023445794L;
    private String oid;
    private IGateway gatewayManager;

    private int hresult;
    private String helpLink;
    /**
     * Returned by getMessage instead of the string passed to the superclass constructor.
     */
    private String message;
    private String source;
    private String stackTrace;
    private String exceptionTypeName;
    private String exInString;

    /**
     * Constructor for NException.
     *
     * @param gatewayManager    initiated Gateway for connection management
     * @param exInString        string representation of managed exception
     * @param oid               oid of identified exception object by runtime
     * @param helpLink          exception help link used for navigation to documentation
     * @param message           string message from exception
     * @param source            string indicating source of the exception
     * @param stackTrace        string with stack trace of the exception
     * @param hresult           exception as hresult number
     * @param exceptionTypeName name of exception type for mapping.
     */
    public NException(IGateway gatewayManager, String exInString, String oid, String helpLink, String message, String source, String stackTrace, int hresult, String exceptionTypeName) {
        // All fields are assigned before the merge below, because getManagedStackTrace parses the
        // stackTrace field.
        super(exInString);
        this.hresult = hresult;
        this.helpLink = helpLink;
        this.exInString = exInString;
        this.message = message;
        this.source = source;
        this.stackTrace = stackTrace;
        this.exceptionTypeName = exceptionTypeName;
        this.oid = oid;
        this.gatewayManager = gatewayManager;

        // Managed stack trace entries go first, followed by the Java stack trace
        StackTraceElement[] javaStackTrace = this.getStackTrace();
        StackTraceElement[] managedStackTrace = this.getManagedStackTrace();
        StackTraceElement[] mergedStackTraces = new StackTraceElement[javaStackTrace.length + managedStackTrace.length];
        for (int i = 0; i < managedStackTrace.length; i++) {
            mergedStackTraces[i] = managedStackTrace[i];
        }
        for (int i = 0; i < javaStackTrace.length; i++) {
            mergedStackTraces[i + managedStackTrace.length] = javaStackTrace[i];
        }
        this.setStackTrace(mergedStackTraces);
    }

    public String getExceptionString() {
        return this.exInString;
    }

    public int getHResult() {
        return this.hresult;
    }

    public String getHelpLink() {
        return this.helpLink;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public String getSource() {
        return this.source;
    }

    /**
     * Returns multi-line string containing stacktrace from the Netcore runtime.
     */
    public String getStackTraceAsString() {
        return this.stackTrace;
    }

    public String getExceptionTypeName() {
        return this.exceptionTypeName;
    }

    public NType getExceptionType() {
        try {
            // Resolves the type by the stored full type name; on failure the error is printed and
            // null is returned.
            return Melritia.getType(this.exceptionTypeName);
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NException getInnerException() {
        try {
            // Reads the runtime object's InnerException field; a null value there means there is
            // no inner exception, and null is returned.
            NObject inner = this.getRef("InnerException");
            if (inner == null) {
                return null;
            }
            // Each property is read with a separate call to the runtime; any MelritiaException is
            // printed and null is returned.
            return new NException(this.gatewayManager,
                    (String) inner.invoke("ToString"), inner.getOid(),
                    (String) inner.get("HelpLink"),
                    (String) inner.get("Message"),
                    (String) inner.get("Source"),
                    (String) inner.get("StackTrace"),
                    (Integer) inner.get("HResult"),
                    (String) ((NObject) inner.invoke("GetType")).get("FullName"));
        } catch (MelritiaException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Obtain reference to field in class.
     *
     * @param fieldName name of field for which reference is retrieved
     * @return reference to field
     * @throws MelritiaException
     */
    public NObject getRef(String fieldName) throws MelritiaException {
        // Uses this exception's oid, so the field is read from the runtime-side exception object;
        // the value is cast to NObject.
        return (NObject) gatewayManager.getFieldValueWiredCall(fieldName, oid);
    }


    private StackTraceElement[] getManagedStackTrace() {
        // CRLF is listed first so a Windows line ending counts as one break, instead of leaving an
        // empty line between its two characters. An exception that was never thrown has no trace.
        String[] lines = this.stackTrace == null ? new String[0] : this.stackTrace.split("\\r\\n|\\n|\\r");
        List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
        for (int k = 0; k < lines.length; k++) {
            String s = lines[k];
            // For example, '   at Ns.Cls.Run(System.String s) in C:\Cls.cs:line 4' gives class
            // 'Ns.Cls' and method 'Run': the names end at the last dot before the parameter list.
            // The file name stays null and the line number 0, because the text is not parsed for
            // them. Lines that name no method, such as separators, are left out.
            int start = s.indexOf("at ") + 3;
            int open = s.indexOf("(");
            int dot = open < 0 ? -1 : s.lastIndexOf(".", open);
            if (dot < start) {
                continue;
            }
            String className = s.substring(start, dot);
            String methodName = s.substring(dot + 1, open);
            frames.add(new StackTraceElement(className, methodName, null, 0));
        }
        return frames.toArray(new StackTraceElement[0]);
    }
}
