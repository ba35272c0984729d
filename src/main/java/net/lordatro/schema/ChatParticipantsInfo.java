/*
 * Request whose body is a flags word followed by optional fields, each present only when its flag
 * bit is set. writeTo first forces bits 2, 4 and 256 to match isMuted, canChangeMuted and hasGeo
 * and stores the result back in flags. The other bits gate the optional fields and must be set by
 * the caller. Message.create parses any reply.
 */
package net.lordatro.schema;

import app.wire.core.Variant;
import app.wire2.Message;
import rpc.RpcObject;
import rpc.RpcRequest;
import transport.DataStream;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatParticipantsInfo extends RpcObject implements RpcRequest<Message> {
    public int count;
    public Double latitude;
    public Double longitude;
    public boolean canChangeMuted;
    public boolean hasGeo;
    public boolean isMuted;
    public String slug;
    public String title;
    public String description;
    public long callId;
    public ArrayList<Long> ids = new ArrayList<>();
    public int flags;
    public ArrayList<Integer> codes = new ArrayList<>();
    public ArrayList<Variant> participants = new ArrayList<>();

    @Override
    public void writeTo(DataStream dataStream) {
        int i;
        dataStream.writeInt(getClassId());
        // For example, flags 8 with isMuted and hasGeo true and canChangeMuted false becomes 10,
        // then 10, then 266, so title, both coordinates and count are written.
        if (this.isMuted) {
            i = this.flags | 2;
        } else {
            i = this.flags & (-3);
        }
        this.flags = i;
        if (this.canChangeMuted) {
            i |= 4;
        } else {
            i &= -5;
        }
        this.flags = i;
        if (this.hasGeo) {
            i |= 256;
        } else {
            i &= -257;
        }
        this.flags = i;
        dataStream.writeInt(i);
        if ((this.flags & 1) != 0) {
            dataStream.writeLong(this.callId);
        }
        if ((this.flags & 8) != 0) {
            dataStream.writeString(this.title);
        }
        if ((this.flags & 16) != 0) {
            dataStream.writeString(this.slug);
            // Participants are written only when both bit 16 and bit 512 are set; with bit 512
            // alone they are skipped.
            if ((this.flags & 512) != 0) {
                dataStream.writeInt(this.participants.size());
                Iterator<Variant> it = this.participants.iterator();
                while (it.hasNext()) {
                    it.next().writeTo(dataStream);
                }
            }
        }
        if ((this.flags & 32) != 0) {
            dataStream.writeString(this.description);
        }
        if ((this.flags & 64) != 0) {
            // ids go out as longs after their count, and codes as ints after theirs.
            dataStream.writeInt(this.ids.size());
            Iterator<Long> it2 = this.ids.iterator();
            while (it2.hasNext()) {
                dataStream.writeLong(it2.next().longValue());
            }
        }
        if ((this.flags & 128) != 0) {
            dataStream.writeInt(this.codes.size());
            Iterator<Integer> it3 = this.codes.iterator();
            while (it3.hasNext()) {
                dataStream.writeInt(it3.next().intValue());
            }
        }
        // Testing hasGeo matches the bit 256 just set. Latitude and longitude must be non-null
        // here, because unboxing null throws NullPointerException.
        if (this.hasGeo) {
            dataStream.writeDouble(this.latitude.doubleValue());
            dataStream.writeDouble(this.longitude.doubleValue());
        }
        // count is written last on every call.
        dataStream.writeInt(this.count);
    }

    @Override
    public int getClassId() {
        return -1737901283;
    }

    @Override
    public Message parseResponse(DataStream dataStream, int constructor, boolean exception) {
        return Message.create(dataStream, constructor, exception);
    }
}
