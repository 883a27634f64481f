/*
 * Wraps a .NET System.Guid. Each constructor asks Melritia to build the value, then stores the
 * returned handle both in the field declared here and, through the base setter, in the base-class
 * field of the same name. The Melritia runtime must be initialized first, which the static block
 * does when the class loads.
 */
package jio.System;

import Common.Activation;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;

public class Guid extends ValueType implements IFormattable, IComparable, IComparableT<Guid>, IEquatable<Guid>{

	static{
		// Initialization errors are only printed, so the class still loads even when the runtime
		// is not ready.
		try {
			Activation.initializeMelritia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected NObject melritiaHandle;


	public Guid(Byte[]  bytes){
		super(null);
			try {
			// wrap the array so it reaches .NET as a single argument
			this.melritiaHandle = Melritia.New("System.Guid",new Object[]{bytes});
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				// On failure both handle fields stay null: super(null) left the base one null and
				// this one was never assigned.
				e.printStackTrace();
			}
	}

	public Guid(Long  data1,Integer  data2,Integer  data3,Byte  byte0,Byte  byte1,Byte  byte2,Byte  byte3,Byte  byte4,Byte  byte5,Byte  byte6,Byte  byte7){
		super(null);
			try {
			// Matches the next overload's call except for the boxed types of the first three
			// values.
			this.melritiaHandle = Melritia.New("System.Guid",data1,data2,data3,byte0,byte1,byte2,byte3,byte4,byte5,byte6,byte7);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				e.printStackTrace();
			}
	}

	public Guid(Integer  data1,Short  data2,Short  data3,Byte[]  bytes){
		super(null);
			try {
			this.melritiaHandle = Melritia.New("System.Guid",data1,data2,data3,bytes);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				e.printStackTrace();
			}
	}

	public Guid(Integer  data1,Short  data2,Short  data3,Byte  byte0,Byte  byte1,Byte  byte2,Byte  byte3,Byte  byte4,Byte  byte5,Byte  byte6,Byte  byte7){
		super(null);
			try {
			this.melritiaHandle = Melritia.New("System.Guid",data1,data2,data3,byte0,byte1,byte2,byte3,byte4,byte5,byte6,byte7);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				e.printStackTrace();
			}
	}

	public Guid(String  value){
		super(null);
			try {
			this.melritiaHandle = Melritia.New("System.Guid",value);
			super.setMelritiaHandle(this.melritiaHandle);
			}catch (MelritiaException e) {
				e.printStackTrace();
			}
	}

	public Guid(NObject handle) {
		super(handle);
		this.melritiaHandle = handle;
	}

	@Override
	public void setMelritiaHandle(NObject  handle) {
		this.melritiaHandle = handle;
	}

}
