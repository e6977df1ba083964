// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// a statement (plain, prepared or callable: one java.lang.reflect.Proxy implementing OracleCallableStatement),
// its IN binds and OUT values, the interpreter of anonymous PL/SQL blocks
// ([DECLARE decls] BEGIN proc(args); target := expr; ... END;) and the result sets of queries.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.Timestamp;
import java.util.*;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

class Stmt implements InvocationHandler
{
    /** A value in a block: the k-th ? (bind), a local variable or one of its fields, or a literal. */
    static class Ref
    {
        int bind;
        String var, field;
        Object lit;
    }

    private static final Map<String, String> RECORDS = Map.of(
        "dbms_aq.enqueue_options_t", "visibility=2,relative_msgid,sequence_deviation,transformation",
        "dbms_aq.dequeue_options_t", "consumer_name,dequeue_mode=3,navigation=3,visibility=2,wait=-1,msgid,correlation,"
            + "deq_condition,signature,transformation",
        "dbms_aq.message_properties_t", "priority=1,delay=0,expiration=-1,correlation,attempts=0,recipient_list,"
            + "exception_queue,enqueue_time,state,sender_id,original_msgid,signature,transaction_group,user_property");
    final Conn c;
    final Object proxy;
    volatile boolean closed;
    private String sql;
    private SQLException parseError;
    private List<Object[]> steps;                    // null for a query
    private final Map<String, String> decls = new LinkedHashMap<>();
    private Object[] in = new Object[1], out = new Object[1];
    private boolean wasNull;
    private Object rs;
    private List<String> t;
    private int p;

