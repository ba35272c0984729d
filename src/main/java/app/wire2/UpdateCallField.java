package app.wire2;

import net.tl.WebPage;

/**
 * Update variant declaring a call field but overriding only getClassId; reading and writing are
 * inherited.
 */
public class UpdateCallField extends Update {
    public WebPage call;

    @Override
    public int getClassId() {
        return 1859327349;
    }
}
