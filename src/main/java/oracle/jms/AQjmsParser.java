package oracle.jms;

import java.io.InputStream;
import java.util.Vector;

/**
 * This class turns a JMS message selector into an AQ rule: the SQL
 * condition over the queue table row <code>tab</code> that serves as the
 * rule of a durable subscriber and as the dequeue condition of a receiver.
 * The input is the selector followed by ";" (AQjmsSelector adds it).
 * <pre>
 * JMS selector                      AQ rule
 * ------------                      -------
 * JMSMessageID                      'ID:' || RAWTOHEX(tab.msgid)
 * JMSCorrelationID                  tab.corrid
 * JMSPriority                       tab.priority, or (9 - tab.priority) in
 *                                   J2EE compliant mode, where the producer
 *                                   stores AQjmsMessage.toJMSPriority(p)
 * JMSTimestamp                      ROUND((tab.enq_time - TO_DATE('1970-01-01',
 *                                   'YYYY-MM-DD')) * 86400000)
 * JMSType                           tab.user_data.header.type
 * JMSDeliveryMode                   DECODE(&lt;JMS_OracleDeliveryMode&gt;, '2',
 *                                   'PERSISTENT', '1', 'NON_PERSISTENT'),
 *                                   the string property the producer sets
 * JMSXUserID, JMSXAppID,            tab.user_data.header.userid, .appid,
 * JMSXGroupID, JMSXGroupSeq         .groupid, .groupseq
 * JMSXDeliveryCount                 (tab.retry_count + 1)
 * JMS_OracleDelay                   tab.delay
 * JMS_OracleExcpQ                   tab.exception_queue
 * other JMS_Oracle... names         tab.user_data.header.get_string_property('name')
 * a user property name, as          tab.user_data.header.get_string_property('name')
 *   string, number or boolean       tab.user_data.header.get_number_property('name')
 *                                   tab.user_data.header.get_boolean_property_as_int('name')
 * 'text' ('' for a quote)           'text' ('' for a quote)
 * 57, 57L, 7.5, 7E3, 7.5f           57, 57, 7.5, 7E3, 7.5
 * TRUE, FALSE                       1, 0
 * a boolean value b as condition    b = 1
 * x IS [NOT] NULL, x a property     (&lt;x as string&gt; IS NULL AND &lt;x as number&gt; IS NULL
 *                                   AND &lt;x as boolean&gt; IS NULL), (... IS NOT NULL OR ...)
 * OR AND NOT = &lt;&gt; &lt; &lt;= &gt; &gt;= + - * / ( )   the same
 * [NOT] LIKE p [ESCAPE e], [NOT] IN ('a', ...), [NOT] BETWEEN a AND b,
 * IS [NOT] NULL                     the same
 * </pre>
 * The type of a user property comes from what it meets: a number, an
 * arithmetic operator, BETWEEN or &lt; &lt;= &gt; &gt;= make it a number; a string,
 * LIKE or IN a string; TRUE, FALSE, NOT, AND, OR a boolean. Two
 * properties compared by = or &lt;&gt; are compared as strings. String and
 * boolean values only take = and &lt;&gt;. A selector that does not parse or
 * mixes types raises ParseException.
 * The rule is the same for the JMS payload types (kind 1) and for
 * SYS.ANYDATA queues (kind 3), whose header the rule cannot reach.
 */
public class AQjmsParser implements AQjmsDeqSelConstants
{
  /* the types of an expression */
  static final int T_PROPERTY = 0;   // a user property, type not known yet
  static final int T_NUMBER = 1;
  static final int T_STRING = 2;
  static final int T_BOOLEAN = 3;    // a boolean value, 1 or 0
  static final int T_CONDITION = 4;  // a condition

  /**
   * Prefix of the header attributes and the property calls on the queue table row.
   */
  static final String HEADER = "tab.user_data.header.";

  /* An expression read so far: its rule text and type, or the name of a
   * user property whose type is not known yet. */
  static final class Expr
  {
    /**
     * For T_PROPERTY this holds the bare property name, not rule text; value() turns it into a
     * call once a type is known.
     */
    String sql;
    int    type;

