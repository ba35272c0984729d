/*
 * RPC request that writes its class id, then headerPart, then bodyPart, in that order; both parts
 * must be set before writeTo because it calls them directly. Envelope.create parses the reply from
 * the same stream with the class id read for it.
 */
package net.ixvevel;

import peers.Location2;

import rpc.RpcObject;
import rpc.RpcRequest;

import transport.DataStream;

import wire2.Envelope;

public class CompoundPacket
extends RpcObject
implements RpcRequest<Envelope>{

	public static final int CLASS_ID=0xF38F3E7B;

	public Location2 headerPart;
	public Packet bodyPart;

	@Override
	public void writeTo(DataStream pack){
		pack.writeInt(CLASS_ID);
		this.headerPart.writeTo(pack);
		this.bodyPart.writeTo(pack);
	}

	@Override
	public int getClassId(){
		return CLASS_ID;
	}

	@Override
	public Envelope parseResponse(DataStream pack, int classId, boolean isThrow){
		return Envelope.create(pack,classId,isThrow);
	}

}
