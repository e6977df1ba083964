// Part of the in-memory stand-in for the Oracle database: evaluates AQ rules and dequeue conditions.
package oracle.jdbc.driver;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import oracle.jdbc.util.RepConversion;
import oracle.sql.ARRAY;
import oracle.sql.NUMBER;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;

/**
 * Evaluates a rule or dequeue condition, an SQL condition, over one queue-table row: the language
 * oracle.jms.AQjmsParser writes (see its class comment) and the plain conditions users write in
 * ADT rules.
 * <pre>
 * condition  OR AND NOT, with SQL's three-valued logic; ( )
 * predicate  e op e (= &lt;&gt; != ^= &lt; &lt;= &gt; &gt;=), e [NOT] LIKE e [ESCAPE e], e [NOT] IN (e, ...),
 *            e [NOT] BETWEEN e AND e, e IS [NOT] NULL
 * e          + - * / ||, unary + -, numbers, 'strings' ('' is NULL, as in Oracle), NULL,
 *            RAWTOHEX(e), ROUND(e[, n]), TO_DATE(s, 'YYYY-MM-DD[ HH24:MI:SS]'), DECODE(e, s, r, ..., [d])
 * columns    [tab.]msgid corrid priority delay expiration retry_count (row key "attempts") state
 *            enq_time exception_queue sender_name user_data
 * paths      tab.user_data.&lt;attribute&gt;... through the JMS types (SYS.AQ$_JMS_*_MESSAGE, AQ$_JMS_HEADER,
 *            AQ$_AGENT, AQ$_JMS_USERPROPERTY), and the header's get_string_property('n'),
 *            get_number_property('n'), get_boolean_property_as_int('n')
 * </pre>
 * The bare name JMSMessageID stands for msgid: AQjmsConsumer.purgeSeen passes the
 * condition JMSMessageID = '&lt;hex&gt;' as it is for ADT queues. Dates are java.sql.Timestamp instants; a
 * date minus a date is a number of days; TO_DATE reads its text in UTC. A condition that does not
 * parse or names what the row does not have raises SQLException 25452.
 */
public final class RuleEvaluator
{
    private static final Set<String> COLUMNS = Set.of("msgid", "corrid", "priority", "delay", "expiration",
        "attempts", "state", "enq_time", "exception_queue", "sender_name", "user_data");
    private static final Map<String, List<String>> ATTRIBUTES = Map.of(
        "AQ$_JMS_HEADER", List.of("replyto", "type", "userid", "appid", "groupid", "groupseq", "properties"),
        "AQ$_AGENT", List.of("name", "address", "protocol"),
        "AQ$_JMS_USERPROPERTY", List.of("name", "type", "str_value", "num_value", "java_type"),
        "AQ$_JMS_TEXT_MESSAGE", List.of("header", "text_len", "text_vc", "text_lob"),
        "AQ$_JMS_BYTES_MESSAGE", List.of("header", "bytes_len", "bytes_raw", "bytes_lob"),
        "AQ$_JMS_MAP_MESSAGE", List.of("header", "bytes_len", "bytes_raw", "bytes_lob"),
        "AQ$_JMS_STREAM_MESSAGE", List.of("header", "bytes_len", "bytes_raw", "bytes_lob"),
        "AQ$_JMS_OBJECT_MESSAGE", List.of("header", "bytes_len", "bytes_raw", "bytes_lob"));
    private static final int BOOLEAN = 20; // AQjmsConstants.BOOLEAN, the java_type of a boolean property

    private final String text;
    private final Map<?, ?> row;
    private final List<String> tokens = new ArrayList<>(); // 'string', number, name, operator
    private int pos;

    private RuleEvaluator(String text, Map<?, ?> row) throws SQLException
    {
        this.text = text;
        this.row = row;
        tokenize();
    }