    Expr(String sql, int type)
    {
      this.sql = sql;
      this.type = type;
    }
  }

  /* payload kind of the destination: the rule does not depend on it */
  void setDestPayloadType(int dest_pload_type)
  {
  }

  /* the rule term of a JMS header name, or null for a user property */
  static Expr header(String name)
  {
    if (name.equals("JMSMessageID"))
      return new Expr("'ID:' || RAWTOHEX(tab.msgid)", T_STRING);
    if (name.equals("JMSCorrelationID"))
      return new Expr("tab.corrid", T_STRING);
    // The rule reads 9 - tab.priority in this mode, so a stored 2 compares as 7.
    if (name.equals("JMSPriority"))
      return new Expr(AQjmsConstants.isJ2eeCompliant() ? "(9 - tab.priority)"
                      : "tab.priority", T_NUMBER);
    // Subtracting dates gives days, and 86400000 ms per day turns that into epoch milliseconds: an
    // enq_time 1.5 days after 1970-01-01 reads as 129600000.
    if (name.equals("JMSTimestamp"))
      return new Expr("ROUND((tab.enq_time - TO_DATE('1970-01-01', "
                      + "'YYYY-MM-DD')) * 86400000)", T_NUMBER);
    if (name.equals("JMSType"))
      return new Expr(HEADER + "type", T_STRING);
    if (name.equals("JMSDeliveryMode"))
      return new Expr("DECODE(" + property("JMS_OracleDeliveryMode", T_STRING)
                      + ", '2', 'PERSISTENT', '1', 'NON_PERSISTENT')", T_STRING);
    if (name.equals("JMSXUserID"))
      return new Expr(HEADER + "userid", T_STRING);
    if (name.equals("JMSXAppID"))
      return new Expr(HEADER + "appid", T_STRING);
    if (name.equals("JMSXGroupID"))
      return new Expr(HEADER + "groupid", T_STRING);
    if (name.equals("JMSXGroupSeq"))
      return new Expr(HEADER + "groupseq", T_NUMBER);
    if (name.equals("JMSXDeliveryCount"))
      return new Expr("(tab.retry_count + 1)", T_NUMBER);
    if (name.equals("JMS_OracleDelay"))
      return new Expr("tab.delay", T_NUMBER);
    if (name.equals("JMS_OracleExcpQ"))
      return new Expr("tab.exception_queue", T_STRING);
    // Must stay after the named JMS_Oracle headers above, which would otherwise be read as string
    // properties.
    if (name.startsWith("JMS_Oracle"))
      return new Expr(property(name, T_STRING), T_STRING);
    // Null tells Primary to keep the name as a property of unknown type.
    return null;
  }

  /* the rule term reading user property name as a value of type */
  static String property(String name, int type)
  {
    if (type == T_NUMBER)
      return HEADER + "get_number_property('" + name + "')";
    if (type == T_BOOLEAN)
      return HEADER + "get_boolean_property_as_int('" + name + "')";
    // Any other type, T_STRING in practice, reads the string form.
    return HEADER + "get_string_property('" + name + "')";
  }

  /* the text of e as a value of type */
  String value(Expr e, int type) throws ParseException
  {
    // A property takes whatever type the context asks for, but a known type must match exactly
    // with no conversion, so 1 = TRUE raises.
    if (e.type == T_PROPERTY)
      return property(e.sql, type);
    if (e.type != type)
      throw typeError();
    return e.sql;
  }

  /* the text of e as a condition */
  String condition(Expr e) throws ParseException
  {
    if (e.type == T_CONDITION)
      return e.sql;
    // Only a boolean or a property becomes a condition, by comparing with 1: TRUE gives 1 = 1, a
    // bare property x gives the boolean property call = 1.
    return value(e, T_BOOLEAN) + " = 1";
  }

  ParseException typeError()
  {
    // The position is that of the last consumed token at the time of the check.
    return new ParseException("Type mismatch in selector at line " +
                              token.beginLine + ", column " +
                              token.beginColumn + " (" + token.image + ")");
  }

