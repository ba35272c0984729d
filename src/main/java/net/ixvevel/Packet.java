/*
 * Base of the packet types in this package, with a shared int value field that only the
 * int-carrying subclasses write and read. readPacket takes a class id already read from the
 * stream, builds the matching subclass and lets it read the rest of its fields.
 */
package net.ixvevel;

import rpc.RpcObject;

import transport.DataStream;

abstract public class Packet extends RpcObject{

	public int value;

	public static Packet readPacket(DataStream dataStream, int classId, boolean isRequest){
		Packet packet;
		switch(classId){
			case EmptyPacketB.CLASS_ID:
				packet = new EmptyPacketB();
				break;
			case EmptyPacketC.CLASS_ID:
				packet = new EmptyPacketC();
				break;
			case EmptyPacketD.CLASS_ID:
				packet = new EmptyPacketD();
				break;
			case IntPacketE.CLASS_ID:
				packet = new IntPacketE();
				break;
			case IntPacketF.CLASS_ID:
				packet = new IntPacketF();
				break;
			case IntPacketG.CLASS_ID:
				packet = new IntPacketG();
				break;
			case IntPacketH.CLASS_ID:
				packet = new IntPacketH();
				break;
			case EmptyPacketJ.CLASS_ID:
				packet = new EmptyPacketJ();
				break;
			default:
				// An unknown id throws AssertionError when isRequest is true; otherwise the method
				// returns null and reads nothing more.
				if(isRequest){
					throw new AssertionError();
				}
				packet=null;
		}
		if(packet!=null){
			// isRequest is passed on as the checkCtor flag of readFrom.
			packet.readFrom(dataStream,isRequest);
			return packet;
		}
		return null;
	}

}
