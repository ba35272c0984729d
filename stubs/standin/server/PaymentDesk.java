package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import actions.ContentInfo;
import app.chat.message.User;
import app.rpc.ChatInfo;
import app.rpc.ConditionalPayload;
import app.rpc.ContactInfo;
import app.rpc.CounterValue;
import app.rpc.EmptyValue;
import app.rpc.FileEntry;
import app.rpc.FileValue;
import app.rpc.GetTransactionRequest;
import app.rpc.HashValue;
import app.rpc.ItemBundle;
import app.rpc.LimitedValue;
import app.rpc.LongListValue;
import app.rpc.PersonInfo;
import app.rpc.PriceList;
import app.rpc.PriceValue;
import app.rpc.QueryValue;
import app.rpc.RangeValue;
import app.rpc.Section;
import app.rpc.SectionList;
import app.rpc.TextValue;
import app.rpc.TimestampValue;
import app.rpc.Transaction;
import app.rpc.UserAccountCheckResult;
import app.rpc.UserCheckRequest;
import app.wire2.Message;
import app.wire2.TextPayload;
import app.wire2.UpdateEnvelope;
import peers.Location2;
import rpc.RpcObject;
import standin.server.StandInServer.Client;
import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Handler;
import transport.BufferStream;
import wire2.EmptyMessageB;

/**
 * Mobile-money payments of the stand-in server, in memory: the operators, each user's payment
 * methods, and transfers. A transfer starts PENDING; nothing is paid until completeTransfer
 * settles it (SUCCESS or FAILED), which is pushed to both sides as a TextPayload (pts = the
 * transfer id, title = the status). A paid transfer to a user can be withdrawn (WITHDRAWN).
 * No real money service is called.
 */
final class PaymentDesk {

    /** An operator as the app lists it: code, shown name, its merchant id, amount range, fee in %. */
    static final class Operator {
        final String code;
        final String name;
        final String merchantId;
        final int min;
        final int max;
        final double feePercent;

        Operator(String code, String name, String merchantId, int min, int max, double feePercent) {
            this.code = code;
            this.name = name;
            this.merchantId = merchantId;
            this.min = min;
            this.max = max;
            this.feePercent = feePercent;
        }

        int fee(long amount) {
            return (int) Math.ceil(amount * feePercent / 100);
        }
    }

    /** A user's payment method: an account number at an operator. pageIndex bit 2: receives money. */
    static final class Method {
        int id;
        int owner;
        String operator;
        String phone;
        String label;
        int flags;
        int created;
    }

    static final class Transfer {
        long id;
        int from;
        int toUser;
        String toPhone;
        String toName;
        String operator;
        long amount;
        String note;
        /** The paying account's number, where the debit request goes. */
        String payer;
        long randomId;
        /** Sent from the chat with toUser: settled, it leaves a line there. */
        boolean fromChat;
        volatile String status = "PENDING";
        int date;
        int settled;
    }

    static final List<Operator> OPERATORS = List.of(
            new Operator("MTN_MOMO", "MTN Mobile Money", "mtn-momo", 100, 500000, 1.0),
            new Operator("ORANGE_MONEY", "Orange Money", "orange-money", 100, 500000, 1.5));

    /** A Cameroonian mobile number, with or without its country code. */
    static final String NUMBER_PATTERN = "(\\+?237)?6\\d{8}";

    private final StandInServer server;
    private final Map<Integer, Method> methods = new ConcurrentHashMap<>();
    private final Map<Long, Transfer> transfers = new ConcurrentHashMap<>();
    private final List<Long> order = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextMethodId = new AtomicInteger(1);
    private final AtomicLong nextTransferId = new AtomicLong(1);

    PaymentDesk(StandInServer server) {
        this.server = server;
    }

    void register(Map<Integer, Handler> handlers) {
        handlers.put(new TextValue().getClassId(), this::operators);
        handlers.put(new UserCheckRequest().getClassId(), this::checkAccount);
        handlers.put(new ChatInfo().getClassId(), this::fees);
        handlers.put(new LimitedValue().getClassId(), this::paymentMethods);
        handlers.put(new ContactInfo().getClassId(), this::addMethod);
        handlers.put(new ConditionalPayload().getClassId(), this::editMethod);
        handlers.put(new CounterValue().getClassId(), this::removeMethod);
        handlers.put(new QueryValue().getClassId(), this::payToPhone);
        handlers.put(new FileValue().getClassId(), this::payToUser);
        handlers.put(new TimestampValue().getClassId(), this::transferStatus);
        handlers.put(new EmptyValue().getClassId(), this::receivedPayments);
        handlers.put(new HashValue().getClassId(), this::history);
        handlers.put(new LongListValue().getClassId(), this::withdrawalFees);
        handlers.put(new RangeValue().getClassId(), this::withdraw);
        handlers.put(GetTransactionRequest.CLASS_ID, this::transaction);
    }