    /** True when the condition holds for the row; false when it is false or unknown. */
    public static boolean evaluate(String condition, Map row) throws SQLException
    {
        RuleEvaluator r = new RuleEvaluator(condition, row);
        Object v = r.or();
        if (r.pos < r.tokens.size())
            throw r.error("unexpected " + r.tokens.get(r.pos));
        return Boolean.TRUE.equals(r.truth(v));
    }

    // ---- tokens

    private void tokenize() throws SQLException
    {
        // Double-quoted identifiers and bind variables such as :x reach the invalid-character
        // error and raise 25452 here, though Oracle SQL accepts both.
        int i = 0, n = text.length();
        while (i < n)
        {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '\'')
            {
                StringBuilder s = new StringBuilder("'");
                for (i++; ; i++)
                {
                    if (i >= n)
                        throw error("unterminated string");
                    if (text.charAt(i) == '\'' && (i + 1 >= n || text.charAt(i + 1) != '\''))
                        break;
                    if (text.charAt(i) == '\'')
                        i++;
                    s.append(text.charAt(i));
                }
                i++;
                tokens.add(s.toString());
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
            {
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
                    i++;
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E'))
                {
                    i++;
                    if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-'))
                        i++;
                    while (i < n && Character.isDigit(text.charAt(i)))
                        i++;
                }
            }
            else if (Character.isLetter(c))
            {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$#".indexOf(text.charAt(i)) >= 0))
                    i++;
            }
            else if (i + 1 < n && List.of("<>", "!=", "^=", "<=", ">=", "||").contains(text.substring(i, i + 2)))
                i += 2;
            else if ("=<>+-*/(),.".indexOf(c) >= 0)
                i++;
            else
                throw error("invalid character " + c);
            tokens.add(text.substring(start, i));
        }
    }

    private String peek()
    {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t)
    {
        if (!peek().equalsIgnoreCase(t))
            return false;
        pos++;
        return true;
    }

    private void expect(String t) throws SQLException
    {
        if (!accept(t))
            throw error("expected " + t + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
    }

    private SQLException error(String why)
    {
        return Database.err(25452, "invalid rule condition: " + why + ": " + text);
    }

    // ---- conditions: Boolean, or null for unknown

    private Boolean truth(Object v) throws SQLException
    {
        if (v != null && !(v instanceof Boolean))
            throw error("not a condition: " + v);
        return (Boolean) v;
    }

    private Object or() throws SQLException
    {
        Object v = and();
        while (accept("OR"))
        {
            Boolean a = truth(v), b = truth(and());
            v = (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) ? Boolean.TRUE : (a == null || b == null) ? null : Boolean.FALSE;
        }
        return v;
    }

    private Object and() throws SQLException
    {
        Object v = not();
        while (accept("AND"))
            v = and3(truth(v), truth(not()));
        return v;
    }

    private static Boolean and3(Boolean a, Boolean b)
    {
        return (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) ? Boolean.FALSE : (a == null || b == null) ? null : Boolean.TRUE;
    }

    private static Boolean not3(Boolean a)
    {
        return a == null ? null : Boolean.valueOf(!a.booleanValue());
    }

    private Object not() throws SQLException
    {
        if (accept("NOT"))
            return not3(truth(not()));
        return predicate();
    }

    private Object predicate() throws SQLException
    {
        Object v = additive();
        String op = peek();
        if (List.of("=", "<>", "!=", "^=", "<", "<=", ">", ">=").contains(op))
        {
            pos++;
            Integer c = compare(v, additive());
            if (c == null)
                return null;
            switch (op)
            {
            case "=": return c == 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return c != 0;
            }
        }
        if (accept("IS"))
        {
            boolean not = accept("NOT");
            expect("NULL");
            return (v == null) != not;
        }
        boolean not = accept("NOT");
        Boolean b;
        if (accept("LIKE"))
        {
            Object pattern = additive();
            b = like(v, pattern, accept("ESCAPE") ? additive() : null);
        }
        else if (accept("IN"))
        {
            expect("(");
            b = Boolean.FALSE;
            do
            {
                Integer c = compare(v, additive());
                if (c == null && Boolean.FALSE.equals(b))
                    b = null;
                else if (c != null && c == 0)
                    b = Boolean.TRUE;
            }
            while (accept(","));
            expect(")");
        }
        else if (accept("BETWEEN"))
        {
            Integer low = compare(v, additive());
            expect("AND");
            Integer high = compare(v, additive());
            b = and3(low == null ? null : low >= 0, high == null ? null : high <= 0);
        }
        else if (not)
            throw error("expected LIKE, IN or BETWEEN after NOT");
        else
            return v;
        return not ? not3(b) : b;
    }

    /** Sign of a - b, or null if either is NULL. */
    private Integer compare(Object a, Object b) throws SQLException
    {
        if (a == null || b == null)
            return null;
        if (a instanceof BigDecimal || b instanceof BigDecimal)
            return number(a).compareTo(number(b));
        if (a instanceof byte[] || b instanceof byte[])
            return hex(a).compareTo(hex(b));
        if (a instanceof Timestamp && b instanceof Timestamp)
            return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String && b instanceof String)
            return Integer.signum(((String) a).compareTo((String) b));
        // Comparing a Timestamp with a String raises 932 here, whereas Oracle first converts the
        // string to a date using the session date format.
        throw Database.err(932, "inconsistent datatypes: " + a + ", " + b);
    }

