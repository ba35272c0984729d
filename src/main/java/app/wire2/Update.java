/*
 * Base type for the update variants in this package, plus the factory that turns a constructor id
 * into one of them. readUpdate receives an id the caller has already read from the stream and
 * picks the matching subclass. That object's readFrom then consumes the rest of its body, so the
 * stream must sit just after the id. The fields below are shared storage: each subclass writes and
 * reads only those its layout uses, and the rest keep their defaults.
 */
package app.wire2;

import java.util.ArrayList;
import peers.Location2;
import net.ixvevel.Packet;
import protocol.Message;
import rpc.RpcObject;
import transport.DataStream;

public abstract class Update extends RpcObject {
    public Packet callData;
    public long qts;
    public int date;
    public long pts;
    public long callId;
    public Message chat;
    public long maxId;
    public int userId;
    public Location2 peer;
    /**
     * Created empty with every instance. The list-reading readFrom methods append to it rather
     * than replace it.
     */
    public ArrayList<Long> idList = new ArrayList<>();

    /**
     * The exception flag is passed unchanged into readFrom, so the body is read with the same
     * strictness. For example, id 734000177 yields a PtsStateUpdate whose readFrom then reads two
     * longs and an int.
     */
    public static Update readUpdate( DataStream stream, int id, boolean exception ) {
        Update object;
        // Each case only constructs an empty instance; no bytes are consumed until after the
        // switch.
        switch ( id ) {
            case -2067367875: {
                object = new LocatedEntry();
                break;
            }
            case -485393341: {
                object = new UpdateNothing();
                break;
            }
            case -589602571: {
                object = new UpdateBlank();
                break;
            }
            case -1907293932: {
                object = new UpdateUsersIds();
                break;
            }
            case 660: {
                object = new UpdateFlag();
                break;
            }
            case 1859327349: {
                object = new UpdateCallField();
                break;
            }
            case -1659500859: {
                object = new BinaryPayload();
                break;
            }
            case -209044500: {
                object = new UpdateMarker();
                break;
            }
            case -506103896: {
                object = new UpdateDialog();
                break;
            }
            case -256396206: {
                object = new UpdateBytes();
                break;
            }
            case -1672328760: {
                object = new UpdateChatSettings();
                break;
            }
            case 459511109: {
                object = new UpdateTitle();
                break;
            }
            case -1028077199: {
                object = new PairEntry();
                break;
            }
            case 960462584: {
                object = new UpdatePayload();
                break;
            }
            case -871129100: {
                object = new UpdateTwoLongs();
                break;
            }
            case 712917303: {
                object = new UpdateNameInfo();
                break;
            }
            case 734000177: {
                object = new PtsStateUpdate();
                break;
            }
            case -1327238671: {
                object = new ResultHolder();
                break;
            }
            case -757904370: {
                object = new TextPayload();
                break;
            }
            case 1575308283: {
                object = new UpdateMedia();
                break;
            }
            case 1388322490: {
                object = new UpdateBoolFlag();
                break;
            }
            case 1763505053: {
                object = new UpdateTextInt();
                break;
            }
            case -911377478: {
                object = new UpdateTimestamp();
                break;
            }
            case 971300952: {
                object = new UpdateStringPair();
                break;
            }
            case 6175059: {
                object = new UpdateEmpty();
                break;
            }
            case 1893368657: {
                object = new DocumentEntry();
                break;
            }
            case -1794923404: {
                object = new SignedEntry();
                break;
            }
            case -672885614: {
                object = new UpdateIdList();
                break;
            }
            case 1054493232: {
                object = new UpdateStringField();
                break;
            }
            case -558901109: {
                object = new UpdateRoom();
                break;
            }
            case 1050464146: {
                object = new UpdateLongList();
                break;
            }
            case 1088312792: {
                object = new MaxIdSyncState();
                break;
            }
            case 1284330227: {
                object = new UpdateUserInfo();
                break;
            }
            case 1836107490: {
                object = new IdListEntry();
                break;
            }
            case 1259465778: {
                object = new UpdateCallList();
                break;
            }
            case -424691260: {
                object = new UpdateUserStatus();
                break;
            }
            case 360463081: {
                object = new UpdateRoomParticipants();
                break;
            }
            case 187981806: {
                object = new UpdateIdsFlag();
                break;
            }
            // An unknown id reads nothing more from stream. When exception is false it returns null, so
            // callers must handle null.
            default: {
                if ( exception ) {
                    throw new AssertionError();
                }
                return null;
            }
        }
        // Only reached when a case matched, so object is non-null and the body is read exactly
        // once per recognized id.
        object.readFrom( stream, exception );
        return object;
    }
}
