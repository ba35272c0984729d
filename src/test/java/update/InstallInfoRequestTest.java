package update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import serialization.BinaryReader;

public class InstallInfoRequestTest {

    @Test
    public void replyIsParsedAsAnUpdate() {
        AppUpdate update = new AppUpdate();
        update.available = true;
        BinaryReader out = new BinaryReader();
        update.writeTo(out);
        BinaryReader in = new BinaryReader(out.toByteArray());

        AppUpdate read = new InstallInfoRequest().parseResponse(in, in.readInt32(true), true);

        assertTrue(read.available);
    }

    @Test
    public void storedUpdateReadsBackWithoutId() {
        AppUpdate update = new AppUpdate();
        BinaryReader out = new BinaryReader();
        update.serialize(out);
        AppUpdate read = new AppUpdate();
        read.available = true;
        read.deserialize(new BinaryReader(out.toByteArray()), true);
        assertFalse(read.available);
    }
}