    private Boolean like(Object v, Object pattern, Object escape) throws SQLException
    {
        if (v == null || pattern == null)
            return null;
        String p = string(pattern), esc = escape == null ? null : string(escape);
        if (esc != null && esc.length() != 1)
            throw Database.err(1425, "escape character must be character string of length 1");
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < p.length(); i++)
        {
            char c = p.charAt(i);
            if (esc != null && c == esc.charAt(0))
            {
                if (++i >= p.length())
                    throw Database.err(1424, "missing or illegal character following the escape character");
                re.append(Pattern.quote(String.valueOf(p.charAt(i))));
            }
            else if (c == '%')
                re.append(".*");
            else if (c == '_')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(string(v)).matches();
    }

    // ---- values: null, String, BigDecimal, byte[], Timestamp, STRUCT, ARRAY

    private Object additive() throws SQLException
    {
        Object v = multiplicative();
        while (true)
        {
            if (accept("||"))
            {
                Object w = multiplicative();
                String s = (v == null ? "" : string(v)) + (w == null ? "" : string(w));
                v = s.isEmpty() ? null : s;
            }
            else if (accept("+"))
                v = arithmetic(v, '+', multiplicative());
            else if (accept("-"))
                v = arithmetic(v, '-', multiplicative());
            else
                return v;
        }
    }

    private Object multiplicative() throws SQLException
    {
        Object v = unary();
        while (true)
        {
            if (accept("*"))
                v = arithmetic(v, '*', unary());
            else if (accept("/"))
                v = arithmetic(v, '/', unary());
            else
                return v;
        }
    }

    private Object unary() throws SQLException
    {
        if (accept("-"))
            return arithmetic(BigDecimal.ZERO, '-', unary());
        if (accept("+"))
            return arithmetic(BigDecimal.ZERO, '+', unary());
        return primary();
    }

    private Object arithmetic(Object a, char op, Object b) throws SQLException
    {
        if (a == null || b == null)
            return null;
        if (op == '-' && a instanceof Timestamp && b instanceof Timestamp)
            return BigDecimal.valueOf(((Timestamp) a).getTime() - ((Timestamp) b).getTime())
                .divide(BigDecimal.valueOf(86400000L), MathContext.DECIMAL128);
        // A date plus or minus a number fails here: number() cannot read a Timestamp and raises
        // 1722. Oracle adds or subtracts that many days, so in Oracle enq_time + 1 is one day
        // later.
        BigDecimal x = number(a), y = number(b);
        switch (op)
        {
        case '+': return x.add(y);
        case '-': return x.subtract(y);
        case '*': return x.multiply(y);
        default:
            if (y.signum() == 0)
                throw Database.err(1476, "divisor is equal to zero");
            // DECIMAL128 keeps 34 significant digits, fewer than Oracle's NUMBER, so 1/3 gives
            // exactly 34 threes here.
            return x.divide(y, MathContext.DECIMAL128);
        }
    }