    String status(long id) {
        Transfer t = transfers.get(id);
        return t == null ? null : t.status;
    }

    void complete(long id, boolean paid) {
        Transfer t = transfers.get(id);
        if (t == null || !"PENDING".equals(t.status)) {
            throw new IllegalStateException("no pending transfer " + id);
        }
        t.status = paid ? "SUCCESS" : "FAILED";
        t.settled = now();
        server.log("transfer " + id + " " + t.status);
        pushStatus(t);
        // The payer's device is told the outcome, the receiving user's the money received.
        server.pushes.event(t.from, paid ? "PAYMENT_SUCCESS" : "PAYMENT_FAILED",
                new String[]{t.toName != null ? t.toName : "+" + t.toPhone},
                "from_id", t.toUser, "from_user_id", t.toUser, "random_id", t.randomId);
        if (paid && t.toUser != 0 && t.toUser != t.from) {
            server.pushes.event(t.toUser, "MESSAGE_PAYMENT_RECEIVED", new String[]{server.users.get(t.from).pseudo},
                    "from_id", t.from, "from_user_id", t.from, "random_id", t.randomId);
        }
        if (t.fromChat) {
            ContentInfo line = new ContentInfo();
            line.itemId = t.id;
            line.status = paid ? 0 : 1;
            line.amount = t.amount;
            line.details = paid ? find(t.operator).name : t.status;
            server.messages.service(t.from, 0, t.toUser, line);
        }
    }

    // ---------------------------------------------------------------- handlers

    /** TextValue (country or phone): the operators, as sections with their amount range. */
    private RpcObject operators(Client c, BufferStream in) throws Failure {
        in.readString(true);
        SectionList list = new SectionList();
        for (int i = 0; i < OPERATORS.size(); i++) {
            Operator op = OPERATORS.get(i);
            Section section = new Section();
            section.title = op.code;
            section.subtitle = op.name;
            section.footer = op.name;
            section.position = i;
            section.startOffset = op.min;
            section.endOffset = op.max;
            // The first row holds the operator's number pattern (flag 2: thumbUrl is present).
            media.attachments.MediaPhoto pattern = new media.attachments.MediaPhoto();
            pattern.flags = 2;
            pattern.thumbUrl = NUMBER_PATTERN;
            pattern.caption = "";
            section.rows.add(pattern);
            list.sections.add(section);
        }
        return list;
    }

    /** UserCheckRequest: operator, phone. Whether a user holds that number there, with the name. */
    private RpcObject checkAccount(Client c, BufferStream in) throws Failure {
        String operator = in.readString(true);
        String phone = in.readString(true);
        UserAccountCheckResult result = new UserAccountCheckResult();
        if (find(operator) == null) {
            result.gotErrorOnCheck = true;
            return result;
        }
        User user = userByPhone(phone);
        if (user != null) {
            result.exists = true;
            result.fullName = user.pseudo;
        }
        return result;
    }

    /** ChatInfo: amount, destination. The fee of each operator for that amount. */
    private RpcObject fees(Client c, BufferStream in) throws Failure {
        int amount = in.readInt(true);
        in.readString(true);
        // As MeasurementList.readFrom reads it: count, then each Measurement (label, rate in %,
        // the fee as the screens show it).
        return new StandInServer.Raw(-1714364857, out -> {
            out.writeInt(OPERATORS.size());
            for (Operator op : OPERATORS) {
                out.writeInt(134741607);
                out.writeString(op.code);
                out.writeDouble(op.feePercent);
                out.writeString(String.valueOf(op.fee(amount)));
            }
        });
    }

    /**
     * LimitedValue: mask, [user id]. The operators and the user's payment methods; with bit 2, the
     * receiving accounts of the user named (money sent to that user from a chat).
     */
    private RpcObject paymentMethods(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        int mask = in.readInt(true);
        int other = (mask & 2) != 0 ? in.readInt(true) : 0;
        ItemBundle bundle = new ItemBundle();
        for (Operator op : OPERATORS) {
            PersonInfo info = new PersonInfo();
            info.name = op.name;
            info.phone = op.name;
            info.email = op.code;
            bundle.items.add(info);
        }
        for (Method m : methods.values()) {
            if (other == 0 ? m.owner == me : m.owner == other && (m.flags & 2) != 0) {
                bundle.entries.add(entry(m));
            }
        }
        return bundle;
    }

