package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import app.protocol.AltResultFactory;
import app.protocol.GroupData;
import app.protocol.GroupListFactory;
import app.protocol.ListData;
import app.protocol.ListDataFactory;
import app.protocol.NestedDataFactory;
import app.protocol.ResultFactory;
import app.serial.ComplexPayload;
import app.serialization.DateObject;
import app.serialization.SerializedObject;
import app.serialization.TextObject;
import net.tl.MessageMedia;
import rpc.RpcObject;
import rpc.RpcVector;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import wire2.EmptyMessageA;

/**
 * Sticker sets of the stand-in server: a few sets in memory (each sticker carries the attribute
 * naming its set, which marks it as a sticker), found by id or by short name (the
 * link path), listed page by page, and each user's installed list (newest first). The installed
 * list answers with the ids, each set's version and its place, and an etag that changes with
 * every install or removal. Each sticker's picture (and the set's cover, named by its title) is on the media host
 * under /media/<set id>/<name>: a plain placeholder, one solid circle, its colour telling the stickers apart.
 */
public final class StickerShelf {

    private final StandInServer server;
    final Map<Long, GroupData> sets = new LinkedHashMap<>();
    private final Map<Integer, List<Long>> installed = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> revisions = new ConcurrentHashMap<>();

    StickerShelf(StandInServer server) {
        this.server = server;
        add(9001, "cats", "Cats", 4);
        add(9002, "dogs", "Dogs", 3);
        add(9003, "faces", "Faces", 5);
    }

    private void add(long id, String key, String name, int count) {
        GroupData set = new GroupData();
        set.id = id;
        set.accessHash = id * 31;
        set.shortName = key;
        set.path = key;
        set.host = name;
        set.title = key + ".png";
        set.height = (int) id;
        set.version = 1;
        for (int i = 0; i < count; i++) {
            MessageMedia sticker = new MessageMedia();
            sticker.id = id * 100 + i;
            // The program names a media's local file after its id, read from ttl.
            sticker.ttl = (int) sticker.id;
            sticker.size = 1024;
            sticker.title = name + " " + (i + 1);
            sticker.fileName = key + "_" + i + ".png";
            sticker.mimeType = "image/png";
            ComplexPayload attribute = new ComplexPayload();
            attribute.text = "";
            attribute.nested = new DateObject();
            attribute.nested.date = id;
            sticker.attachments.add(attribute);
            set.items.add(sticker);
        }
        set.stickerCount = count;
        sets.put(id, set);
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(GroupListFactory.CLASS_ID, this::page);
        handlers.put(NestedDataFactory.CLASS_ID, this::find);
        handlers.put(ListDataFactory.CLASS_ID, this::installedList);
        handlers.put(ResultFactory.CLASS_ID, this::install);
        handlers.put(AltResultFactory.CLASS_ID, this::uninstall);
    }

    /** The ids of the sets the user has installed, newest first. */
    public synchronized List<Long> installed(int userId) {
        return new ArrayList<>(installed.getOrDefault(userId, new ArrayList<>()));
    }

    /** GroupListFactory: limit, offset; the sets of that page. */
    private synchronized RpcObject page(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        int limit = in.readInt(true);
        int offset = in.readInt(true);
        List<GroupData> all = new ArrayList<>(sets.values());
        List<GroupData> page = all.subList(Math.min(Math.max(offset, 0), all.size()), Math.min(Math.max(offset, 0) + Math.max(limit, 0), all.size()));
        return new StandInServer.Raw(new RpcVector<GroupData>().getClassId(), out -> {
            out.writeInt(page.size());
            for (GroupData set : page) {
                linked(set).writeTo(out);
            }
        });
    }

    /** NestedDataFactory: a DateObject (set id) or a TextObject (short name from a link). */
    private synchronized RpcObject find(Client c, BufferStream in) throws Failure {
        server.requireUser(c);
        return linked(lookup(in));
    }

    /** The set, its stickers' urls on the media host's address (the program's base_url, set once the server runs). */
    private GroupData linked(GroupData set) {
        for (MessageMedia sticker : set.items) {
            sticker.url = server.media.url(set.id) + "/" + sticker.fileName;
        }
        return set;
    }

    /** The picture of a set's sticker or cover by its name, else null. */
    byte[] image(long setId, String name) {
        GroupData set = sets.get(setId);
        long which = set != null && name.equals(set.title) ? set.id : 0;
        for (MessageMedia sticker : set == null ? List.<MessageMedia>of() : set.items) {
            which = name.equals(sticker.fileName) ? sticker.id : which;
        }
        if (which == 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((float) (which * 0.618034 % 1), 0.7f, 0.9f));
        g.fillOval(8, 8, 112, 112);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private GroupData lookup(BufferStream in) throws Failure {
        SerializedObject which = SerializedObject.read(in, in.readInt(true), true);
        if (which instanceof DateObject) {
            GroupData set = sets.get(which.date);
            if (set != null) {
                return set;
            }
        } else if (which instanceof TextObject && which.text != null) {
            for (GroupData set : sets.values()) {
                if (which.text.equalsIgnoreCase(set.shortName) || which.text.equalsIgnoreCase(set.path)) {
                    return set;
                }
            }
        }
        throw new Failure(400, "STICKERSET_INVALID");
    }

    /** ListDataFactory: etag; always the whole list, labelled with the list's current etag. */
    private synchronized RpcObject installedList(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        in.readString(true);
        ListData list = new ListData();
        list.etag = "v" + revisions.getOrDefault(me, 0);
        List<Long> ids = installed.getOrDefault(me, new ArrayList<>());
        for (int i = 0; i < ids.size(); i++) {
            list.ids.add(ids.get(i));
            list.versions.add(sets.get(ids.get(i)).version);
            list.weights.add(i);
        }
        return list;
    }

    /** ResultFactory: the set goes (back) to the top of the user's installed list. */
    private synchronized RpcObject install(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        GroupData set = lookup(in);
        List<Long> ids = installed.computeIfAbsent(me, k -> new ArrayList<>());
        ids.remove(set.id);
        ids.add(0, set.id);
        revisions.merge(me, 1, Integer::sum);
        server.log("stickers " + set.shortName + " installed by " + me);
        return new EmptyMessageA();
    }

    /** AltResultFactory: the set leaves the user's installed list. */
    private synchronized RpcObject uninstall(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        GroupData set = lookup(in);
        List<Long> ids = installed.computeIfAbsent(me, k -> new ArrayList<>());
        if (ids.remove(set.id)) {
            revisions.merge(me, 1, Integer::sum);
            server.log("stickers " + set.shortName + " removed by " + me);
        }
        return new EmptyMessageA();
    }
}
