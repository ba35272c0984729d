/*
 * Packet carrying one int: writeTo writes the class id, then the inherited value, and readFrom
 * restores value from the next 32 bits of the stream.
 */
package net.ixvevel;

import transport.DataStream;

public class IntPacketF
extends Packet{

	public static final int CLASS_ID=0x27ACA861;

	@Override
	public void writeTo(DataStream pack){
		pack.writeInt(CLASS_ID);
		pack.writeInt(this.value);
	}

	@Override
	public int getClassId(){
		return CLASS_ID;
	}

	@Override
	public void readFrom(DataStream pack, boolean checkCtor){
		this.value=pack.readInt32(checkCtor);
	}

}
