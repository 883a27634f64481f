/*
 * Wraps an NObject in melritiaHandle; the static block runs Activation.initializeMelritia when the
 * class initializes and prints any failure.
 */
package jio.System.Runtime.Serialization;

import Common.Activation;

import com.melritia.api.NObject;

public class SerializationInfo {

	static{
		try {
			Activation.initializeMelritia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected NObject melritiaHandle;


	public SerializationInfo(NObject handle) {
		this.melritiaHandle = handle;
	}
}
