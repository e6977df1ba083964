// Part of the in-memory stand-in for the Oracle database / Oracle JDBC driver (no Oracle code used):
// a statement (plain, prepared or callable: one java.lang.reflect.Proxy implementing OracleCallableStatement),
// its IN binds and OUT values, the interpreter of anonymous PL/SQL blocks
// ([DECLARE decls] BEGIN proc(args); target := expr; ... END;) and the result sets of queries.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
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
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

class Stmt implements InvocationHandler
{
    /** A value in a block: the k-th ? (bind), a local variable or one of its fields, or a literal (TRUE, FALSE, NULL). */
    static class Ref
    {
        int bind;
        String var, field;
        Object lit;
    }

    final Conn c;
    final Object proxy;
    volatile boolean closed;
    private String sql;
    private List<Object[]> steps;                    // null for a query
    private final Map<String, String> decls = new LinkedHashMap<>();
    private Object[] in = new Object[1], out = new Object[1];
    private Object rs;
    private List<String> tokens;
    private int pos;

    Stmt(Conn c, String sql) throws SQLException
    {
        this.c = c;
        proxy = Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] { OracleCallableStatement.class }, this);
        if (sql != null)
            prepare(sql);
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
        // An index of 0 is stored without complaint, and an index beyond the last ? fails with
        // ArrayIndexOutOfBoundsException in this stub, whereas the Oracle driver rejects both with
        // an SQLException for an invalid column index.
        if (n.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer)
        {
            in[(Integer) a[0]] = n.equals("setNull") ? null : Database.datum(a[1], (java.sql.Connection) c.proxy);
            return null;
        }
        switch (n)
        {
        // The registered OUT type is ignored and no timeout is ever applied here, unlike the
        // Oracle driver, which records the type and cancels a statement that runs past its
        // timeout.
        case "registerOutParameter":
        case "setQueryTimeout":
            return null;
        case "clearParameters":
            Arrays.fill(in, null);
            return null;
        case "execute":
        case "executeQuery":
            run(a != null ? (String) a[0] : sql);
            if (n.equals("execute"))
                return rs != null;
            return rs != null ? rs : rows(new ArrayList<>());
        }
        if (n.startsWith("get") && a != null && a[0] instanceof Integer)
            return value(m, out[(Integer) a[0]], a, c);
        // Any other method, such as executeUpdate, addBatch or wasNull, throws
        // SQLFeatureNotSupportedException in this stub, though the Oracle driver supports them.
        throw new SQLFeatureNotSupportedException(n);
    }

    // ---------------------------------------------------------------- execution

    private void run(String text) throws SQLException
    {
        if (!Objects.equals(text, sql))
            prepare(text);
        Arrays.fill(out, null);
        rs = null;
        if (steps == null)
            rs = rows(c.db.select(c, sql, in));
        else
        {
            Map<String, Object> vars = new HashMap<>();
            // a DBMS_AQ record starts with no field set: the procedures default them
            for (Map.Entry<String, String> d : decls.entrySet())
                vars.put(d.getKey(), d.getValue().startsWith("dbms_aq.") ? new HashMap<String, Object>() : null);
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
    private void set(Ref r, Object v, Map<String, Object> vars)
    {
        if (r.bind > 0)
            out[r.bind] = v;
        else if (r.field == null)
            vars.put(r.var, v);
        else
            ((Map<String, Object>) vars.get(r.var)).put(r.field, v);
    }

    private Database.Args args(String proc, List<String> names, List<Ref> vals, Map<String, Object> vars) throws SQLException
    {
        String[] params = Database.PARAMS.get(proc);
        if (params == null)
            throw Database.err(6550, "PLS-00201: identifier '" + proc.toUpperCase() + "' must be declared");
        Map<String, Ref> by = new HashMap<>();
        for (int i = 0; i < vals.size(); i++)
            by.put(names.get(i) != null ? names.get(i) : params[i], vals.get(i));
        return new Database.Args()
        {
            public Object get(String n)
            {
                return by.containsKey(n) ? Stmt.this.get(by.get(n), vars) : null;
            }

            public void set(String n, Object v)
            {
                if (by.containsKey(n))
                    Stmt.this.set(by.get(n), v, vars);
            }
        };
    }

    // ---------------------------------------------------------------- parsing

    private void prepare(String text) throws SQLException
    {
        sql = text;
        steps = null;
        decls.clear();
        tokens = lex(text);
        int binds = 0;
        for (String x : tokens)
            if (x.startsWith("?"))
                binds++;
        in = new Object[binds + 1];
        out = new Object[binds + 1];
        // Only text whose first word is select runs as a query; anything else must parse as an
        // anonymous block, so an INSERT or UPDATE fails here with a PLS-00103 error, whereas the
        // Oracle driver executes such statements.
        if (tokens.get(0).equals("select"))
            return;
        pos = 0;
        steps = parse();
    }

    /** Tokens: lower-case words, ?k for the k-th bind, := and =>, single characters. */
    private static List<String> lex(String s)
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
            if (Character.isLetter(ch))
            {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0))
                    j++;
                t.add(s.substring(i, j).toLowerCase());
            }
            else if (ch == '?')
                t.add("?" + ++binds);
            else if (s.startsWith(":=", i) || s.startsWith("=>", i))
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
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() throws SQLException
    {
        if (pos >= tokens.size())
            throw syntax("end-of-file");
        return tokens.get(pos++);
    }

    private boolean accept(String s)
    {
        if (!peek().equals(s))
            return false;
        pos++;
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
        while (peek().equals(".") && pos + 1 < tokens.size() && word(tokens.get(pos + 1)))
        {
            pos++;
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
                            boolean named = word(peek()) && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("=>");
                            names.add(named ? next() : null);
                            if (named)
                                pos++;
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
        return s;
    }

    private Ref expr() throws SQLException
    {
        Ref r = new Ref();
        String x = next();
        if (x.startsWith("?"))
            r.bind = Integer.parseInt(x.substring(1));
        else if (x.equals("true") || x.equals("false"))
            r.lit = x.equals("true");
        else if (!x.equals("null"))
        {
            pos--;
            return ref(dotted());
        }
        return r;
    }

    /** A local variable or one of its fields. */
    private static Ref ref(String name)
    {
        String[] part = name.split("\\.", 2);
        Ref r = new Ref();
        r.var = part[0];
        r.field = part.length > 1 ? part[1] : null;
        return r;
    }

    // ---------------------------------------------------------------- values and result sets

    /** Converts a stored value to what the getter m returns (for getORAData etc. through the given factory). */
    static Object value(Method m, Object v, Object[] a, Conn c) throws Exception
    {
        Class<?> r = m.getReturnType();
        switch (m.getName())
        {
        case "getORAData":
            return v == null ? null : ((ORADataFactory) a[1]).create((Datum) v, v instanceof ARRAY ? OracleTypes.ARRAY : OracleTypes.STRUCT);
        case "getCustomDatum":
            return v == null ? null : ((CustomDatumFactory) a[1]).create((Datum) v, v instanceof ARRAY ? OracleTypes.ARRAY : OracleTypes.STRUCT);
        case "getAnyDataEmbeddedObject":
        case "getObject":
            return mapped(v, c);
        }
        if (v == null)
        {
            if (!r.isPrimitive())
                return null;
            v = BigDecimal.ZERO;
        }
        if (r == String.class)
            return v instanceof String ? v : Database.str(v);
        if (r == int.class)
            return Database.num(v, 0);
        if (r == long.class)
            return Database.dec(v).longValue();
        if (r == double.class)
            return Database.dec(v).doubleValue();
        if (r == Timestamp.class && v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        if (r.isInstance(v))
            return v;
        throw Database.err(17004, "Invalid column type");
    }

    /** A STRUCT as the class the connection's type map names for its type (ORAData factory or SQLData), else the STRUCT. */
    private static Object mapped(Object v, Conn c) throws Exception
    {
        if (!(v instanceof STRUCT))
            return v;
        STRUCT s = (STRUCT) v;
        Class<?> cls = c.typeMap.get(s.getSQLTypeName());
        if (cls == null)
            return v;
        Object f;
        try
        {
            f = cls.getMethod("getFactory").invoke(null);
        }
        catch (NoSuchMethodException e)
        {
            f = cls.getDeclaredConstructor().newInstance();
        }
        if (f instanceof ORADataFactory)
            return ((ORADataFactory) f).create(s, OracleTypes.STRUCT);
        if (f instanceof CustomDatumFactory)
            return ((CustomDatumFactory) f).create(s, OracleTypes.STRUCT);
        if (f instanceof SQLData)
        {
            Object[] attrs = s.getAttributes();
            int[] i = { 0 };
            ((SQLData) f).readSQL((SQLInput) Proxy.newProxyInstance(Stmt.class.getClassLoader(), new Class<?>[] { SQLInput.class },
                (px, m, a) -> value(m, attrs[i[0]++], a, c)), s.getSQLTypeName());
            return f;
        }
        return v;
    }

    private Object rows(List<Object[]> rows)
    {
        int[] at = { -1 };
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
            // Closing does nothing in this stub, so next and the getters keep working afterwards,
            // unlike the Oracle driver, whose closed result set throws an SQLException; closing
            // the statement does not close it either.
            case "close":
                return null;
            case "next":
                return ++at[0] < rows.size();
            }
            if (n.startsWith("get") && a != null && a[0] instanceof Integer)
                return value(m, rows.get(at[0])[(Integer) a[0] - 1], a, c);
            throw new SQLFeatureNotSupportedException(n);
        });
    }
}
