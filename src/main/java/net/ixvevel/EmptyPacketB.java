/*
 * Packet with no payload: it writes only its class id, and readFrom reads nothing because
 * Packet.readPacket already consumed the id.
 */
package net.ixvevel;

import transport.DataStream;

public class EmptyPacketB
extends Packet{

	public static final int CLASS_ID=0xFB68AB0F;

	@Override
	public void writeTo(DataStream pack){
		pack.writeInt(CLASS_ID);
	}

	@Override
	public int getClassId(){
		return CLASS_ID;
	}

	@Override
	public void readFrom(DataStream pack, boolean checkCtor){
	}

}
