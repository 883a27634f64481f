/*
 * Base for the value-type wrappers. It holds the public handle field that subclass constructors
 * set through setMelritiaHandle.
 */
package jio.System;

import Common.Activation;

import com.melritia.api.NObject;

public abstract class ValueType {

	static{
		try {
			Activation.initializeMelritia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public NObject melritiaHandle;


	public ValueType(NObject handle) {

		this.melritiaHandle = handle;
	}


	public void setMelritiaHandle(NObject  handle) {
		this.melritiaHandle = handle;
	}


}
