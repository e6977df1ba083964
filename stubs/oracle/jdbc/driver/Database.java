// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// one database (accounts, queue tables, queues, messages, subscribers, notification registrations, AQ agents,
// bound agents, propagation schedules) and the procedures of DBMS_AQADM, DBMS_AQ, DBMS_AQIN and DBMS_AQJMS that the
// project calls. Nothing is kept on disk. All state is guarded by the Database's monitor; a waiting dequeue
// waits on it and is woken by commits, rollbacks and closes.
package oracle.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.util.RepConversion;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

class Database
{
    /** Values by Oracle name: the arguments of a call or the fields of a DBMS_AQ record. */
    interface Get
    {
        Object get(String name) throws SQLException;
    }

    /** Arguments of one procedure call, by Oracle parameter name (positional ones are named by PARAMS). */
    interface Args extends Get
    {
        void set(String name, Object value) throws SQLException;
    }

    static class QTable
    {
        String owner, name, type, sort, comment;
        boolean multi, secure;
        int grouping;
    }

    static class Queue
    {
        String owner, name, comment;
        QTable table;
        int type, maxRetries = 5;
        double retryDelay, retention;
        boolean enq, deq;
        final List<Sub> subs = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();

        String full()
        {
            return owner + "." + name;
        }

        boolean single()
        {
            return !table.multi || type == 1;
        }
    }

    static class Sub
    {
        String name, address, rule;
        int protocol;
    }

    static class Msg
    {
        byte[] id, omsgid;
        Queue q;
        Object payload, sig;
        int priority = 1, delay, expiration = -1, sproto, state;
        String corr, excq, sname, saddr;
        Timestamp enqTime;
        long seq;
        Conn tx;
        List<Dlv> dlvs = new ArrayList<>();

        long readyAt()
        {
            return enqTime.getTime() + delay * 1000L;
        }
    }

    /** One delivery of a message: to the queue (consumer null) or to one subscriber or recipient. */
    static class Dlv
    {
        final Msg m;
        final String consumer, address;
        int attempts;
        long notBefore;
        Conn lock;
        boolean removed;

        Dlv(Msg m, String consumer, String address)
        {
            this.m = m;
            this.consumer = consumer;
            this.address = address;
        }
    }

    private static final Random RND = new java.security.SecureRandom();
    private static final Map<String, Database> ALL = new HashMap<>();
    static final Map<String, String[]> PARAMS = new HashMap<>();

    static
    {
        String enq = "queue_name,sender_name,sender_addr,sender_protocol,original_msgid,correlation,visibility,priority,"
            + "delay,expiration,relative_msgid,sequence_deviation,exception_queue,payload_type,raw_user_data,";
        String[] p = {
            "dbms_aqadm.create_queue_table", "queue_table,queue_payload_type,storage_clause,sort_list,multiple_consumers,"
                + "message_grouping,comment,auto_commit,primary_instance,secondary_instance,compatible,secure",
            "dbms_aqadm.drop_queue_table", "queue_table,force,auto_commit",
            "dbms_aqadm.create_queue", "queue_name,queue_table,queue_type,max_retries,retry_delay,retention_time,"
                + "dependency_tracking,comment,auto_commit",
            "dbms_aqadm.drop_queue", "queue_name,auto_commit",
            "dbms_aqadm.start_queue", "queue_name,enqueue,dequeue",
            "dbms_aqadm.stop_queue", "queue_name,enqueue,dequeue,wait",
            "dbms_aqadm.alter_queue", "queue_name,max_retries,retry_delay,retention_time,auto_commit,comment",
            "dbms_aqadm.grant_system_privilege", "privilege,grantee,admin_option",
            "dbms_aqadm.revoke_system_privilege", "privilege,revokee",
            "dbms_aqadm.grant_queue_privilege", "privilege,queue_name,grantee,grant_option",
            "dbms_aqadm.revoke_queue_privilege", "privilege,queue_name,grantee",
            "dbms_aqadm.schedule_propagation", "queue_name,destination,start_time,duration,next_time,latency",
            "dbms_aqadm.unschedule_propagation", "queue_name,destination",
            "dbms_aqadm.alter_propagation_schedule", "queue_name,destination,duration,next_time,latency",
            "dbms_aqadm.enable_propagation_schedule", "queue_name,destination",
            "dbms_aqadm.disable_propagation_schedule", "queue_name,destination",
            "dbms_aqadm.create_aq_agent", "agent_name,certificate_location,enable_http,enable_smtp",
            "dbms_aqadm.alter_aq_agent", "agent_name,certificate_location,enable_http,enable_smtp",
            "dbms_aqadm.drop_aq_agent", "agent_name",
            "dbms_aqadm.enable_db_access", "agent_name,db_username",
            "dbms_aqadm.disable_db_access", "agent_name,db_username",
            "dbms_aq.bind_agent", "agent,certificate_location",
            "dbms_aq.unbind_agent", "agent",
            "dbms_aq.enqueue", "queue_name,enqueue_options,message_properties,payload,msgid",
            "dbms_aq.dequeue", "queue_name,dequeue_options,message_properties,payload,msgid",
            "dbms_aqin.aq$_jms_enqueue_text_message", enq + "text_message,recipients,msgid,signature,transformation",
            "dbms_aqin.aq$_jms_enqueue_bytes_message", enq + "bytes_message,recipients,msgid,signature,transformation",
            "dbms_aqin.aq$_jms_enqueue_map_message", enq + "map_message,recipients,msgid,signature,transformation",
            "dbms_aqin.aq$_jms_enqueue_stream_message", enq + "stream_message,recipients,msgid,signature,transformation",
            "dbms_aqin.aq$_jms_enqueue_object_message", enq + "object_message,recipients,msgid,signature,transformation",
            "dbms_aqin.aq$_enqueue_obj", enq + "object_user_data,msgid,recipients,signature,transformation",
            "dbms_aqin.aq$_enqueue_obj_no_recpl", enq + "object_user_data,msgid,signature,transformation",
            "dbms_aqin.aq$_dequeue_in", "queue_name,consumer_name,msgid,correlation,dequeue_mode,navigation,visibility,"
                + "wait,enq_time,state,msgid_out,correlation_out,priority,delay,expiration,attempts,exception_queue,"
                + "recipients,sender_name,sender_addr,sender_protocol,original_msgid,payload_type,raw_user_data,"
                + "payload,deq_condition,signature,signature_out,transformation",
            "dbms_aqjms.subscriber_exists", "queue,subscriber,flag,protocol_out,address_out,rule_out,trans_out,exists",
            "dbms_aqjms.aq$_add_subscriber", "queue,subscriber,rule,transformation,secure",
            "dbms_aqjms.aq$_alter_subscriber", "queue,subscriber,rule,transformation,secure",
            "dbms_aqjms.aq$_remove_subscriber", "queue,subscriber,secure",
            "dbms_aqjms.aq$_register", "owner,subscription,protocol,host,port,presentation,version",
            "dbms_aqjms.aq$_unregister", "owner,subscription,protocol,host,port",
            "dbms_aqjms.aq$_get_trans_type", "schema,name,from_type,to_type" };
        for (int i = 0; i < p.length; i += 2)
            PARAMS.put(p[i], p[i + 1].split(","));
    }

