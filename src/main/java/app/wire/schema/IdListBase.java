/*
 * Base for id-list messages that hold an ArrayList of Integer ids. readIdList picks the concrete
 * subtype from a class id the caller has already read. Of the five subtypes it knows, IdListNarrow
 * and IdListWide carry their ids on the wire, and the three empty ones carry nothing after their
 * class id.
 */
package app.wire.schema;

import transport.DataStream;
import java.util.ArrayList;
import rpc.RpcObject;

public abstract class IdListBase extends RpcObject {

    public ArrayList<Integer> ids = new ArrayList<>();



    public static IdListBase readIdList(DataStream stream, int classId, boolean preserve) {

        IdListBase value;

        switch (classId) {

            case -1857786324:

                value = new IdListNarrow();

                break;

            case -1485549058:

                value = new EmptyIdListC();

                break;

            case -1243671889:

                value = new EmptyIdListB();

                break;

            case 446129772:

                value = new EmptyIdListA();

                break;

            case 1787731544:

                value = new IdListWide();

                break;

            // An unknown id throws AssertionError when preserve is set and returns null otherwise.
            default:

                if (preserve) {

                    throw new AssertionError();

                } else {

                    return null;

                }

        }

        value.readFrom(stream, preserve);

        return value;

    }

}
