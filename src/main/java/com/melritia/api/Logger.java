/*
 * Writes Melritia debug messages to standard output and, when a file path is set, appends them to
 * that file. Every Debug overload does nothing unless debug mode is on, and plain messages are
 * prefixed with the class name given to the constructor. The output settings are static, so all
 * Logger instances share one path and one mode. setFilePath also routes the runtime-side logger to
 * the same output, but only if setDebug(true) was called first.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Internal class used for printing melritia debug information to file.
 */
class Logger implements ILogger {

    private String className;
    /**
     * Shared by all instances; null or empty means output goes to the console only.
     */
    private static String filePath;
    private static boolean debugMode = false;

    public static void setFilePath(String filePath) {
        Logger.filePath = filePath;
        try {
            // Registration happens only when debug mode is already on. Calling setFilePath before
            // setDebug(true) leaves runtime messages unrouted, even if debug mode is turned on
            // later.
            if (debugMode) {
                NType elementType = Melritia.getType("String");
                // Builds the runtime's generic single-argument Action type over String, so the
                // delegate below matches a callback that takes one string.
                NType actionType = Melritia.getType("Action`1", elementType);
                NType loggerType = Melritia.getType("SicsClrController.SupportingLibs.Logger");
                loggerType.invoke("SetLogger", new NDelegate(actionType) {
                    @Override
                    public void delegateCalled(Object[] args) {
                        log((String) args[0]);
                    }
                });
            }
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private method for printing information into file.
     *
     * @param message string for saving in file
     */
    private static void log(String message) {
        System.out.println(message);
        if (filePath != null && !filePath.isEmpty()) {
            try {
                // FileWriter opens the file in append mode and is closed after each message, so
                // earlier content is kept and each line is flushed before the method returns.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
                out.println(message);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Private method for printing exceptions information into file.
     *
     * @param ex Exception object
     */
    private static void log(Exception ex) {
        ex.printStackTrace();
        if (filePath != null && !filePath.isEmpty()) {
            try {
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
                ex.printStackTrace(out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Constructor for Melritia debug logger.
     *
     * @param clazz class for which logger will be used
     */
    public Logger(Class clazz) {
        this.className = clazz.getSimpleName();
    }

    /**
     * Static method for setting debug mode turned on or off.
     *
     * @param mode indicating if debug mode is active
     */
    public static void setDebug(boolean mode) {
        debugMode = mode;
    }

    /**
     * Method printing raw melritia debug information.
     *
     * @param debugInfo information to be printed
     */
    public void Debug(String debugInfo) {
        if (debugMode) {
            log(className + ": " + debugInfo);
        }
    }

    /**
     * Method printing information about managed exception occurrence causing process in Netcore.
     *
     * @param debugInfo information to be printed
     */
    public void Debug(String debugInfo, NException ex) {
        if (debugMode) {
            // Logs the message, the exception and one level of inner exception; deeper inner
            // exceptions are not followed.
            log(debugInfo + " Error");
            log(ex);
            if (ex.getInnerException() != null) {
                log(ex.getInnerException());
            }
        }
    }

    /**
     * Method printing information about melritia exception occurrence causing process in Netcore.
     *
     * @param debugInfo information to be printed
     */
    public void Debug(String debugInfo, MelritiaException ex) {
        if (debugMode) {
            log(debugInfo + " Error");
            log(ex);
        }
    }
}