    final Map<String, String> users = new HashMap<>();
    final Map<String, QTable> tables = new HashMap<>();
    final Map<String, Queue> queues = new HashMap<>();
    final List<String[]> regs = new ArrayList<>();             // {subscription, port}
    final Map<String, Set<String>> agents = new HashMap<>();   // name -> db users with access
    final Set<String> bound = new HashSet<>();                 // NAME@ADDRESS
    final Set<String> schedules = new HashSet<>();             // QUEUE|DEST
    final Map<String, Set<String>> grants = new HashMap<>();   // grantee -> ENQUEUE_ANY, ..., ENQUEUE|OWNER.QUEUE
    private long seq;
    private Timer timer;
    private ExecutorService pusher;
    private final Map<Integer, Socket> pushed = new HashMap<>();   // listener port -> open connection (pusher thread)

    // ---------------------------------------------------------------- connections

    static Connection connect(String url, String user, String pwd) throws SQLException
    {
        String rest = url.substring(12);
        int colon = rest.indexOf(':');
        if (colon < 0)
            throw err(17067, "Invalid Oracle URL specified");
        String proto = rest.substring(0, colon);
        rest = rest.substring(colon + 1);
        rest = rest.substring(rest.indexOf('@') + 1).trim();
        String host, port, sid;
        if (rest.startsWith("("))
        {
            host = attr(rest, "HOST");
            port = attr(rest, "PORT");
            sid = attr(rest, "SID");
        }
        else
        {
            String[] p = rest.split(":");   // host:port:sid
            host = p[0];
            port = p.length > 1 ? p[1] : null;
            sid = p.length > 2 ? p[2] : null;
        }
        if (host == null || host.isEmpty() || port == null || sid == null)
            throw err(17067, "Invalid Oracle URL specified");
        String key = host.toLowerCase() + ":" + port.trim() + ":" + sid.toUpperCase();
        Database db;
        synchronized (ALL)
        {
            db = ALL.computeIfAbsent(key, k -> new Database());
        }
        synchronized (db)
        {
            if (user == null || user.isEmpty())
                throw err(1017, "invalid username/password; logon denied");
            // In this stub any unknown user name is registered on its first logon with the
            // password given, so a first connection never fails on credentials. Oracle refuses a
            // user that does not exist with ORA-01017.
            String known = db.users.putIfAbsent(user.toUpperCase(), pwd == null ? "" : pwd);
            if (known != null && !known.equals(pwd == null ? "" : pwd))
                throw err(1017, "invalid username/password; logon denied");
        }
        return (Connection) new Conn(db, user.toUpperCase(), url, proto.startsWith("oci") ? "oci8" : proto).proxy;
    }

