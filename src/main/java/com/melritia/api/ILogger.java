/*
 * Contract for debug logging, with overloads that attach a runtime or Melritia exception.
 */
package com.melritia.api;

import com.melritia.MelritiaException;

/**
 * Interface representing Melritia debug logger.
 */
public interface ILogger {

    void Debug(String message);

    void Debug(String message, NException ex);

    void Debug(String message, MelritiaException ex);
}