    Stmt(Conn c, String sql)
    {
        this.c = c;
        proxy = Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] { OracleCallableStatement.class }, this);
        if (sql != null)
            prepare(sql);
    }

    /** A record variable of a DBMS_AQ type with its defaults, or null for another type. */
    static Map<String, Object> record(String type)
    {
        String f = RECORDS.get(type);
        if (f == null)
            return null;
        Map<String, Object> r = new HashMap<>();
        for (String x : f.split(","))
            r.put(x.replaceAll("=.*", ""), x.contains("=") ? Integer.valueOf(x.replaceAll(".*=", "")) : null);
        return r;
    }

    public Object invoke(Object px, Method m, Object[] a) throws Throwable
    {
        String n = m.getName();
        switch (n)
        {
        case "toString":
            return "Statement " + sql;
        case "hashCode":
            return System.identityHashCode(px);
        case "equals":
            return px == a[0];
        case "isClosed":
            return closed;
        case "close":
            closed = true;
            synchronized (c.db)
            {
                c.db.notifyAll();
            }
            return null;
        }
        if (closed || c.closed)
            throw c.closed ? Database.err(17008, "Closed Connection") : Database.err(17009, "Closed Statement");
        if (n.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer)
        {
            int i = index((Integer) a[0], in.length);
            in[i] = n.equals("setNull") ? null : Database.datum(a[1], (java.sql.Connection) c.proxy);
            return null;
        }
        switch (n)
        {
        case "registerOutParameter":
            index((Integer) a[0], out.length);
            return null;
        case "clearParameters":
            Arrays.fill(in, null);
            return null;
        case "execute":
        case "executeQuery":
        case "executeUpdate":
            run(a != null && a.length > 0 ? (String) a[0] : sql);
            if (n.equals("execute"))
                return rs != null;
            if (n.equals("executeUpdate"))
                return 0;
            return rs != null ? rs : rows(new String[0], new ArrayList<>());
        case "getResultSet":
            return rs;
        case "getUpdateCount":
            return -1;
        case "getMoreResults":
            rs = null;
            return false;
        case "getConnection":
            return c.proxy;
        case "wasNull":
            return wasNull;
        case "getQueryTimeout":
        case "getMaxRows":
            return 0;
        case "setQueryTimeout":
        case "setMaxRows":
        case "setFetchSize":
        case "setEscapeProcessing":
        case "clearWarnings":
        case "getWarnings":
            return null;
        }
        if (n.startsWith("get") && a != null && a.length >= 1 && a[0] instanceof Integer)
        {
            Object v = out[index((Integer) a[0], out.length)];
            wasNull = v == null;
            return value(m, v, a, c);
        }
        throw new SQLFeatureNotSupportedException(n);
    }

    private static int index(int i, int n) throws SQLException
    {
        if (i < 1 || i >= n)
            throw Database.err(17003, "Invalid column index");
        return i;
    }

    // ---------------------------------------------------------------- execution

    private void run(String text) throws SQLException
    {
        if (!Objects.equals(text, sql))
            prepare(text);
        if (parseError != null)
            throw parseError;
        Arrays.fill(out, null);
        rs = null;
        if (steps == null)
        {
            Object[] r = c.db.select(c, sql, in);
            @SuppressWarnings("unchecked")
            List<Object[]> rows = (List<Object[]>) r[1];
            rs = rows((String[]) r[0], rows);
        }
        else
        {
            Map<String, Object> vars = new HashMap<>();
            for (Map.Entry<String, String> d : decls.entrySet())
                vars.put(d.getKey(), record(d.getValue()));
            for (Object[] s : steps)
                if (s[0] instanceof Ref)
                    set((Ref) s[0], get((Ref) s[1], vars), vars);
                else
                {
                    @SuppressWarnings("unchecked")
                    List<String> names = (List<String>) s[1];
                    @SuppressWarnings("unchecked")
                    List<Ref> vals = (List<Ref>) s[2];
                    c.db.call(c, this, (String) s[0], args((String) s[0], names, vals, vars));
                }
        }
        c.autoCommit();
    }

    private Object get(Ref r, Map<String, Object> vars)
    {
        if (r.bind > 0)
            return in[r.bind];
        if (r.var == null)
            return r.lit;
        Object v = vars.get(r.var);
        return r.field == null ? v : v instanceof Map ? ((Map<?, ?>) v).get(r.field) : null;
    }

    @SuppressWarnings("unchecked")
    private void set(Ref r, Object v, Map<String, Object> vars) throws SQLException
    {
        if (r.bind > 0)
            out[r.bind] = v;
        else if (r.var != null && r.field == null)
            vars.put(r.var, v);
        else if (r.var != null)
            ((Map<String, Object>) vars.get(r.var)).put(r.field, v);
        else
            throw Database.err(6550, "PLS-00363: expression cannot be used as an assignment target");
    }

    private Database.Args args(String proc, List<String> names, List<Ref> vals, Map<String, Object> vars) throws SQLException
    {
        String[] params = Database.PARAMS.get(proc);
        if (params == null)
            throw Database.err(6550, "PLS-00201: identifier '" + proc.toUpperCase() + "' must be declared");
        Map<String, Ref> by = new HashMap<>();
        for (int i = 0; i < vals.size(); i++)
        {
            String nm = names.get(i) != null ? names.get(i) : i < params.length ? params[i] : null;
            if (nm == null || !Arrays.asList(params).contains(nm) || by.put(nm, vals.get(i)) != null)
                throw Database.err(6550, "PLS-00306: wrong number or types of arguments in call to '" + proc.toUpperCase() + "'");
        }
        return new Database.Args()
        {
            public Object get(String n)
            {
                return by.containsKey(n) ? Stmt.this.get(by.get(n), vars) : null;
            }

            public void set(String n, Object v) throws SQLException
            {
                if (by.containsKey(n))
                    Stmt.this.set(by.get(n), v, vars);
            }
        };
    }

    // ---------------------------------------------------------------- parsing

    private void prepare(String text)
    {
        sql = text;
        steps = null;
        parseError = null;
        decls.clear();
        try
        {
            t = lex(text);
            int binds = 0;
            for (String x : t)
                if (x.startsWith("?"))
                    binds++;
            in = new Object[binds + 1];
            out = new Object[binds + 1];
            if (!t.isEmpty() && t.get(0).equals("select"))
                return;
            if (t.isEmpty() || !t.get(0).equals("begin") && !t.get(0).equals("declare"))
                throw Database.err(900, "invalid SQL statement");
            p = 0;
            steps = parse();
        }
        catch (SQLException e)
        {
            parseError = e;
        }
    }

    /** Tokens: lower-case words and numbers, 'string literals (with a leading quote), ?k for the k-th bind, symbols. */
    private static List<String> lex(String s) throws SQLException
    {
        List<String> t = new ArrayList<>();
        int binds = 0;
        for (int i = 0, n = s.length(); i < n;)
        {
            char ch = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(ch))
            {
                i++;
                continue;
            }
            if (ch == '\'')
            {
                StringBuilder b = new StringBuilder("'");
                for (;; j++)
                {
                    if (j >= n)
                        throw syntax("end-of-file");
                    if (s.charAt(j) == '\'' && (j + 1 >= n || s.charAt(j + 1) != '\''))
                        break;
                    b.append(s.charAt(j));
                    if (s.charAt(j) == '\'')
                        j++;
                }
                t.add(b.toString());
                j++;
            }
            else if (Character.isLetter(ch))
            {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0))
                    j++;
                t.add(s.substring(i, j).toLowerCase());
            }
            else if (Character.isDigit(ch))
            {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
                    j++;
                t.add(s.substring(i, j));
            }
            else if (ch == '?')
                t.add("?" + ++binds);
            else if (s.startsWith(":=", i) || s.startsWith("=>", i) || s.startsWith("<>", i) || s.startsWith("!=", i)
                     || s.startsWith("<=", i) || s.startsWith(">=", i))
                t.add(s.substring(i, ++j));
            else
                t.add(String.valueOf(ch));
            i = j;
        }
        return t;
    }

    private static SQLException syntax(String tok)
    {
        return Database.err(6550, "PLS-00103: Encountered the symbol \"" + tok.toUpperCase() + "\"");
    }

    private String peek()
    {
        return p < t.size() ? t.get(p) : "";
    }

    private String next() throws SQLException
    {
        if (p >= t.size())
            throw syntax("end-of-file");
        return t.get(p++);
    }

    private boolean accept(String s)
    {
        if (!peek().equals(s))
            return false;
        p++;
        return true;
    }

    private void expect(String s) throws SQLException
    {
        if (!accept(s))
            throw syntax(peek().isEmpty() ? "end-of-file" : peek());
    }

    private static boolean word(String s)
    {
        return !s.isEmpty() && Character.isLetter(s.charAt(0));
    }

    private String dotted() throws SQLException
    {
        if (!word(peek()))
            throw syntax(peek().isEmpty() ? "end-of-file" : peek());
        StringBuilder b = new StringBuilder(next());
        while (peek().equals(".") && p + 1 < t.size() && word(t.get(p + 1)))
        {
            p++;
            b.append('.').append(next());
        }
        return b.toString();
    }

    private List<Object[]> parse() throws SQLException
    {
        List<Object[]> s = new ArrayList<>();
        if (accept("declare"))
            while (!accept("begin"))
            {
                String v = dotted();
                StringBuilder type = new StringBuilder();
                while (!accept(";"))
                    type.append(next());
                decls.put(v, type.toString());
            }
        else
            expect("begin");
        while (!accept("end"))
        {
            if (peek().startsWith("?"))
            {
                Ref target = expr();
                expect(":=");
                s.add(new Object[] { target, expr() });
            }
            else
            {
                String name = dotted();
                if (accept(":="))
                    s.add(new Object[] { ref(name), expr() });
                else
                {
                    List<String> names = new ArrayList<>();
                    List<Ref> vals = new ArrayList<>();
                    if (accept("(") && !accept(")"))
                    {
                        do
                        {
                            boolean named = word(peek()) && p + 1 < t.size() && t.get(p + 1).equals("=>");
                            names.add(named ? next() : null);
                            if (named)
                                p++;
                            vals.add(expr());
                        }
                        while (accept(","));
                        expect(")");
                    }
                    s.add(new Object[] { name, names, vals });
                }
            }
            expect(";");
        }
        accept(";");
        if (p < t.size())
            throw syntax(peek());
        return s;
    }

    private Ref expr() throws SQLException
    {
        Ref r = new Ref();
        String x = next();
        if (x.startsWith("?"))
            r.bind = Integer.parseInt(x.substring(1));
        else if (x.startsWith("'"))
            r.lit = x.length() == 1 ? null : x.substring(1);
        else if (x.equals("-") && !peek().isEmpty() && Character.isDigit(peek().charAt(0)))
            r.lit = new BigDecimal(next()).negate();
        else if (Character.isDigit(x.charAt(0)))
            r.lit = new BigDecimal(x);
        else if (x.equals("true") || x.equals("false"))
            r.lit = x.equals("true");
        else if (!x.equals("null"))
        {
            p--;
            return ref(dotted());
        }
        return r;
    }

    private Ref ref(String name) throws SQLException
    {
        String[] part = name.split("\\.", 2);
        Ref r = new Ref();
        if (decls.containsKey(part[0]))
        {
            r.var = part[0];
            r.field = part.length > 1 ? part[1] : null;
            Map<String, Object> rec = record(decls.get(part[0]));
            if (r.field != null && (rec == null || !rec.containsKey(r.field)))
                throw Database.err(6550, "PLS-00302: component '" + r.field.toUpperCase() + "' must be declared");
            return r;
        }
        throw Database.err(6550, "PLS-00201: identifier '" + name.toUpperCase() + "' must be declared");
    }

    // ---------------------------------------------------------------- values and result sets

    /** Converts a stored value to what the getter m returns (for getORAData etc. through the given factory). */
    static Object value(Method m, Object v, Object[] a, Conn c) throws SQLException
    {
        Class<?> r = m.getReturnType();
        switch (m.getName())
        {
        case "getORAData":
            return v == null ? null : ((ORADataFactory) a[1]).create((Datum) v, v instanceof ARRAY ? 2003 : 2002);
        case "getCustomDatum":
            return v == null ? null : ((CustomDatumFactory) a[1]).create((Datum) v, v instanceof ARRAY ? 2003 : 2002);
        case "getAnyDataEmbeddedObject":
            return mapped(v, c.typeMap(), c);
        case "getObject":
            return a.length > 1 && a[1] instanceof Map ? mapped(v, (Map<?, ?>) a[1], c) : a.length > 1 ? v : mapped(v, c.typeMap(), c);
        }
        if (v == null)
        {
            if (!r.isPrimitive())
                return null;
            v = BigDecimal.ZERO;
        }
        if (r == String.class)
            return v instanceof String ? v : Database.str(v);
        if (r == int.class || r == Integer.class)
            return Database.num(v, 0);
        if (r == long.class || r == Long.class)
            return Database.dec(v).longValue();
        if (r == short.class)
            return Database.dec(v).shortValue();
        if (r == byte.class)
            return Database.dec(v).byteValue();
        if (r == double.class)
            return Database.dec(v).doubleValue();
        if (r == float.class)
            return Database.dec(v).floatValue();
        if (r == boolean.class)
            return Database.bool(v, false);
        if (r == BigDecimal.class)
            return Database.dec(v);
        if (r == Timestamp.class && v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        if (r == java.sql.Date.class && v instanceof java.util.Date)
            return new java.sql.Date(((java.util.Date) v).getTime());
        if (r.isInstance(v))
            return v;
        throw Database.err(17004, "Invalid column type");
    }

    /** A STRUCT as the class the type map names for its type (ORAData factory or SQLData), else the STRUCT. */
    private static Object mapped(Object v, Map<?, ?> map, Conn c) throws SQLException
    {
        if (!(v instanceof STRUCT))
            return v;
        STRUCT s = (STRUCT) v;
        Object cls = map.get(s.getSQLTypeName());
        if (!(cls instanceof Class))
            return v;
        try
        {
            Object f = null;
            try
            {
                Method g = ((Class<?>) cls).getMethod("getFactory");
                if (Modifier.isStatic(g.getModifiers()))
                    f = g.invoke(null);
            }
            catch (NoSuchMethodException e)
            {
                // no static factory: use an instance
            }
            if (f == null)
                f = ((Class<?>) cls).getDeclaredConstructor().newInstance();
            if (f instanceof ORADataFactory)
                return ((ORADataFactory) f).create(s, 2002);
            if (f instanceof CustomDatumFactory)
                return ((CustomDatumFactory) f).create(s, 2002);
            if (f instanceof SQLData)
            {
                Object[] attrs = s.getAttributes();
                int[] i = { 0 };
                Object[] last = { null };
                SQLInput input = (SQLInput) Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] { SQLInput.class },
                    (px, m, a) -> m.getName().equals("wasNull") ? last[0] == null
                        : value(m, last[0] = i[0] < attrs.length ? attrs[i[0]++] : null, a == null ? new Object[0] : a, c));
                ((SQLData) f).readSQL(input, s.getSQLTypeName());
                return f;
            }
            return v;
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException("cannot map " + s.getSQLTypeName() + " to " + cls + ": " + e, "99999", 17049, e);
        }
    }

    private Object rows(String[] cols, List<Object[]> rows)
    {
        int[] at = { -1 };
        boolean[] state = { false, false };   // closed, wasNull
        return Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] { OracleResultSet.class }, (px, m, a) -> {
            String n = m.getName();
            switch (n)
            {
            case "toString":
                return "ResultSet of " + sql;
            case "hashCode":
                return System.identityHashCode(px);
            case "equals":
                return px == a[0];
            case "close":
                state[0] = true;
                return null;
            case "isClosed":
                return state[0];
            }
            if (state[0])
                throw Database.err(17010, "Closed Resultset");
            switch (n)
            {
            case "next":
                return ++at[0] < rows.size();
            case "wasNull":
                return state[1];
            case "getStatement":
                return proxy;
            case "findColumn":
                return column(cols, a[0]);
            case "getWarnings":
            case "clearWarnings":
                return null;
            }
            if (n.startsWith("get") && a != null && a.length >= 1 && (a[0] instanceof Integer || a[0] instanceof String))
            {
                if (at[0] < 0 || at[0] >= rows.size())
                    throw Database.err(17011, "Exhausted Resultset");
                Object v = rows.get(at[0])[column(cols, a[0]) - 1];
                state[1] = v == null;
                return value(m, v, a, c);
            }
            throw new SQLFeatureNotSupportedException(n);
        });
    }

    private static int column(String[] cols, Object c) throws SQLException
    {
        if (c instanceof Integer)
            return index((Integer) c, cols.length + 1);
        for (int i = 0; i < cols.length; i++)
            if (cols[i].equalsIgnoreCase((String) c))
                return i + 1;
        throw Database.err(17006, "Invalid column name");
    }
}
