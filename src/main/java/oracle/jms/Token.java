package oracle.jms;

/**
 * A token read by AQjmsDeqSelTokenManager for the two selector parsers,
 * AQjmsDeqSel and AQjmsParser.
 */
public class Token
{
  /** the kind of this token, one of AQjmsDeqSelConstants */
  public int kind;

  /** line and column of the first character of this token */
  public int beginLine, beginColumn;

  /** the text of this token as it appears in the input */
  public String image;

  /** the next token, read ahead by a parser */
  public Token next;
}
