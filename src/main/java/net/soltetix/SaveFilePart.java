/*
 * Upload request carrying one chunk of a file, whose reply is parsed as an Envelope. Subclasses
 * supply only the class id.
 */
package net.soltetix;

import rpc.RpcObject;
import rpc.RpcRequest;
import transport.BufferStream;
import transport.DataStream;
import wire2.Envelope;

public abstract class SaveFilePart extends RpcObject implements RpcRequest<Envelope> {

    public int currentPart;

    public int totalParts;

    public long fileId;

    public BufferStream buffer;

    @Override
    public void writeTo(DataStream s) {
        // The class id comes first, then the packed part word: currentPart 3 with totalParts 10
        // gives 0x0003000A, and values above 65535 lose their upper bits.
        s.writeInt(getClassId());
        // current part in the high 16 bits, total parts in the low 16 bits
        s.writeInt(0xffff & totalParts | (currentPart & 0xffff) << 16);
        s.writeLong(fileId);
        s.writeBuffer(buffer);
    }

    @Override
    public String toString() {
        return "SaveFilePart{" +
                "currentPart=" + currentPart +
                ", totalParts=" + totalParts +
                ", fileId=" + fileId +
                ", buffer=" + buffer +
                '}';
    }

    @Override
    public Envelope parseResponse(DataStream s, int classId, boolean unknown) {
        return Envelope.create(s, classId, unknown);
    }
}