  final public String SubscriberRule() throws ParseException
  {
    AQjmsOracleDebug.trace(4, "AQjmsParser.SubscriberRule", "entry");
    // The whole selector must be a condition or a boolean; a bare number or string raises a type
    // error.
    String rule = condition(OrExpression());
    // The selector must end with the ';' that AQjmsSelector appends and then the input, so
    // trailing text is a parse error.
    jj_consume_token(SEMICOLON);
    jj_consume_token(EOF);
    AQjmsOracleDebug.trace(5, "AQjmsParser.SubscriberRule", "rule: " + rule);
    return rule;
  }

  final public Expr OrExpression() throws ParseException
  {
    Expr e = AndExpression();
    label_1:
    while (true)
    {
      switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
      {
        case OR:
          break;
        default:
          jj_la1[0] = jj_gen;
          break label_1;
      }
      jj_consume_token(OR);
      // The left side is converted before the right is parsed, so a type error in it is reported
      // at the OR.
      String left = condition(e);
      e = new Expr(left + " OR " + condition(AndExpression()), T_CONDITION);
    }
    return e;
  }

  final public Expr AndExpression() throws ParseException
  {
    Expr e = NotExpression();
    label_2:
    while (true)
    {
      switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
      {
        case AND:
          break;
        default:
          jj_la1[1] = jj_gen;
          break label_2;
      }
      jj_consume_token(AND);
      String left = condition(e);
      e = new Expr(left + " AND " + condition(NotExpression()), T_CONDITION);
    }
    return e;
  }

  final public Expr NotExpression() throws ParseException
  {
    switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
    {
      case NOT:
        jj_consume_token(NOT);
        // NOT binds tighter than AND and may repeat: NOT NOT x is accepted.
        return new Expr("NOT " + condition(NotExpression()), T_CONDITION);
      default:
        jj_la1[2] = jj_gen;
        return Predicate();
    }
  }

