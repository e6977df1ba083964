/*
 * Parses one dequeue selector, either JMSMessageID = 'ID:...' or JMSCorrelationID followed by = or
 * LIKE, a quoted string and a semicolon. The parse returns the name of the matched header and
 * leaves its value in msg_id or corr_id. Tokens are pulled lazily from the token manager and
 * chained through Token.next, so lookahead and consumption share one list. jj_ntk caches the next
 * token's kind, and jj_gen counts consumed tokens. jj_la1 stores jj_gen at each choice point so
 * that a failure can report which token kinds were expected.
 */
package oracle.jms;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import oracle.jdbc.util.RepConversion;

/** This class parses the selectors for pure Java implemenation of JMS. */
class AQjmsDeqSel implements AQjmsDeqSelConstants {
  /**
   * msg_id is set only by a message-id parse and corr_id only by a correlation parse; ReInit
   * resets neither.
   */
  public byte [] msg_id = null;
  public String  corr_id = null;
  /**
   * token is the last consumed token, jj_nt the peeked one, and a jj_ntk of -1 means the next kind
   * has not been looked up yet.
   */
  public AQjmsDeqSelTokenManager token_source;
  ASCII_CharStream jj_input_stream;
  public Token token;
  public Token jj_nt;
  private int jj_ntk;
  private int jj_gen;

  /**
   * Command-line driver that parses a selector from the file named by the first argument or from
   * stdin, with tracing at level 5.
   */
  public static void main(String  args[]) throws ParseException {
    AQjmsDeqSel Parser = null;
    String out = null;

    AQjmsOracleDebug.setTraceLevel(5);
    AQjmsOracleDebug.setDebug(true);

    if (args.length < 1)
    {
      System.out.println("Reading from stdin");
      Parser = new AQjmsDeqSel(System.in);
    }
    else
    {
      try
      {
        Parser = new AQjmsDeqSel(new DataInputStream(new FileInputStream(args[0]))); 
      }
      catch (FileNotFoundException e)
      {
        System.out.println("File " + args[0] + " not found. Reading from stdin");
        // A missing file falls back to stdin instead of failing.
        Parser = new AQjmsDeqSel(System.in);
      }
    }

    if (args.length > 0)
     System.out.println("Reading from file: " + args[0]);

    // A syntax error propagates out of main as a ParseException; on success out is one of the two
    // literal header names.
    out = Parser.DequeueSelector();
    System.out.println("Parse Successful");
    if (out.equals("JMSCorrelationID"))
      System.out.println("Expression: " + out+ " " + Parser.corr_id);
    if (out.equals("JMSMessageID"))
      System.out.println("Expression: " + out+ " " +RepConversion.bArray2String(Parser.msg_id));
  }

  void setMessageID( Token tok ) throws ParseException
  {
    AQjmsOracleDebug.trace(4, "AQjmsDeqSel",
		           "setMessageID - entry");
    String str = tok.image;
    // Drops the first and last characters of the token, which for a string literal are its quotes.
    String s = str.substring(1,str.length() -1);


    AQjmsOracleDebug.println("AQjmsDeqSel.MessageID:" + s);
    // For the token 'ID:0A1B', s is "ID:0A1B" and the bytes of "0A1B" go to nibbles2bArray; a
    // value without the "ID:" prefix is rejected.
    if (s.startsWith("ID:"))
    {
      msg_id = RepConversion.nibbles2bArray((s.substring(3)).getBytes());
      AQjmsOracleDebug.trace(4, "AQjmsDeqSel",  
	        "setMessageID - exit");

    }
    else
    {
      AQjmsOracleDebug.trace(3, "AQjmsDeqSel",  
	        "setMessageID - parse exception");
      throw new ParseException("Invalid JMSMessageID in selector");
    }
      
  }

  void setCorrelationID( Token tok )
    throws ParseException
  {
    AQjmsOracleDebug.trace(4, "AQjmsDeqSel",
          "setCorrelationID - entry");

    String str = null;

    // Escapes are rewritten before the quotes are stripped. The parse does not record whether = or
    // LIKE was used, so corr_id is the same either way.
    str = checkForEscapeChars(tok.image);
    str = str.substring(1, str.length() -1);
    AQjmsOracleDebug.println("AQjmsDeqSel.CorrelationID:" + str);
    corr_id = str;
    AQjmsOracleDebug.trace(4, "AQjmsDeqSel",  
                           "setCorrelationID - exit");

  }

