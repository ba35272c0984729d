/*
 * Request that writes its constructor id, callId and a list of int ids, and passes any reply to
 * Envelope.create with its constructor id and exception flag.
 */
package net.lordatro.schema;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;
import wire2.Envelope;

import java.util.ArrayList;

public class CallListUpdate extends RpcObject implements RpcRequest<Envelope> {
    public long callId;
    public ArrayList<Integer> ids = new ArrayList<>();

    @Override
    public void writeTo(DataStream dataStream) {
        dataStream.writeInt(getClassId());
        dataStream.writeLong(this.callId);
        // The list is sent as its size and then each value, so ids [3, 9] writes 2, 3, 9.
        int size = this.ids.size();
        dataStream.writeInt(size);
        for (int i = 0; i < size; i++) {
            dataStream.writeInt(this.ids.get(i).intValue());
        }
    }

    @Override
    public int getClassId() {
        return -1119260624;
    }

    @Override
    public Envelope parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Envelope.create(dataStream, constructor, exception);
    }
}