  final public Expr Predicate() throws ParseException
  {
    Expr e = ArithExpression();
    String op;
    boolean not = false;

    // jj_ntk is -1 when the next token has not been peeked yet; jj_ntk() peeks without consuming.
    switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
    {
      case EQ:
      case NE:
      case LT:
      case LE:
      case GT:
      case GE:
        // The six comparison operators are spelled the same in SQL, so the token image is copied.
        op = getNextToken().image;
        return Comparison(e, op, ArithExpression());
      case IS:
        jj_consume_token(IS);
        switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
        {
          case NOT:
            jj_consume_token(NOT);
            not = true;
            break;
          default:
            jj_la1[3] = jj_gen;
        }
        jj_consume_token(NULL);
        // A condition has no null test; only values and properties do.
        if (e.type == T_CONDITION)
          throw typeError();
        if (e.type != T_PROPERTY)
          return new Expr(e.sql + (not ? " IS NOT NULL" : " IS NULL"),
                          T_CONDITION);
        // A property of unknown type may be stored as any of the three, so IS NOT NULL holds if
        // any reading exists and IS NULL only if none does.
        if (not)
          return new Expr("(" + property(e.sql, T_STRING) + " IS NOT NULL OR "
                          + property(e.sql, T_NUMBER) + " IS NOT NULL OR "
                          + property(e.sql, T_BOOLEAN) + " IS NOT NULL)",
                          T_CONDITION);
        return new Expr("(" + property(e.sql, T_STRING) + " IS NULL AND "
                        + property(e.sql, T_NUMBER) + " IS NULL AND "
                        + property(e.sql, T_BOOLEAN) + " IS NULL)", T_CONDITION);
      // NOT here may only precede BETWEEN, IN or LIKE; anything else fails in the switch below.
      case NOT:
        jj_consume_token(NOT);
        not = true;
        break;
      case BETWEEN:
      case IN:
      case LIKE:
        break;
      default:
        jj_la1[4] = jj_gen;
        return e;
    }

    // The separator, " NOT " or " ", spliced between the operand and the keyword.
    String left = (not ? " NOT " : " ");
    switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
    {
      case BETWEEN:
        jj_consume_token(BETWEEN);
        // BETWEEN makes the operand and both bounds numbers: x BETWEEN 1 AND 5 reads x through
        // get_number_property.
        left = value(e, T_NUMBER) + left + "BETWEEN ";
        String low = value(ArithExpression(), T_NUMBER);
        jj_consume_token(AND);
        return new Expr(left + low + " AND " +
                        value(ArithExpression(), T_NUMBER), T_CONDITION);
      case IN:
        jj_consume_token(IN);
        // IN takes a string operand and one or more string literals, copied with their quotes; the
        // doubled quote is the same escape in SQL.
        left = value(e, T_STRING) + left + "IN (";
        jj_consume_token(LPAREN);
        left += jj_consume_token(STRING_LITERAL).image;
        label_3:
        while (true)
        {
          switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
          {
            case COMMA:
              break;
            default:
              jj_la1[5] = jj_gen;
              break label_3;
          }
          jj_consume_token(COMMA);
          left += ", " + jj_consume_token(STRING_LITERAL).image;
        }
        jj_consume_token(RPAREN);
        return new Expr(left + ")", T_CONDITION);
      case LIKE:
        jj_consume_token(LIKE);
        // Pattern and escape must be string literals and are copied as written, wildcards
        // included.
        left = value(e, T_STRING) + left + "LIKE " +
               jj_consume_token(STRING_LITERAL).image;
        switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
        {
          case ESCAPE:
            jj_consume_token(ESCAPE);
            left += " ESCAPE " + jj_consume_token(STRING_LITERAL).image;
            break;
          default:
            jj_la1[6] = jj_gen;
        }
        return new Expr(left, T_CONDITION);
      default:
        jj_la1[7] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
  }

  /* left op right; the type of a known side decides the other's */
  Expr Comparison(Expr left, String op, Expr right) throws ParseException
  {
    // A known left type wins, else the right's: x = 'a' compares strings, 3 < x numbers.
    int type = (left.type != T_PROPERTY) ? left.type : right.type;
    boolean equality = op.equals("=") || op.equals("<>");

    // Two properties: = and <> compare them as strings, the other operators as numbers.
    if (type == T_PROPERTY)
      type = equality ? T_STRING : T_NUMBER;
    // Conditions are never compared, and strings and booleans take only = and <>.
    if (type == T_CONDITION || (type != T_NUMBER && !equality))
      throw typeError();
    return new Expr(value(left, type) + " " + op + " " + value(right, type),
                    T_CONDITION);
  }

  final public Expr ArithExpression() throws ParseException
  {
    Expr e = Term();
    label_4:
    while (true)
    {
      switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
      {
        case PLUS:
        case MINUS:
          break;
        default:
          jj_la1[8] = jj_gen;
          break label_4;
      }
      String op = getNextToken().image;
      // Arithmetic forces both sides to numbers; the left is converted before the right operand is
      // parsed.
      String left = value(e, T_NUMBER);
      e = new Expr(left + " " + op + " " + value(Term(), T_NUMBER), T_NUMBER);
    }
    return e;
  }

  final public Expr Term() throws ParseException
  {
    Expr e = Unary();
    label_5:
    while (true)
    {
      switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
      {
        case STAR:
        case SLASH:
          break;
        default:
          jj_la1[9] = jj_gen;
          break label_5;
      }
      String op = getNextToken().image;
      String left = value(e, T_NUMBER);
      e = new Expr(left + " " + op + " " + value(Unary(), T_NUMBER), T_NUMBER);
    }
    return e;
  }

  final public Expr Unary() throws ParseException
  {
    String s;
    switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
    {
      case PLUS:
        jj_consume_token(PLUS);
        return new Expr(value(Unary(), T_NUMBER), T_NUMBER);
      case MINUS:
        jj_consume_token(MINUS);
        s = value(Unary(), T_NUMBER);
        // A negated value that already starts with '-' is wrapped, since '--' would start an SQL
        // comment: - -5 gives -(-5).
        return new Expr(s.startsWith("-") ? "-(" + s + ")" : "-" + s, T_NUMBER);
      default:
        jj_la1[10] = jj_gen;
        return Primary();
    }
  }

  final public Expr Primary() throws ParseException
  {
    Token tok;
    Expr e;
    switch (jj_ntk == -1 ? jj_ntk() : jj_ntk)
    {
      case STRING_LITERAL:
        return new Expr(jj_consume_token(STRING_LITERAL).image, T_STRING);
      case EXACT_NUMERIC_LITERAL:
      case APPROXIMATE_NUMERIC_LITERAL:
        String s = getNextToken().image;
        // Java suffixes L, F and D are dropped for SQL: 57L gives 57, 7.5f gives 7.5.
        char last = Character.toUpperCase(s.charAt(s.length() - 1));
        if (last == 'L' || last == 'F' || last == 'D')
          s = s.substring(0, s.length() - 1);
        return new Expr(s, T_NUMBER);
      case TRUE:
        jj_consume_token(TRUE);
        return new Expr("1", T_BOOLEAN);
      case FALSE:
        jj_consume_token(FALSE);
        return new Expr("0", T_BOOLEAN);
      case JMSMESSAGEID:
      case JMSCORRELATIONID:
      case IDENTIFIER:
        tok = getNextToken();
        e = header(tok.image);
        return (e != null) ? e : new Expr(tok.image, T_PROPERTY);
      case LPAREN:
        jj_consume_token(LPAREN);
        e = OrExpression();
        jj_consume_token(RPAREN);
        // A parenthesized property stays untyped and unwrapped so the outer context still picks
        // its type: (x) > 3 reads x as a number.
        return (e.type == T_PROPERTY) ? e : new Expr("(" + e.sql + ")", e.type);
      default:
        jj_la1[11] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
  }

  public AQjmsDeqSelTokenManager token_source;
  ASCII_CharStream jj_input_stream;
  public Token token;
  public Token jj_nt;
  private int jj_ntk;
  private int jj_gen;
  /**
   * Per choice point, the jj_gen at which it last fell to its default; generateParseException
   * lists only those at the current jj_gen.
   */
  private int[] jj_la1 = new int[12];
  /* the tokens that may follow at each choice point, kinds 0-31 and 32-63 */
  static private int[] jj_la1_0 = {0x200, 0x100, 0x400, 0x400, 0x3f03c80,
    0x0, 0x8000, 0x1880, 0xc000000, 0x30000000, 0xc000000, 0x40070060};
  static private int[] jj_la1_1 = {0x0, 0x0, 0x0, 0x0, 0x0,
    0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0xe};

  public AQjmsParser(InputStream stream)
  {
    jj_input_stream = new ASCII_CharStream(stream, 1, 1);
    token_source = new AQjmsDeqSelTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 12; i++)
      jj_la1[i] = -1;
  }

  final private Token jj_consume_token(int kind) throws ParseException
  {
    Token oldToken;
    // Tokens form a linked list; a token already peeked by jj_ntk() is reused rather than read
    // again.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind)
    {
      jj_gen++;
      return token;
    }
    // On a mismatch the position stays on the last good token, and the wanted kind is kept for the
    // error message.
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  final public Token getNextToken()
  {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  final private int jj_ntk()
  {
    // Fetches the next token into the list without advancing token.
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  final public ParseException generateParseException()
  {
    jj_expentries.removeAllElements();
    boolean[] la1tokens = new boolean[36];
    if (jj_kind >= 0)
    {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 12; i++)
    {
      // Only choice points met since the last consumed token tell what was expected here.
      if (jj_la1[i] == jj_gen)
      {
        for (int j = 0; j < 32; j++)
        {
          if ((jj_la1_0[i] & (1<<j)) != 0)
            la1tokens[j] = true;
          if ((jj_la1_1[i] & (1<<j)) != 0)
            la1tokens[32+j] = true;
        }
      }
    }
    for (int i = 0; i < 36; i++)
    {
      if (la1tokens[i])
      {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++)
    {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }
}
