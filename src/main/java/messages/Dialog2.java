/*
 * Base dialog record and the factory for its three wire forms: read picks Dialog2, DialogV2 or
 * DialogV3 by constructor id and fills the object through readFrom. Each form writes its class id,
 * then the shared fields through writeBase, and the subclasses append their extra fields after
 * those. The fields id, pinned, archived and pinnedOrder are neither read nor written by any of
 * these forms.
 */
package messages;

import peers.Location2;
import transport.DataStream;
import rpc.RpcObject;

public class Dialog2 extends RpcObject {

    public long id;
    public Location2 peer;
    public long lastMessageId;
    public int unreadCount;
    public DebitTransaction notifySettings;
    public boolean pinned;
    public boolean archived;
    public int pinnedOrder;
    public int mentionUnreadCount;
    public long readInboxMaxId;
    public long readOutboxMaxId;

    public static Dialog2 read(DataStream input, int constructorId, boolean p) {

        Dialog2 response;

        switch (constructorId) {
            case -1263179795:
                response = new Dialog2();
                break;
            case 429835851:
                response = new DialogV2();
                break;
            case 1855583965:
                response = new DialogV3();
                break;
            default:
                // With p false an unknown id yields null without reading further; with p true it
                // is an AssertionError.
                if (p) {
                    throw new AssertionError();
                }
                return null;
        }

        response.readFrom(input, p);

        return response;
    }

    @Override
    public void writeTo(DataStream output) {
        output.writeInt(getClassId());
        writeBase(output);
    }

    @Override
    public int getClassId() {
        return -1263179795;
    }

    @Override
    public String toString() {
        return "Dialog{" +
                "peer=" + peer +
                ", lastMId=" + lastMessageId +
                ", unreadCount=" + unreadCount +
                ", notifySettings=" + notifySettings +
                ", id=" + id +
                "}";
    }

    @Override
    public void readFrom(DataStream input, boolean p) {
        readBase(input, p);
    }

    /**
     * Order is peer, lastMessageId, unreadCount, then notify settings, matching writeBase; each
     * nested object is read after an int that picks its type, and notifySettings.writeTo emits
     * that int as its class id.
     */
    protected void readBase(DataStream input, boolean p) {
        int chatKind = input.readInt(p);
        this.peer = Location2.read(input, chatKind, p);
        this.lastMessageId = input.readLong(p);
        this.unreadCount = input.readInt(p);
        int notifySettingsType = input.readInt(p);
        this.notifySettings = DebitTransaction.read(input, notifySettingsType, p);
    }

    protected void writeBase(DataStream output) {
        peer.writeTo(output);
        output.writeLong(lastMessageId);
        output.writeInt(unreadCount);
        notifySettings.writeTo(output);
    }
}
