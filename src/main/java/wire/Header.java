/*
 * Abstract base for the four header kinds. create maps a class id that the caller has already read
 * from the stream to a new instance of the matching subclass, then lets that instance read its own
 * body.
 */
package wire;

import rpc.RpcObject;
import transport.DataStream;

public abstract class Header extends RpcObject {
    // Instantiates the subclass registered for classId and reads its fields from the stream
    public static Header create(DataStream s, int classId, boolean useConstructor) {
        Header result;
        switch(classId) {
            case HeaderNone.CLASS_ID:
                result = new HeaderNone();
                break;
            case HeaderSealed.CLASS_ID:
                result = new HeaderSealed();
                break;
            case HeaderSigned.CLASS_ID:
                result = new HeaderSigned();
                break;
            case HeaderPlain.CLASS_ID:
                result = new HeaderPlain();
                break;
            default:
                // An unknown id is fatal when useConstructor is true. Otherwise the method returns
                // null without reading anything more from the stream.
                if (useConstructor)
                    throw new AssertionError();
                return null;
        }
        result.readFrom(s, useConstructor);
        return result;
    }
}