    private static String attr(String s, String name)
    {
        Matcher m = Pattern.compile("\\(\\s*" + name + "\\s*=\\s*([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(s);
        return m.find() ? m.group(1).trim() : null;
    }

    static SQLException err(int code, String text)
    {
        String c = "0000" + code;
        return new SQLException("ORA-" + c.substring(c.length() - 5) + ": " + text, "99999", code);
    }

    static byte[] guid()
    {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return b;
    }

    static String hex(byte[] b)
    {
        return RepConversion.bArray2String(b);
    }

    // ---------------------------------------------------------------- value helpers

    static String str(Object v) throws SQLException
    {
        if (v instanceof Datum)
            v = ((Datum) v).stringValue();
        String s = v == null ? null : v instanceof byte[] ? hex((byte[]) v) : v.toString();
        return s == null || s.isEmpty() ? null : s;
    }

    static BigDecimal dec(Object v) throws SQLException
    {
        if (v == null || v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof NUMBER)
            return ((NUMBER) v).bigDecimalValue();
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        try
        {
            return str(v) == null ? null : new BigDecimal(str(v).trim());
        }
        catch (NumberFormatException e)
        {
            throw err(6502, "PL/SQL: numeric or value error: character to number conversion error");
        }
    }

    static int num(Object v, int def) throws SQLException
    {
        BigDecimal d = dec(v);
        return d == null ? def : d.intValue();
    }

    static double dbl(Object v, double def) throws SQLException
    {
        BigDecimal d = dec(v);
        return d == null ? def : d.doubleValue();
    }

    static boolean bool(Object v, boolean def) throws SQLException
    {
        if (v instanceof Boolean)
            return (Boolean) v;
        BigDecimal d = dec(v);
        return d == null ? def : d.signum() != 0;
    }

    /** An object-typed value as a STRUCT: STRUCT itself, ORAData/CustomDatum by toDatum, SQLData by writeSQL. */
    static Object datum(Object v, Connection c) throws SQLException
    {
        if (v instanceof ORAData)
            return ((ORAData) v).toDatum(c);
        if (v instanceof CustomDatum)
            return ((CustomDatum) v).toDatum(c);
        if (v instanceof SQLData)
        {
            List<Object> vals = new ArrayList<>();
            SQLOutput out = (SQLOutput) java.lang.reflect.Proxy.newProxyInstance(Database.class.getClassLoader(),
                new Class<?>[] { SQLOutput.class }, (p, m, a) -> {
                    vals.add(datum(a[0], c));
                    return null;
                });
            ((SQLData) v).writeSQL(out);
            return new STRUCT(((SQLData) v).getSQLTypeName(), c, vals.toArray());
        }
        return v;
    }

    /** An AQ$_AGENT value as {name, address, protocol}. */
    static Object[] agent(Object v, Connection c) throws SQLException
    {
        Object[] a = ((STRUCT) datum(v, c)).getAttributes();
        return new Object[] { str(a[0]), str(a[1]), num(a[2], 0) };
    }

    static String full(String name, String owner)
    {
        name = name.trim().toUpperCase();
        return name.indexOf('.') < 0 ? owner + "." + name : name;
    }

    // ---------------------------------------------------------------- lookups

    Queue queue(Conn c, Object name, int code) throws SQLException
    {
        String n = str(name);
        Queue q = n == null ? null : queues.get(full(n, c.user));
        if (q == null)
            throw err(code, code == 25205 ? "the QUEUE " + n + " does not exist" : "QUEUE " + n + " does not exist");
        return q;
    }

    QTable table(Conn c, Object name) throws SQLException
    {
        String n = str(name);
        QTable t = n == null ? null : tables.get(full(n, c.user));
        if (t == null)
            throw err(24002, "QUEUE_TABLE " + n + " does not exist");
        return t;
    }

    /** ORA-01031 unless the user owns the queue or holds the queue privilege or its *_ANY system privilege. */
    void allowed(Conn c, Queue q, String priv) throws SQLException
    {
        Set<String> g = grants.getOrDefault(c.user, Collections.emptySet());
        if (!q.owner.equals(c.user) && !g.contains(priv + "_ANY") && !g.contains(priv + "|" + q.full()))
            throw err(1031, "insufficient privileges");
    }

    static void noTransformation(Object t) throws SQLException
    {
        // In this stub any named transformation is refused with ORA-01403 and none is ever
        // applied, whereas Oracle applies a transformation that exists.
        if (str(t) != null)
            throw err(1403, "no data found (transformation " + str(t) + " does not exist)");
    }

    static void checkRule(String rule) throws SQLException
    {
        if (rule == null)
            return;
        try
        {
            RuleEvaluator.evaluate(rule, new HashMap<String, Object>());
        }
        catch (Exception e)
        {
            if (e instanceof SQLException && ((SQLException) e).getErrorCode() == 25452)
                throw (SQLException) e;
        }
    }

    static Map<String, Object> row(Msg m, Dlv d)
    {
        Map<String, Object> r = new HashMap<>();
        r.put("msgid", m.id);
        r.put("corrid", m.corr);
        r.put("priority", m.priority);
        r.put("delay", m.delay);
        r.put("expiration", m.expiration);
        r.put("attempts", d == null ? 0 : d.attempts);
        r.put("state", state(m));
        r.put("enq_time", m.enqTime);
        r.put("exception_queue", m.excq);
        r.put("sender_name", m.sname);
        r.put("user_data", m.payload);
        return r;
    }

    static int state(Msg m)
    {
        return m.state == 3 ? 3 : m.readyAt() > System.currentTimeMillis() ? 1 : 0;
    }

    /** The subscriber with this name and address; with exact false a null address matches any address. */
    Sub findSub(Queue q, String name, String addr, boolean exact)
    {
        for (Sub s : q.subs)
            if (s.name.equalsIgnoreCase(name) && Objects.equals(upper(s.address), upper(addr)))
                return s;
        if (!exact && addr == null)
            for (Sub s : q.subs)
                if (s.name.equalsIgnoreCase(name))
                    return s;
        return null;
    }

    private static String upper(String s)
    {
        return s == null ? null : s.toUpperCase();
    }

    // ---------------------------------------------------------------- messages

    Msg enqueue(Conn c, Object qname, int code, Object payload, Msg m, Object recipients, Object trans) throws SQLException
    {
        Queue q = queue(c, qname, code);
        if (!q.enq)
            throw err(25207, "enqueue failed, queue " + q.full() + " is disabled from enqueueing");
        allowed(c, q, "ENQUEUE");
        noTransformation(trans);
        m.payload = payload(payload);
        m.id = guid();
        m.q = q;
        m.enqTime = new Timestamp(System.currentTimeMillis());
        m.seq = ++seq;
        m.tx = c;
        if (q.single())
            m.dlvs.add(new Dlv(m, null, null));
        else
        {
            Object[] r = recipients instanceof java.sql.Array ? (Object[]) ((java.sql.Array) recipients).getArray() : null;
            if (r != null && r.length > 0)
                for (Object o : r)
                {
                    Object[] a = agent(o, (Connection) c.proxy);
                    m.dlvs.add(new Dlv(m, (String) a[0], (String) a[1]));
                }
            else
                for (Sub s : q.subs)
                    if (s.rule == null || RuleEvaluator.evaluate(s.rule, row(m, null)))
                        m.dlvs.add(new Dlv(m, s.name, s.address));
            if (m.dlvs.isEmpty())
                throw err(24033, "no recipients for message");
        }
        q.msgs.add(m);
        c.enq.add(m);
        return m;
    }

    /** The payload to store: JMS bodies over the inline limit get a fresh empty LOB. */
    private static Object payload(Object p) throws SQLException
    {
        String name = p instanceof STRUCT ? ((STRUCT) p).getSQLTypeName() : null;
        if (name == null || !name.toUpperCase().matches("SYS\\.AQ\\$_JMS_(TEXT|BYTES|MAP|STREAM|OBJECT)_MESSAGE"))
            return p;
        Object[] a = ((STRUCT) p).getAttributes().clone();
        boolean text = name.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE");
        if (num(a[1], 0) <= (text ? 4000 : 2000))
            return p;
        a[3] = text ? new CLOB() : new BLOB();
        return new STRUCT(name, ((STRUCT) p).getJavaSqlConnection(), a);
    }

    /** A new message with the properties g gives by DBMS_AQ's names (defaults for those it lacks). */
    private static Msg msg(Get g) throws SQLException
    {
        Msg m = new Msg();
        m.sname = str(g.get("sender_name"));
        m.saddr = str(g.get("sender_addr"));
        m.sproto = num(g.get("sender_protocol"), 0);
        m.omsgid = (byte[]) g.get("original_msgid");
        m.corr = str(g.get("correlation"));
        m.priority = num(g.get("priority"), 1);
        m.delay = num(g.get("delay"), 0);
        m.expiration = num(g.get("expiration"), -1);
        m.excq = str(g.get("exception_queue"));
        m.sig = g.get("signature");
        return m;
    }

    /**
     * Finds, waits for and takes a message as the dequeue options o say; ORA-25228 when none comes in time,
     * ORA-25263 for an unknown msgid.
     */
    Dlv dequeue(Conn c, Stmt st, Object qname, int code, Get o) throws SQLException
    {
        Object id = o.get("msgid");
        byte[] msgid = id instanceof byte[] ? (byte[]) id : null;
        String consumer = str(o.get("consumer_name")), corr = str(o.get("correlation")), cond = str(o.get("deq_condition"));
        int mode = num(o.get("dequeue_mode"), 3), nav = num(o.get("navigation"), 3);
        BigDecimal w = dec(o.get("wait"));
        long wait = w == null ? -1 : w.longValue();
        Queue q = queue(c, qname, code);
        if (!q.deq)
            throw err(25226, "dequeue failed, queue " + q.full() + " is not enabled for dequeue");
        allowed(c, q, "DEQUEUE");
        noTransformation(o.get("transformation"));
        if (q.single())
            consumer = null;
        Pattern like = corr == null ? null
            : Pattern.compile(("\\Q" + corr + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
        String key = q.full() + ":" + (consumer == null ? "" : consumer.toUpperCase());
        boolean browse = mode == 1 || mode == 2;
        if (browse && nav == 1)
            c.cursors.remove(key);
        Set<String> seen = c.cursors.get(key);
        long deadline = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
        for (;;)
        {
            if (c.closed || st.closed)
                throw err(25228, "timeout or end-of-fetch during message dequeue from " + q.full());
            long now = System.currentTimeMillis(), next = deadline;
            sweep(q, now);
            Dlv best = null;
            boolean known = false;
            for (Msg m : q.msgs)
            {
                if (m.tx != null && m.tx != c || msgid != null && !Arrays.equals(msgid, m.id))
                    continue;
                for (Dlv d : m.dlvs)
                {
                    // Deliveries that carry an address, for remote subscribers or addressed
                    // recipients, are never dequeued here and never forwarded anywhere. Oracle
                    // propagates such deliveries to the remote queue under a propagation schedule.
                    if (d.address != null || (consumer == null ? d.consumer != null : !consumer.equalsIgnoreCase(d.consumer)))
                        continue;
                    known = true;
                    long ready = Math.max(m.readyAt(), d.notBefore);
                    if (d.lock != null && (d.lock != c || d.removed) || browse && seen != null && seen.contains(hex(m.id)))
                        continue;
                    if (ready > now)
                        next = Math.min(next, ready);
                    else if ((like == null || m.corr != null && like.matcher(m.corr).matches())
                             && (cond == null || RuleEvaluator.evaluate(cond, row(m, d)))
                             && (best == null || before(m, best.m)))
                        best = d;
                }
            }
            if (best != null)
            {
                if (browse)
                    c.cursors.computeIfAbsent(key, k -> new HashSet<>()).add(hex(best.m.id));
                if (mode != 1 && best.lock == null)
                {
                    best.lock = c;
                    c.locks.add(best);
                }
                best.removed = !browse;
                return best;
            }
            if (msgid != null && !known)
                throw err(25263, "no message in queue " + q.full() + " with message ID " + hex(msgid));
            if (now >= deadline)
                throw err(25228, "timeout or end-of-fetch during message dequeue from " + q.full());
            try
            {
                wait(Math.max(1, Math.min(next, deadline) - now));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw err(1013, "user requested cancel of current operation");
            }
        }
    }

    private static boolean before(Msg a, Msg b)
    {
        String sort = a.q.table.sort == null ? "" : a.q.table.sort.trim().toUpperCase();
        if (sort.startsWith("PRIORITY") && a.priority != b.priority)
            return a.priority < b.priority;
        return a.seq < b.seq;
    }

    /** Moves the expired messages of a normal queue to their exception queue. */
    private void sweep(Queue q, long now)
    {
        if (q.type != 0)
            return;
        for (Msg m : new ArrayList<>(q.msgs))
            if (m.tx == null && m.expiration >= 0 && now > m.readyAt() + m.expiration * 1000L)
                for (Dlv d : new ArrayList<>(m.dlvs))
                    if (d.lock == null)
                        toException(d);
    }

    private void toException(Dlv d)
    {
        Msg m = d.m;
        drop(d);
        Queue e = m.excq == null ? null : queues.get(full(m.excq, m.q.owner));
        if (e == null || e.table != m.q.table)
            e = queues.get(m.q.table.owner + ".AQ$_" + m.q.table.name + "_E");
        if (e == null)
            return;
        Msg x = new Msg();
        x.id = m.id;
        x.omsgid = m.omsgid;
        x.q = e;
        x.payload = m.payload;
        x.sig = m.sig;
        x.priority = m.priority;
        x.sproto = m.sproto;
        x.state = 3;
        x.corr = m.corr;
        x.excq = m.excq;
        x.sname = m.sname;
        x.saddr = m.saddr;
        x.enqTime = m.enqTime;
        x.seq = ++seq;
        Dlv xd = new Dlv(x, null, null);
        xd.attempts = d.attempts;
        x.dlvs.add(xd);
        e.msgs.add(x);
        available(xd);
    }

    private static void drop(Dlv d)
    {
        d.m.dlvs.remove(d);
        if (d.m.dlvs.isEmpty())
            d.m.q.msgs.remove(d.m);
    }

    synchronized void commit(Conn c)
    {
        for (Dlv d : c.locks)
            if (d.lock == c)
            {
                d.lock = null;
                if (d.removed)
                    drop(d);
            }
        for (Msg m : c.enq)
            if (m.tx == c)
            {
                m.tx = null;
                for (Dlv d : m.dlvs)
                    available(d);
            }
        c.enq.clear();
        c.locks.clear();
        notifyAll();
    }

    synchronized void rollback(Conn c)
    {
        for (Msg m : c.enq)
            m.q.msgs.remove(m);
        for (Dlv d : c.locks)
        {
            if (d.lock != c)
                continue;
            d.lock = null;
            if (!d.removed || !d.m.q.msgs.contains(d.m) || !d.m.dlvs.contains(d))
                continue;
            d.removed = false;
            d.attempts++;
            if (d.attempts > d.m.q.maxRetries && d.m.q.type == 0)
                toException(d);
            else
            {
                d.notBefore = System.currentTimeMillis() + (long) (d.m.q.retryDelay * 1000);
                available(d);
            }
        }
        c.enq.clear();
        c.locks.clear();
        notifyAll();
    }

    // ---------------------------------------------------------------- notifications

    /** A delivery became (or will become, after its delay) available: push it to the matching registrations. */
    private void available(Dlv d)
    {
        Msg m = d.m;
        if (m.tx != null || d.address != null)
            return;
        long at = Math.max(m.readyAt(), d.notBefore);
        if (at > System.currentTimeMillis())
        {
            if (timer == null)
                timer = new Timer("stand-in database timer", true);
            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    synchronized (Database.this)
                    {
                        Database.this.notifyAll();
                        if (m.q.msgs.contains(m) && m.dlvs.contains(d) && d.lock == null)
                            available(d);
                    }
                }
            }, new Date(at));
            return;
        }
        String sub = m.q.full() + (d.consumer == null ? "" : ":" + d.consumer);
        for (String[] r : regs)
            if (r[0].equalsIgnoreCase(sub))
                push(Integer.parseInt(r[1]), record(r[0], m, d));
    }

