/*
 * Base for the action messages that have no fields. Its static readAction maps a class id already
 * read from the stream to a new instance of the matching subtype, then lets that instance read its
 * body. Seven ids are recognized, and each of those subtypes has an empty readFrom, so no further
 * bytes are consumed.
 */
package app.wire.schema;

import transport.DataStream;
import rpc.RpcObject;

public abstract class Action extends RpcObject {

    public static Action readAction(DataStream stream, int classId, boolean preserve) {

        Action action;

        switch (classId) {

            case -830530548:

                action = new ConfirmAction();

                break;

            case -650612072:

                action = new RetryAction();

                break;

            case -100172184:

                action = new ResetAction();

                break;

            case 961552785:

                action = new CancelAction();

                break;

            case 1143983834:

                action = new SkipAction();

                break;

            case 1824842348:

                action = new DismissAction();

                break;

            case 2065120452:

                action = new CloseAction();

                break;

            // For an unrecognized id this throws AssertionError when preserve is set and returns
            // null otherwise.
            default:

                if (preserve) {

                    throw new AssertionError();

                } else {

                    return null;

                }

        }

        action.readFrom(stream, preserve);

        return action;

    }

}
