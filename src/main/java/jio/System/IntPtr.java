/*
 * Wraps a .NET System.IntPtr built from a 32- or 64-bit Java value and mirrors the handle into the
 * base class. Serialization requests are passed on to the .NET object.
 */
package jio.System;

import Common.Activation;
import Common.MethodTypeAnnotation;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;

import jio.System.Runtime.Serialization.ISerializable;
import jio.System.Runtime.Serialization.SerializationInfo;
import jio.System.Runtime.Serialization.StreamingContext;

public class IntPtr extends ValueType implements ISerializable{

	static{
		try {
			Activation.initializeMelritia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected NObject melritiaHandle;


	public IntPtr(Integer  value){
		super(null);
			try {
			this.melritiaHandle = Melritia.New("System.IntPtr",value);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				// If creation fails, the handle stays null. A later GetObjectData call then throws
				// a NullPointerException, which its catch does not handle.
				e.printStackTrace();
			}
	}

	public IntPtr(Long  value){
		super(null);
			try {
			this.melritiaHandle = Melritia.New("System.IntPtr",value);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				e.printStackTrace();
			}
	}

	public IntPtr(NObject handle) {
		super(handle);
		this.melritiaHandle = handle;
	}

	@Override
	public void setMelritiaHandle(NObject  handle) {
		this.melritiaHandle = handle;
	}


	@MethodTypeAnnotation(type="Method")
	public void GetObjectData(SerializationInfo  info,StreamingContext  context) {
		try {
			// The call goes through the interface name because System.IntPtr implements
			// GetObjectData explicitly.
			this.melritiaHandle.explicitInterface("System.Runtime.Serialization.ISerializable").invoke("GetObjectData",info,context);
		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}
}