    private Object primary() throws SQLException
    {
        String t = peek();
        if (t.isEmpty())
            throw error("unexpected end");
        pos++;
        if (t.startsWith("'"))
            return t.length() == 1 ? null : t.substring(1);
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.')
            return number(t);
        if (t.equals("("))
        {
            Object v = or();
            expect(")");
            return v;
        }
        if (!Character.isLetter(t.charAt(0)) || List.of("AND", "OR", "NOT", "LIKE", "IN", "BETWEEN", "IS", "ESCAPE")
            .contains(t.toUpperCase()))
            throw error("unexpected " + t);
        if (t.equalsIgnoreCase("NULL"))
            return null;
        if (peek().equals("("))
            return function(t.toUpperCase(), arguments());
        return path(t);
    }

    private List<Object> arguments() throws SQLException
    {
        List<Object> args = new ArrayList<>();
        expect("(");
        if (!accept(")"))
        {
            do
                args.add(or());
            while (accept(","));
            expect(")");
        }
        return args;
    }

    private Object function(String name, List<Object> args) throws SQLException
    {
        Object a = args.isEmpty() ? null : args.get(0);
        switch (name)
        {
        case "RAWTOHEX":
            // A call with other than one argument gives NULL here, whereas Oracle raises ORA-00909
            // for a wrong argument count.
            return args.size() != 1 || a == null ? null : hex(a);
        case "ROUND":
            // Arguments after the second are ignored here, and a date argument raises 1722 because
            // number() cannot read a Timestamp. Oracle rounds a date to the nearest day and
            // rejects a third argument.
            return a == null ? null : number(a).setScale(args.size() > 1 ? number(args.get(1)).intValue() : 0,
                RoundingMode.HALF_UP);
        case "TO_DATE":
            if (a == null)
                return null;
            // Without a format, Oracle takes the session's NLS_DATE_FORMAT, but this stub always
            // uses YYYY-MM-DD HH24:MI:SS. Only YYYY, DD, HH24, MI and SS are rewritten for
            // SimpleDateFormat. MM works only because SimpleDateFormat also reads it as the month,
            // and other Oracle elements, such as MON, are not translated.
            String format = args.size() > 1 ? string(args.get(1)) : "YYYY-MM-DD HH24:MI:SS";
            SimpleDateFormat f = new SimpleDateFormat(format.replace("YYYY", "yyyy").replace("DD", "dd")
                .replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss"));
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try
            {
                return new Timestamp(f.parse(string(a)).getTime());
            }
            catch (ParseException | IllegalArgumentException e)
            {
                throw Database.err(1861, "literal does not match format string");
            }
        case "DECODE":
            for (int i = 1; i + 1 < args.size(); i += 2)
                if (a == null ? args.get(i) == null : args.get(i) != null && compare(a, args.get(i)) == 0)
                    return args.get(i + 1);
            return args.size() % 2 == 0 ? args.get(args.size() - 1) : null;
        default:
            // Any SQL function other than RAWTOHEX, ROUND, TO_DATE and DECODE, such as UPPER or
            // SUBSTR, raises 25452 here rather than being evaluated as Oracle would.
            throw error("unknown function " + name);
        }
    }

    /** A column, [tab.]column.attribute..., or a method call on a header at the end. */
    private Object path(String first) throws SQLException
    {
        String name = first;
        if (name.equalsIgnoreCase("tab") && accept("."))
            name = name();
        String column = name.toLowerCase();
        if (column.equals("retry_count"))
            column = "attempts";
        else if (column.equals("jmsmessageid"))
            column = "msgid";
        if (!COLUMNS.contains(column))
            throw error("invalid identifier " + name);
        Object v = value(row.get(column), null);
        while (accept("."))
        {
            name = name();
            if (peek().equals("("))
                return property(v, name.toLowerCase(), arguments());
            if (v == null)
                continue;
            if (!(v instanceof STRUCT))
                throw error(name + " is not an attribute of " + v);
            STRUCT s = (STRUCT) v;
            List<String> names = ATTRIBUTES.get(typeName(s));
            int i = names == null ? -1 : names.indexOf(name.toLowerCase());
            if (i < 0)
                throw error(name + " is not an attribute of " + s.getSQLTypeName());
            v = value(s.getAttributes()[i], s);
        }
        return v;
    }

    private String name() throws SQLException
    {
        String t = peek();
        if (t.isEmpty() || !Character.isLetter(t.charAt(0)))
            throw error("expected a name after .");
        pos++;
        return t;
    }

    private static String typeName(STRUCT s)
    {
        String n = s.getSQLTypeName().toUpperCase();
        return n.startsWith("SYS.") ? n.substring(4) : n;
    }

    /** get_string_property, get_number_property, get_boolean_property_as_int of a JMS header. */
    private Object property(Object header, String method, List<Object> args) throws SQLException
    {
        if (args.size() != 1 || !List.of("get_string_property", "get_number_property",
            "get_boolean_property_as_int").contains(method))
            throw error("unknown method " + method);
        if (header == null)
            return null;
        if (!(header instanceof STRUCT) || !typeName((STRUCT) header).equals("AQ$_JMS_HEADER"))
            throw error(method + " is not a method of " + header);
        STRUCT h = (STRUCT) header;
        Object list = value(h.getAttributes()[6], h);
        String wanted = string(args.get(0));
        if (!(list instanceof ARRAY))
            return null;
        for (Object e : ((ARRAY) list).getArray())
        {
            Object element = value(e, h);
            if (!(element instanceof STRUCT))
                throw error("a property is not a STRUCT: " + element);
            Object[] p = ((STRUCT) element).getAttributes(); // name, type, str_value, num_value, java_type
            if (!wanted.equals(p[0]))
                continue;
            String str = (String) value(p[2], null);
            Object num = value(p[3], null), javaType = value(p[4], null);
            boolean isBoolean = javaType != null && number(javaType).intValue() == BOOLEAN;
            if (method.equals("get_string_property"))
                return isBoolean ? null : str;
            if (method.equals("get_number_property"))
                return isBoolean ? null : num;
            if (!isBoolean)
                return null;
            boolean b = num != null ? number(num).signum() != 0 : Boolean.parseBoolean(str);
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    /** A stored value as the evaluator holds it; ORAData is taken as its Datum. */
    private static Object value(Object v, STRUCT owner) throws SQLException
    {
        if (v instanceof ORAData)
            v = ((ORAData) v).toDatum(owner == null ? null : owner.getJavaSqlConnection());
        if (v instanceof Integer || v instanceof Long || v instanceof Short)
            return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof NUMBER)
            return ((NUMBER) v).bigDecimalValue();
        if (v instanceof java.util.Date && !(v instanceof Timestamp))
            return new Timestamp(((java.util.Date) v).getTime());
        return "".equals(v) ? null : v;
    }

    private BigDecimal number(Object v) throws SQLException
    {
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Number)
            return new BigDecimal(v.toString());
        try
        {
            return new BigDecimal(((String) v).trim());
        }
        catch (RuntimeException e)
        {
            throw Database.err(1722, "invalid number: " + v);
        }
    }

    private String string(Object v) throws SQLException
    {
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        if (v instanceof byte[])
            return hex(v);
        if (v instanceof String)
            return (String) v;
        throw Database.err(932, "inconsistent datatypes: " + v);
    }

    private String hex(Object v) throws SQLException
    {
        return v instanceof byte[] ? RepConversion.bArray2String((byte[]) v) : string(v).toUpperCase();
    }
}
