/*
 * Value-type wrapper that hands its NObject to ValueType's constructor and also keeps it in its
 * own melritiaHandle, which setMelritiaHandle replaces.
 */
package jio.System.Runtime.Serialization;

import com.melritia.api.NObject;

import jio.System.ValueType;

public class StreamingContext extends ValueType {

	protected NObject melritiaHandle;


	public StreamingContext(NObject handle) {
		super(handle);
		this.melritiaHandle = handle;
	}

	@Override
	public void setMelritiaHandle(NObject  handle) {
		this.melritiaHandle = handle;
	}
}
