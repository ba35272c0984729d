package app.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.tl.MessageMedia;
import rpc.RpcVector;
import serialization.BinaryReader;

public class GroupListFactoryTest {

    @Test
    public void replyIsAVectorOfSetsWithTheirStickers() {
        GroupData set = new GroupData();
        set.id = 3;
        set.shortName = "cats";
        set.items.add(new MessageMedia());
        BinaryReader out = new BinaryReader();
        RpcVector<GroupData> vector = new RpcVector<>();
        out.writeInt(vector.getClassId());
        out.writeInt(1);
        set.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());

        RpcVector<?> read = new GroupListFactory().parseResponse(in, in.readInt32(true), true);

        assertEquals(1, read.size());
        assertEquals("cats", ((GroupData) read.get(0)).shortName);
        assertEquals(1, ((GroupData) read.get(0)).items.size());
    }
}