    /**
     * ContactInfo: operator, phone, label, code, code hash. Adds a payment method once the code
     * sent to that phone (SessionInfo) is given back; without a hash the number is taken as checked.
     */
    private RpcObject addMethod(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        String operator = in.readString(true);
        String phone = in.readString(true);
        String label = in.readString(true);
        String code = in.readString(true);
        String hash = in.readString(true);
        if (find(operator) == null) {
            throw new Failure(400, "METHOD_INVALID");
        }
        if (hash != null && !hash.isEmpty() && !server.checkCode(phone, hash, code)) {
            throw new Failure(400, "BAD_CODE");
        }
        String digits = StandInServer.normalize(phone);
        for (Method m : methods.values()) {
            if (m.owner == me && m.operator.equals(operator) && m.phone.equals(digits)) {
                throw new Failure(400, "METHOD_EXIST");
            }
        }
        Method m = new Method();
        m.id = nextMethodId.getAndIncrement();
        m.owner = me;
        m.operator = operator;
        m.phone = digits;
        m.label = label;
        m.flags = 2;
        m.created = now();
        methods.put(m.id, m);
        return entry(m);
    }

    /** ConditionalPayload: method id, flags, [label]. Bit 1 renames; bit 4 sets receiving to bit 2. */
    private RpcObject editMethod(Client c, BufferStream in) throws Failure {
        Method m = ownMethod(c, in.readInt(true));
        int flags = in.readInt(true);
        if ((flags & 1) != 0) {
            m.label = in.readString(true);
        }
        if ((flags & 4) != 0) {
            m.flags = (flags & 2) != 0 ? m.flags | 2 : m.flags & ~2;
        }
        return new EmptyMessageB();
    }

    /** CounterValue: the id of the payment method to remove. */
    private RpcObject removeMethod(Client c, BufferStream in) throws Failure {
        Method m = ownMethod(c, in.readInt(true));
        methods.remove(m.id);
        return new EmptyMessageB();
    }

    /**
     * QueryValue: amount, paying operator, [merchant id], destination operator, [phone, name],
     * note, random id. A transfer to a phone number, recorded PENDING.
     */
    private RpcObject payToPhone(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Transfer t = new Transfer();
        t.amount = in.readInt(true);
        in.readString(true);
        List<String> paying = readStrings(in);
        t.payer = paying.isEmpty() ? null : paying.get(0);
        t.operator = in.readString(true);
        List<String> extras = readStrings(in);
        t.note = in.readString(true);
        t.randomId = in.readLong(true);
        if (extras.isEmpty()) {
            throw new Failure(400, "PHONE_INVALID");
        }
        t.toPhone = StandInServer.normalize(extras.get(0));
        t.toName = extras.size() > 1 ? extras.get(1) : null;
        User toUser = userByPhone(t.toPhone);
        t.toUser = toUser == null ? 0 : toUser.id;
        return start(me, t);
    }

    /** FileValue: amount, reference, random id, recipient, method, receiving method id. */
    private RpcObject payToUser(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Transfer t = new Transfer();
        t.amount = in.readInt(true);
        t.note = in.readString(true);
        t.randomId = in.readLong(true);
        Location2 to = Location2.read(in, in.readInt(true), true);
        Method paying = methods.get(in.readInt(true));
        t.payer = paying != null && paying.owner == me ? paying.phone : null;
        Method target = methods.get(in.readInt(true));
        User user = server.users.get(to.userId);
        if (user == null) {
            throw new Failure(400, "USER_ID_INVALID");
        }
        t.toUser = user.id;
        t.toName = user.pseudo;
        t.fromChat = true;
        if (target != null && target.owner == user.id) {
            t.operator = target.operator;
            t.toPhone = target.phone;
        } else {
            t.operator = OPERATORS.get(0).code;
            t.toPhone = StandInServer.normalize(user.e164Phone);
        }
        return start(me, t);
    }

    /** TimestampValue: the transfer id. Its status now. */
    private RpcObject transferStatus(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Transfer t = transfers.get(in.readLong(true));
        if (t == null || (t.from != me && t.toUser != me)) {
            throw new Failure(400, "TRANSACTION_INVALID");
        }
        return status(t);
    }

