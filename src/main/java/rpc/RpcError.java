/*
 * Carries an error code and message as an RPC object, written as class id, code, then string.
 * NetworkManager builds one when a request fails or its response cannot be parsed.
 */
package rpc;

import transport.DataStream;

public class RpcError extends RpcObject {

    public int errorCode;
    public String errorMessage;

    public RpcError() {
    }

    public RpcError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void writeTo(DataStream stream) {
        stream.writeInt(getClassId());
        stream.writeInt(errorCode);
        stream.writeString(errorMessage);
    }

    @Override
    public int getClassId() {
        return 0x297213f2;
    }

    @Override
    public String toString() {
        return "RPCError{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    @Override
    public void readFrom(DataStream stream, boolean exception) {
        // Reads code then message in writeTo's order, but not the class id, which the caller must
        // already have consumed.
        errorCode = stream.readInt(exception);
        errorMessage = stream.readString(exception);
    }

}