  /** 
   * This is a HACK to get over JavaCC's lack of
   * support for escape characters.
  */
  String checkForEscapeChars(String QuotedInput) 
  {
    // Turns each backslash-quote inside a quoted literal into two quotes and keeps every other
    // backslash as written. For 'a\'b' the content is a\'b: the backslash at index 1 is followed
    // by a quote, so "a" and two quotes are appended and start becomes 3; no further backslash is
    // found, so "b" is appended, giving 'a''b'. Null input and input of length two or less are
    // returned unchanged.
    int index = 0,
        start = 0;
    boolean more = true;
    String newQuotedString = null;
    
    StringBuffer input_buff = new StringBuffer();


    AQjmsOracleDebug.trace(5,
                           "AQjmsDeqSel.checkForEscapeChars",
			   "QuotedInput:  " + QuotedInput);

    if ((QuotedInput != null) && (QuotedInput.length()>2))
    {
      String content  = QuotedInput.substring(1, QuotedInput.length()-1);
      input_buff.append("\'");
       
      if ((content != null) && (content.length() > 0))
      {
        while (more)
        {
          index = content.indexOf("\\",start);  
          if (index == -1)
          {
            more = false;
            if (start == 0)
              input_buff.append(content);
            else
              input_buff.append(content.substring(start));
          
          } 
          else
          { 
            // The index check keeps charAt inside the string when a backslash is the last
            // character.
            if  ((index < content.length()-1) && (content.charAt(index+1)=='\''))
            {
              input_buff.append(content.substring(start,index));
              input_buff.append("\'");
              input_buff.append(content.charAt(index+1));
              start = index +2;
            }
            else
            {
              // A lone backslash is copied with the text before it, and scanning resumes just past
              // it.
              input_buff.append(content.substring(start,index+1));
              start = index +1;
            }  
            // The loop ends when start reaches the end, for example after a trailing
            // backslash-quote pair.
            if (start < content.length())
              more = true;
            else
              more = false;
          }
        }
      }
      else
      {
        // nothing between the quotes
        input_buff.append(content);
      }

      input_buff.append("\'");
      newQuotedString = input_buff.toString();
      AQjmsOracleDebug.trace(5, "AQjmsDeqSel.checkForEscapeChars",  
		             "New String:  " + newQuotedString);

      return newQuotedString;
    }
    else
    { 
      return QuotedInput;
    }
  } 

  /**
   * Dispatches on the kind of the next token without consuming it. The semicolon is required only
   * after a correlation id.
   */
  final public String DequeueSelector() throws ParseException
  {
    String output = new String("");
    switch (jj_ntk==-1?jj_ntk():jj_ntk)
    {
      case JMSMESSAGEID:
        output = DequeueMessageID();
        break;
      case JMSCORRELATIONID:
        output = DequeueCorrelationID();
        jj_consume_token(SEMICOLON);
        break;
      default:
        // Records this choice point for error reporting. consume_token(-1) throws the detailed
        // exception when the next token's kind is not -1, and the plain ParseException covers the
        // case where it returns.
        jj_la1[0] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
    AQjmsOracleDebug.println("DequeueSelector: \n" + output);
    return output;
  }

  final public String DequeueMessageID() throws ParseException
  {
    Token tok = null;

    jj_consume_token(JMSMESSAGEID);
    jj_consume_token(EQ);
    tok = jj_consume_token(STRING_LITERAL);
    setMessageID(tok);
    return "JMSMessageID";
  }

  final public String DequeueCorrelationID() throws ParseException
  {
    Token tok = null;

    jj_consume_token(JMSCORRELATIONID);
    // Both operators are accepted and then discarded.
    switch (jj_ntk==-1?jj_ntk():jj_ntk)
    {
      case LIKE:
        jj_consume_token(LIKE);
        break;
      case EQ:
        jj_consume_token(EQ);
        break;
      default:
        jj_la1[1] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
    }
    tok = jj_consume_token(STRING_LITERAL);
    setCorrelationID(tok);
    return "JMSCorrelationID" ;
  }

  /**
   * jj_la1_0 holds, for each of the two choice points, a bitmask of token kinds expected there.
   */
  private int[] jj_la1 = new int[2];
  static private int[] jj_la1_0 = {0x60,0x100080,};

  public AQjmsDeqSel(InputStream stream)
  {
    jj_input_stream = new ASCII_CharStream(stream, 1, 1);
    token_source = new AQjmsDeqSelTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 2; i++)
      jj_la1[i] = -1;
  }

  public void ReInit(InputStream stream)
  {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 2; i++)
      jj_la1[i] = -1;
  }

  public AQjmsDeqSel(AQjmsDeqSelTokenManager tm)
  {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 2; i++)
      jj_la1[i] = -1;
  }

  public void ReInit(AQjmsDeqSelTokenManager tm)
  {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 2; i++)
      jj_la1[i] = -1;
  }

  final private Token jj_consume_token(int kind) throws ParseException
  {
    Token oldToken;
    // Reuses a token already fetched by lookahead before asking the token manager for a new one.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind)
    {
      jj_gen++;
      return token;
    }
    // On a mismatch the position is restored and the wanted kind is saved in jj_kind for the error
    // report.
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Advances one token without checking its kind.
   */
  final public Token getNextToken()
  {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Looks ahead index tokens without moving the current position; index 0 returns the current
   * token.
   */
  final public Token getToken(int index)
  {
    Token t = token;
    for (int i = 0; i < index; i++)
    {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks the next token, fetching and linking it if needed, and caches its kind.
   */
  final private int jj_ntk()
  {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /**
   * Collects the expected kinds from jj_kind and from every choice point whose jj_la1 entry equals
   * jj_gen, meaning it was visited after the last consumed token. Each kind, out of 21, becomes a
   * one-element sequence. For example, a bad operator after JMSCorrelationID sets jj_la1[1] to
   * jj_gen, so the kinds in jj_la1_0[1] are reported.
   */
  final public ParseException generateParseException()
  {
    jj_expentries.removeAllElements();
    boolean[] la1tokens = new boolean[21];
    for (int i = 0; i < 21; i++)
    {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0)
    {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 2; i++)
    {
      if (jj_la1[i] == jj_gen)
      {
        for (int j = 0; j < 32; j++)
        {
          if ((jj_la1_0[i] & (1<<j)) != 0)
          {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 21; i++)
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

  /**
   * Tracing hooks that do nothing.
   */
  final public void enable_tracing() {}
  final public void disable_tracing() {}
}