    /** EmptyValue: the paid transfers to the user not withdrawn yet. */
    private RpcObject receivedPayments(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        ArrayList<Transfer> found = new ArrayList<>();
        for (long id : order) {
            Transfer t = transfers.get(id);
            if (t.toUser == me && "SUCCESS".equals(t.status)) {
                found.add(t);
            }
        }
        return area(me, found);
    }

    /** HashValue: the last id shown (0 first), page size. The user's transfers, newest first. */
    private RpcObject history(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        long before = in.readLong(true);
        int size = in.readInt(true);
        ArrayList<Transfer> found = new ArrayList<>();
        for (int i = order.size() - 1; i >= 0 && found.size() < (size > 0 ? size : 30); i--) {
            Transfer t = transfers.get(order.get(i));
            if ((t.from == me || t.toUser == me) && (before == 0 || t.id < before)) {
                found.add(t);
            }
        }
        return area(me, found);
    }

    /** LongListValue: operator, transfer ids. The withdrawal fee of each (rate %, amount as text). */
    private RpcObject withdrawalFees(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Operator op = find(in.readString(true));
        if (op == null) {
            throw new Failure(400, "METHOD_INVALID");
        }
        PriceList list = new PriceList();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            Transfer t = transfers.get(in.readLong(true));
            if (t != null && t.toUser == me) {
                PriceValue price = new PriceValue();
                price.amount = t.id;
                price.rate = op.feePercent;
                price.currency = String.valueOf(op.fee(t.amount));
                list.prices.add(price);
            }
        }
        return list;
    }

    /** RangeValue: transfer id, random id, operator, [phone]. Withdraws a paid transfer. */
    private RpcObject withdraw(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Transfer t = transfers.get(in.readLong(true));
        in.readLong(true);
        in.readString(true);
        readStrings(in);
        if (t == null || t.toUser != me) {
            throw new Failure(400, "TRANSACTION_INVALID");
        }
        if (!"SUCCESS".equals(t.status)) {
            throw new Failure(400, "WITHDRAWN".equals(t.status) ? "ALREADY_WITHDRAWN" : "TRANSACTION_NOT_PAID");
        }
        t.status = "WITHDRAWN";
        t.settled = now();
        TextPayload payload = status(t);
        payload.title = "SUCCESS";
        return payload;
    }

    /** GetTransactionRequest: the transfer id. Its details as the payment sheet shows them. */
    private RpcObject transaction(Client c, BufferStream in) throws Failure {
        int me = server.requireUser(c);
        Transfer t = transfers.get(in.readLong(true));
        if (t == null || (t.from != me && t.toUser != me)) {
            throw new Failure(400, "TRANSACTION_INVALID");
        }
        Transaction tx = new Transaction();
        tx.id = t.id;
        tx.isOutgoing = t.from == me;
        tx.chatId = tx.isOutgoing ? t.toUser : t.from;
        tx.username = t.toName != null ? t.toName : "+" + t.toPhone;
        tx.isVerified = t.toUser == 0;
        tx.amount = t.amount;
        tx.sentDate = t.date;
        tx.settledDate = t.settled;
        tx.isMuted = "PENDING".equals(t.status);
        tx.isBot = "SUCCESS".equals(t.status) || "WITHDRAWN".equals(t.status);
        tx.isOnline = "WITHDRAWN".equals(t.status);
        // As the sheet reads the status: isDeleted pending, hasPhoto failed, isArchived cancelled.
        tx.isDeleted = "PENDING".equals(t.status);
        tx.hasPhoto = "FAILED".equals(t.status);
        tx.isArchived = "CANCELLED".equals(t.status);
        tx.contact = operatorInfo(find(t.operator));
        return tx;
    }

    // ---------------------------------------------------------------- helpers

    private RpcObject start(int me, Transfer t) throws Failure {
        for (Transfer old : transfers.values()) {
            if (old.from == me && t.randomId != 0 && old.randomId == t.randomId) {
                return envelope(old);
            }
        }
        Operator op = find(t.operator);
        if (op == null) {
            throw new Failure(400, "METHOD_INVALID");
        }
        if (t.amount < op.min || t.amount > op.max) {
            throw new Failure(400, "AMOUNT_INVALID");
        }
        if (t.toPhone == null || t.toPhone.length() < 6) {
            throw new Failure(400, "PHONE_INVALID");
        }
        t.from = me;
        t.date = now();
        t.id = nextTransferId.getAndIncrement();
        transfers.put(t.id, t);
        order.add(t.id);
        server.log("transfer " + t.id + " of " + t.amount + " XAF from " + me + " to +" + t.toPhone + " PENDING");
        return envelope(t);
    }

    /** The answer to a transfer: its id, and the number the debit request was sent to. */
    private Message envelope(Transfer t) {
        UpdateEnvelope envelope = new UpdateEnvelope();
        TextPayload sent = status(t);
        sent.title = t.payer != null ? t.payer : server.users.get(t.from).e164Phone;
        envelope.parent = sent;
        return envelope;
    }

    /** The user of a number, a local one (9 digits) taken with the country code. */
    private User userByPhone(String phone) {
        Integer id = server.usersByPhone.get(StandInServer.normalize(phone));
        if (id == null) {
            id = server.usersByPhone.get("237" + StandInServer.normalize(phone));
        }
        return id == null ? null : server.users.get(id);
    }

    private static TextPayload status(Transfer t) {
        TextPayload payload = new TextPayload();
        payload.pts = t.id;
        payload.title = t.status;
        return payload;
    }

    private void pushStatus(Transfer t) {
        Message push = new Message();
        push.children.add(status(t));
        server.pushToUser(t.from, null, push);
        if (t.toUser != 0 && t.toUser != t.from) {
            server.pushToUser(t.toUser, null, push);
        }
    }

    /**
     * As GeoArea.readFrom reads it: flags, transfers (Attachment: flags, id, amount, [operator,
     * number] for a number that is no user, [the other user], date, operator), the users named,
     * the operators (PersonInfo keyed by code). Seen by me: 0x1 sent, 0x2 to a number, 0x8 with a
     * user; 0x10 pending, 0x20 failed, 0x40 paid, 0x80 withdrawn, 0x100 cancelled.
     */
    private RpcObject area(int me, List<Transfer> found) {
        Map<Integer, User> users = new LinkedHashMap<>();
        for (Transfer t : found) {
            for (int id : new int[]{t.from, t.toUser}) {
                if (server.users.containsKey(id)) {
                    users.put(id, server.users.get(id));
                }
            }
        }
        return new StandInServer.Raw(300177784, out -> {
            out.writeInt(0);
            out.writeInt(found.size());
            for (Transfer t : found) {
                boolean sent = t.from == me;
                int other = sent ? t.toUser : t.from;
                int flags = (sent ? 0x1 : 0) | (other != 0 ? 0x8 : 0x2) | statusBits(t.status);
                out.writeInt(1287113394);
                out.writeInt(flags);
                out.writeLong(t.id);
                out.writeInt((int) t.amount);
                if ((flags & 0x2) != 0) {
                    out.writeString(t.operator);
                    out.writeString(t.toPhone);
                } else {
                    out.writeInt(other);
                }
                out.writeInt(t.date);
                out.writeString(t.operator);
            }
            out.writeInt(users.size());
            for (User user : users.values()) {
                user.writeTo(out);
            }
            out.writeInt(OPERATORS.size());
            for (Operator op : OPERATORS) {
                operatorInfo(op).writeTo(out);
            }
        });
    }

    private static int statusBits(String status) {
        switch (status) {
            case "PENDING":
                return 0x10;
            case "FAILED":
                return 0x20;
            case "SUCCESS":
                return 0x40;
            case "WITHDRAWN":
                return 0x40 | 0x80;
            default:
                return 0x100;
        }
    }

    private static PersonInfo operatorInfo(Operator op) {
        PersonInfo info = new PersonInfo();
        info.name = op.name;
        info.phone = op.name;
        info.email = op.code;
        return info;
    }

    private FileEntry entry(Method m) {
        FileEntry entry = new FileEntry();
        entry.pageIndex = m.flags;
        entry.pageCount = m.id;
        entry.title = m.operator;
        // The account's number: the methods screen shows it, payments name the paying account by it.
        entry.author = m.phone;
        entry.summary = m.label != null && !m.label.isEmpty() ? m.label : "+" + m.phone;
        entry.lastModified = m.created;
        return entry;
    }

    private Method ownMethod(Client c, int id) throws Failure {
        int me = server.requireUser(c);
        Method m = methods.get(id);
        if (m == null || m.owner != me) {
            throw new Failure(400, "METHOD_INVALID");
        }
        return m;
    }

    private static Operator find(String code) {
        for (Operator op : OPERATORS) {
            if (op.code.equals(code)) {
                return op;
            }
        }
        return null;
    }

    private static List<String> readStrings(BufferStream in) {
        ArrayList<String> list = new ArrayList<>();
        int count = in.readInt(true);
        for (int i = 0; i < count; i++) {
            list.add(in.readString(true));
        }
        return list;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