    /** One connection per listener port, kept open and written in order; a closed one is opened anew. */
    private void push(int port, byte[] rec)
    {
        if (pusher == null)
            pusher = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "stand-in database notifications");
                t.setDaemon(true);
                return t;
            });
        pusher.execute(() -> {
            for (int i = 0; i < 2; i++)
            {
                Socket s = pushed.remove(port);
                try
                {
                    if (s == null || peerClosed(s))
                    {
                        if (s != null)
                            s.close();
                        s = new Socket();
                        s.connect(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
                    }
                    s.getOutputStream().write(rec);
                    s.getOutputStream().flush();
                    pushed.put(port, s);
                    return;
                }
                catch (Exception e)
                {
                    // the listener closed this connection (try a new one) or nothing listens: nothing to notify
                    try { s.close(); } catch (Exception ignored) { }
                }
            }
        });
    }

    /** The listener never writes: end of stream means it closed the connection. */
    private static boolean peerClosed(Socket s) throws java.io.IOException
    {
        s.setSoTimeout(1);
        try
        {
            return s.getInputStream().read() < 0;
        }
        catch (java.net.SocketTimeoutException e)
        {
            return false;
        }
    }

    /** The notification record read by oracle.jms.AQjmsHttpRcv.readMessage. */
    static byte[] record(String subscription, Msg m, Dlv d)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[6], 0, 6);
        field(o, 1, new byte[] { 1 });
        field(o, 2, new byte[] { 1 });
        field(o, 3, new byte[] { 1 });
        o.write(new byte[13], 0, 13);
        field(o, 4, ascii(subscription, 92));
        field(o, 5, new byte[] { 1 });
        o.write(6);
        o.write(new byte[5], 0, 5);
        field(o, -1, ascii(m.q.full(), 61));
        field(o, 7, m.id);
        field(o, 8, ascii(d.consumer, 30));
        field(o, 9, new byte[] { 0 });
        field(o, 10, new byte[] { 0, 0, 0, (byte) m.priority });
        field(o, 11, new byte[] { 0, 0, 0, (byte) m.delay });
        field(o, 12, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) Math.max(0, m.expiration) });
        field(o, 13, new byte[] { 0, 0, 0, (byte) d.attempts });
        Calendar t = Calendar.getInstance();
        t.setTime(m.enqTime);
        field(o, 14, new byte[] { (byte) (t.get(Calendar.YEAR) / 100 + 100), (byte) (t.get(Calendar.YEAR) % 100 + 100),
            (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH), (byte) (t.get(Calendar.HOUR_OF_DAY) + 1),
            (byte) (t.get(Calendar.MINUTE) + 1), (byte) (t.get(Calendar.SECOND) + 1) });
        field(o, 15, new byte[] { (byte) state(m) });
        field(o, 16, ascii(m.excq, 61));
        field(o, 17, ascii(m.corr, 128));
        field(o, 18, m.omsgid == null ? new byte[0] : m.omsgid);
        field(o, 19, ascii(m.sname, 30));
        field(o, 20, ascii(m.saddr, 128));
        field(o, 21, new byte[] { (byte) m.sproto });
        return o.toByteArray();
    }

    private static byte[] ascii(String s, int max)
    {
        byte[] b = (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return Arrays.copyOf(b, Math.min(b.length, max));
    }

    /** tag (none when negative), a 4-byte length whose last byte counts, then the data. */
    private static void field(ByteArrayOutputStream o, int tag, byte[] data)
    {
        if (tag >= 0)
            o.write(tag);
        o.write(new byte[] { 0, 0, 0, (byte) data.length }, 0, 4);
        for (byte b : data)
            o.write(b);
    }

    // ---------------------------------------------------------------- queries

    private static final Pattern USER_DATA = Pattern.compile(
        "select (user_data|dbms_aqin\\.aq\\$_get(clob|blob)_from_jmsanydata ?\\( ?user_data ?\\)) from ([\\w$#.]+) where msgid ?= ?\\?");
    private static final Pattern DICT = Pattern.compile(
        "select (.+) from all_(queue_tables|queues) where owner ?= ?\\? and (queue_table|name) ?= ?\\?");

    /** A SELECT the project sends: its rows. */
    synchronized List<Object[]> select(Conn c, String sql, Object[] in) throws SQLException
    {
        String s = sql.trim().replaceAll("\\s+", " ").replaceAll(" ?;$", "").toLowerCase();
        List<Object[]> rows = new ArrayList<>();
        if (s.matches("select sys_guid ?\\( ?\\) from dual"))
        {
            rows.add(new Object[] { guid() });
            return rows;
        }
        // This stub answers only the SELECT shapes matched here. Any other query fails with
        // ORA-00942, even one on a view that Oracle has.
        if (s.matches("select banner from v\\$version where 1 ?<> ?1"))   // the exception listener's ping
            return rows;
        Matcher m = USER_DATA.matcher(s);
        if (m.matches())
        {
            QTable t = table(c, m.group(3));
            byte[] id = in[1] instanceof byte[] ? (byte[]) in[1] : null;
            for (Queue q : queues.values())
                for (Msg x : q.table == t ? q.msgs : Collections.<Msg>emptyList())
                    if ((x.tx == null || x.tx == c) && Arrays.equals(id, x.id) && rows.isEmpty())
                        rows.add(new Object[] { m.group(2) == null ? x.payload
                            : x.payload instanceof STRUCT && ((STRUCT) x.payload).getAttributes().length > 3
                            ? ((STRUCT) x.payload).getAttributes()[3] : null });
            return rows;
        }
        m = DICT.matcher(s);
        if (m.matches())
        {
            String key = String.valueOf(str(in[1])).toUpperCase() + "." + String.valueOf(str(in[2])).toUpperCase();
            Map<String, Object> r = new HashMap<>();
            if (m.group(2).equals("queue_tables"))
            {
                QTable t = tables.get(key);
                if (t != null)
                {
                    r.put("type", t.type.equals("RAW") ? "RAW" : "OBJECT");
                    r.put("object_type", t.type.equals("RAW") ? null : t.type);
                    r.put("sort_order", t.sort);
                    r.put("recipients", t.multi ? "MULTIPLE" : "SINGLE");
                    r.put("message_grouping", t.grouping == 1 ? "TRANSACTIONAL" : "NONE");
                    r.put("user_comment", t.comment);
                    r.put("secure", t.secure ? "YES" : "NO");
                }
            }
            else
            {
                Queue q = queues.get(key);
                if (q != null)
                {
                    r.put("queue_table", q.table.name);
                    r.put("queue_type", q.type == 1 ? "EXCEPTION_QUEUE" : "NORMAL_QUEUE");
                    r.put("max_retries", BigDecimal.valueOf(q.maxRetries));
                    r.put("retry_delay", BigDecimal.valueOf(q.retryDelay));
                    r.put("retention", q.retention < 0 ? "FOREVER" : BigDecimal.valueOf(q.retention).toPlainString());
                    r.put("user_comment", q.comment);
                }
            }
            if (!r.isEmpty())
            {
                String[] cols = m.group(1).trim().split(" ?, ?");
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    row[i] = r.get(cols[i]);
                rows.add(row);
            }
            return rows;
        }
        throw err(942, "table or view does not exist");
    }

    // ---------------------------------------------------------------- procedures

    synchronized void call(Conn c, Stmt st, String proc, Args a) throws SQLException
    {
        Connection cx = (Connection) c.proxy;
        switch (proc)
        {
        case "dbms_aqadm.create_queue_table":
        {
            String n = full(str(a.get("queue_table")), c.user);
            if (tables.containsKey(n))
                throw err(24001, "cannot create QUEUE_TABLE, " + n + " already exists");
            String type = str(a.get("queue_payload_type"));
            QTable t = new QTable();
            t.owner = n.substring(0, n.indexOf('.'));
            t.name = n.substring(n.indexOf('.') + 1);
            t.type = type.equalsIgnoreCase("RAW") ? "RAW" : full(type, c.user);
            t.sort = str(a.get("sort_list"));
            t.multi = bool(a.get("multiple_consumers"), false);
            t.grouping = num(a.get("message_grouping"), 0);
            t.comment = str(a.get("comment"));
            t.secure = bool(a.get("secure"), false);
            tables.put(n, t);
            Queue e = new Queue();
            e.owner = t.owner;
            e.name = "AQ$_" + t.name + "_E";
            e.table = t;
            e.type = 1;
            e.maxRetries = 0;
            e.comment = "exception queue";
            queues.put(e.full(), e);
            return;
        }
        case "dbms_aqadm.drop_queue_table":
        {
            // The force argument is ignored, so the table's queues are always dropped with it.
            // Oracle drops a queue table that still has queues only when force is TRUE and raises
            // an error otherwise.
            QTable t = table(c, a.get("queue_table"));
            for (Queue q : new ArrayList<>(queues.values()))
                if (q.table == t)
                    dropQueue(q);
            tables.remove(t.owner + "." + t.name);
            return;
        }
        case "dbms_aqadm.create_queue":
        {
            String n = full(str(a.get("queue_name")), c.user);
            QTable t = table(c, full(String.valueOf(str(a.get("queue_table"))), n.substring(0, n.indexOf('.'))));
            if (queues.containsKey(n))
                throw err(24006, "cannot create QUEUE, " + n + " already exists");
            Queue q = new Queue();
            q.owner = n.substring(0, n.indexOf('.'));
            q.name = n.substring(n.indexOf('.') + 1);
            q.table = t;
            q.type = num(a.get("queue_type"), 0);
            q.maxRetries = num(a.get("max_retries"), 5);
            q.retryDelay = dbl(a.get("retry_delay"), 0);
            q.retention = dbl(a.get("retention_time"), 0);
            q.comment = str(a.get("comment"));
            queues.put(n, q);
            return;
        }
        case "dbms_aqadm.start_queue":
        {
            Queue q = queue(c, a.get("queue_name"), 24010);
            if (bool(a.get("enqueue"), true) && q.type == 0)
                q.enq = true;
            if (bool(a.get("dequeue"), true))
                q.deq = true;
            notifyAll();
            return;
        }
        case "dbms_aqadm.stop_queue":
        {
            Queue q = queue(c, a.get("queue_name"), 24010);
            if (bool(a.get("enqueue"), true))
                q.enq = false;
            if (bool(a.get("dequeue"), true))
                q.deq = false;
            return;
        }
        case "dbms_aqadm.alter_queue":
        {
            Queue q = queue(c, a.get("queue_name"), 24010);
            q.maxRetries = num(a.get("max_retries"), q.maxRetries);
            q.retryDelay = dbl(a.get("retry_delay"), q.retryDelay);
            q.retention = dbl(a.get("retention_time"), q.retention);
            if (a.get("comment") != null)
                q.comment = str(a.get("comment"));
            return;
        }
        case "dbms_aqadm.drop_queue":
        {
            // The queue is dropped even while started. Oracle requires the queue to be stopped
            // before drop_queue succeeds.
            dropQueue(queue(c, a.get("queue_name"), 24010));
            return;
        }
        case "dbms_aqadm.grant_system_privilege":
        case "dbms_aqadm.revoke_system_privilege":
        case "dbms_aqadm.grant_queue_privilege":
        case "dbms_aqadm.revoke_queue_privilege":
        {
            // In this stub nothing checks whether the calling user may grant or revoke, and
            // admin_option and grant_option are ignored. Oracle enforces both.
            String priv = String.valueOf(str(a.get("privilege"))).toUpperCase();
            String on = proc.contains("queue") ? "|" + queue(c, a.get("queue_name"), 24010).full() : "";
            String[] privs = priv.equals("ALL") ? new String[] { "ENQUEUE" + on, "DEQUEUE" + on } : new String[] { priv + on };
            Set<String> g = grants.computeIfAbsent(String.valueOf(str(a.get(proc.endsWith("revoke_system_privilege")
                ? "revokee" : "grantee"))).toUpperCase(), k -> new HashSet<>());
            if (proc.contains("grant_"))
                g.addAll(Arrays.asList(privs));
            else
                g.removeAll(Arrays.asList(privs));
            return;
        }
        case "dbms_aqadm.schedule_propagation":
        case "dbms_aqadm.unschedule_propagation":
        case "dbms_aqadm.alter_propagation_schedule":
        case "dbms_aqadm.enable_propagation_schedule":
        case "dbms_aqadm.disable_propagation_schedule":
        {
            Queue q = queue(c, a.get("queue_name"), 24010);
            String dest = str(a.get("destination"));
            String k = q.full() + "|" + (dest == null ? "" : dest.toUpperCase());
            // Schedules are only recorded and looked up. Nothing is ever propagated, and duration,
            // next_time, latency, enable and disable have no effect in this stub, unlike Oracle.
            if (proc.endsWith(".schedule_propagation"))
            {
                if (!schedules.add(k))
                    throw err(24041, "propagation schedule exists for QUEUE " + q.full() + " and DESTINATION " + dest);
                return;
            }
            if (!schedules.contains(k))
                throw err(24042, "no propagation schedule exists for QUEUE " + q.full() + " and DESTINATION " + dest);
            if (proc.endsWith("unschedule_propagation"))
                schedules.remove(k);
            return;
        }
        case "dbms_aqadm.create_aq_agent":
        case "dbms_aqadm.alter_aq_agent":
        case "dbms_aqadm.drop_aq_agent":
        case "dbms_aqadm.enable_db_access":
        case "dbms_aqadm.disable_db_access":
        {
            String n = String.valueOf(str(a.get("agent_name"))).toUpperCase();
            Set<String> us = agents.get(n);
            if (proc.endsWith("create_aq_agent") ? us != null : us == null)
                throw err(us == null ? 24088 : 24089, "AQ Agent " + n + (us == null ? " does not exist" : " already exists"));
            if (proc.endsWith("drop_aq_agent"))
                agents.remove(n);
            else if (proc.endsWith("create_aq_agent"))
                agents.put(n, new HashSet<>());
            else if (proc.endsWith("enable_db_access"))
                us.add(String.valueOf(str(a.get("db_username"))).toUpperCase());
            else if (proc.endsWith("disable_db_access"))
                us.remove(String.valueOf(str(a.get("db_username"))).toUpperCase());
            return;
        }
        case "dbms_aq.bind_agent":
        case "dbms_aq.unbind_agent":
        {
            Object[] ag = agent(a.get("agent"), cx);
            String k = String.valueOf(ag[0]).toUpperCase() + "@" + (ag[1] == null ? "" : ((String) ag[1]).toUpperCase());
            if (proc.endsWith(".bind_agent"))
                bound.add(k);
            else if (!bound.remove(k))
                throw err(24088, "AQ Agent " + ag[0] + " does not exist");
            return;
        }
        case "dbms_aqin.aq$_jms_enqueue_text_message":
        case "dbms_aqin.aq$_jms_enqueue_bytes_message":
        case "dbms_aqin.aq$_jms_enqueue_map_message":
        case "dbms_aqin.aq$_jms_enqueue_stream_message":
        case "dbms_aqin.aq$_jms_enqueue_object_message":
        case "dbms_aqin.aq$_enqueue_obj":
        case "dbms_aqin.aq$_enqueue_obj_no_recpl":
        {
            Msg m = msg(a);
            String body = proc.startsWith("dbms_aqin.aq$_enqueue_obj") ? "object_user_data" : proc.substring(proc.indexOf("enqueue_") + 8);
            enqueue(c, a.get("queue_name"), 24010, a.get(body), m, a.get("recipients"), a.get("transformation"));
            a.set("msgid", m.id);
            return;
        }
        case "dbms_aq.enqueue":
        {
            Map<?, ?> p = (Map<?, ?>) a.get("message_properties");
            Msg m = msg(p::get);
            Map<?, ?> o = (Map<?, ?>) a.get("enqueue_options");
            enqueue(c, a.get("queue_name"), 25205, a.get("payload"), m, p.get("recipient_list"), o.get("transformation"));
            a.set("msgid", m.id);
            return;
        }
        case "dbms_aqin.aq$_dequeue_in":
        {
            Dlv d = dequeue(c, st, a.get("queue_name"), 24010, a);
            Msg m = d.m;
            Object[] out = { "enq_time", m.enqTime, "state", state(m), "msgid_out", m.id, "correlation_out", m.corr,
                "priority", m.priority, "delay", m.delay, "expiration", m.expiration, "attempts", d.attempts,
                "exception_queue", m.excq, "sender_name", m.sname, "sender_addr", m.saddr, "sender_protocol", m.sproto,
                "original_msgid", m.omsgid, "payload", num(a.get("dequeue_mode"), 3) == 4 ? null : m.payload,
                "signature_out", m.sig };
            for (int i = 0; i < out.length; i += 2)
                a.set((String) out[i], out[i + 1]);
            return;
        }
        case "dbms_aq.dequeue":
        {
            Map<?, ?> o = (Map<?, ?>) a.get("dequeue_options");
            Dlv d = dequeue(c, st, a.get("queue_name"), 25205, o::get);
            Msg m = d.m;
            Map<String, Object> p = new HashMap<>();
            Object[] v = { "priority", m.priority, "delay", m.delay, "expiration", m.expiration, "correlation", m.corr,
                "attempts", d.attempts, "exception_queue", m.excq, "enqueue_time", m.enqTime, "state", state(m),
                "original_msgid", m.omsgid };
            for (int i = 0; i < v.length; i += 2)
                p.put((String) v[i], v[i + 1]);
            a.set("message_properties", p);
            a.set("payload", num(o.get("dequeue_mode"), 3) == 4 ? null : m.payload);
            a.set("msgid", m.id);
            return;
        }
        case "dbms_aqjms.subscriber_exists":
        {
            Queue q = queue(c, a.get("queue"), 24010);
            Object[] ag = agent(a.get("subscriber"), cx);
            Sub s = findSub(q, (String) ag[0], (String) ag[1], false);
            a.set("protocol_out", s == null ? null : BigDecimal.valueOf(s.protocol));
            a.set("address_out", s == null ? null : s.address);
            a.set("rule_out", s == null ? null : s.rule);
            a.set("trans_out", null);
            a.set("exists", BigDecimal.valueOf(s == null ? 0 : 1));
            return;
        }
        case "dbms_aqjms.aq$_add_subscriber":
        case "dbms_aqjms.aq$_alter_subscriber":
        case "dbms_aqjms.aq$_remove_subscriber":
        {
            Queue q = queue(c, a.get("queue"), 24010);
            Object[] ag = agent(a.get("subscriber"), cx);
            boolean add = proc.endsWith("add_subscriber");
            Sub s = findSub(q, (String) ag[0], (String) ag[1], add);
            if (add ? s != null : s == null)
                throw err(add ? 24034 : 24035, add ? "application " + ag[0] + " is already a subscriber for queue " + q.full()
                    : "AQ agent " + ag[0] + " is not a subscriber for queue " + q.full());
            if (proc.endsWith("remove_subscriber"))
            {
                q.subs.remove(s);
                for (Msg m : new ArrayList<>(q.msgs))
                    for (Dlv d : new ArrayList<>(m.dlvs))
                        if (s.name.equalsIgnoreCase(d.consumer) && Objects.equals(upper(s.address), upper(d.address)))
                            drop(d);
                return;
            }
            String rule = str(a.get("rule"));
            checkRule(rule);
            noTransformation(a.get("transformation"));
            if (add)
            {
                s = new Sub();
                s.name = (String) ag[0];
                s.address = (String) ag[1];
                s.protocol = (Integer) ag[2];
                q.subs.add(s);
            }
            s.rule = rule;
            return;
        }
        case "dbms_aqjms.aq$_register":
        case "dbms_aqjms.aq$_unregister":
        {
            String sub = String.valueOf(str(a.get("subscription"))).toUpperCase();
            String port = String.valueOf(num(a.get("port"), 0));   // the stand-in notifies on the loopback address
            regs.removeIf(r -> r[0].equals(sub) && r[1].equals(port));
            if (proc.endsWith("aq$_register"))
                regs.add(new String[] { sub, port });
            return;
        }
        case "dbms_aqjms.aq$_get_trans_type":
            throw err(1403, "no data found");
        }
    }

    private void dropQueue(Queue q)
    {
        queues.remove(q.full());
        q.msgs.clear();
        q.subs.clear();
        q.enq = q.deq = false;
        regs.removeIf(r -> r[0].equalsIgnoreCase(q.full()) || r[0].toUpperCase().startsWith(q.full() + ":"));
        schedules.removeIf(k -> k.startsWith(q.full() + "|"));
        grants.values().forEach(g -> g.removeIf(p -> p.endsWith("|" + q.full())));
        notifyAll();
    }
}
