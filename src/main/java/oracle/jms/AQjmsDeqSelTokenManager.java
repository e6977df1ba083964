package oracle.jms;

import java.io.IOException;

/**
 * The token manager of the selector language (kinds in
 * AQjmsDeqSelConstants), used by AQjmsDeqSel and AQjmsParser.
 * Blanks are skipped. Keywords are case insensitive, JMSMessageID and
 * JMSCorrelationID are identifiers with kinds of their own. A string
 * literal is quoted with ', holding '' for a quote; its image keeps
 * the quotes. Numeric literals follow Java: 57, 57L, 7.5, 7E3, .5f.
 */
public class AQjmsDeqSelTokenManager implements AQjmsDeqSelConstants
{
  protected ASCII_CharStream input_stream;
  protected char curChar;

  public AQjmsDeqSelTokenManager(ASCII_CharStream stream)
  {
    input_stream = stream;
  }

  public void ReInit(ASCII_CharStream stream)
  {
    input_stream = stream;
  }

  public Token getNextToken()
  {
    int kind;

    try
    {
      curChar = input_stream.BeginToken();
      while (curChar == ' ' || curChar == '\t' || curChar == '\n' ||
             curChar == '\r' || curChar == '\f')
        curChar = input_stream.BeginToken();
    }
    catch (IOException e)
    {
      return jjFillToken(EOF);
    }

    if (Character.isJavaIdentifierStart(curChar))
      kind = jjMoveIdentifier();
    else if ((curChar >= '0' && curChar <= '9') || curChar == '.')
      kind = jjMoveNumber();
    else if (curChar == '\'')
      kind = jjMoveString();
    else
      kind = jjMoveOperator();
    return jjFillToken(kind);
  }

  private Token jjFillToken(int kind)
  {
    Token t = new Token();
    t.kind = kind;
    t.image = input_stream.GetImage();
    t.beginLine = input_stream.getBeginLine();
    t.beginColumn = input_stream.getBeginColumn();
    return t;
  }

  /* reads the next character into curChar; -1 at the end of the input */
  private int jjNext()
  {
    try
    {
      return curChar = input_stream.readChar();
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /* gives back the character c that ends a token, unless at the end */
  private void jjEnd(int c)
  {
    if (c != -1)
      input_stream.backup(1);
  }

  private void jjError(int c)
  {
    throw new TokenMgrError(c == -1, input_stream.getEndLine(),
                            input_stream.getEndColumn(),
                            input_stream.GetImage(), curChar);
  }

  private int jjMoveIdentifier()
  {
    int c = jjNext();
    while (c != -1 && Character.isJavaIdentifierPart((char)c))
      c = jjNext();
    jjEnd(c);

    String image = input_stream.GetImage();
    if (image.equals("JMSMessageID"))
      return JMSMESSAGEID;
    if (image.equals("JMSCorrelationID"))
      return JMSCORRELATIONID;
    // the keywords are the kinds LIKE to FALSE whose image is quoted
    for (int kind = LIKE; kind <= FALSE; kind++)
    {
      if (tokenImage[kind].equalsIgnoreCase("\"" + image + "\""))
        return kind;
    }
    return IDENTIFIER;
  }

  private int jjMoveNumber()
  {
    boolean approximate = false;
    int digits = 0;
    int c = curChar;

    while (c >= '0' && c <= '9')
    {
      digits++;
      c = jjNext();
    }
    if (c == '.')
    {
      approximate = true;
      c = jjNext();
      while (c >= '0' && c <= '9')
      {
        digits++;
        c = jjNext();
      }
    }
    if (digits == 0)
      jjError(c);
    if (c == 'e' || c == 'E')
    {
      approximate = true;
      c = jjNext();
      if (c == '+' || c == '-')
        c = jjNext();
      if (!(c >= '0' && c <= '9'))
        jjError(c);
      while (c >= '0' && c <= '9')
        c = jjNext();
    }
    if (c == 'f' || c == 'F' || c == 'd' || c == 'D')
    {
      approximate = true;
      c = jjNext();
    }
    else if (!approximate && (c == 'l' || c == 'L'))
      c = jjNext();
    jjEnd(c);
    return approximate ? APPROXIMATE_NUMERIC_LITERAL : EXACT_NUMERIC_LITERAL;
  }

  private int jjMoveString()
  {
    int c = jjNext();
    while (true)
    {
      if (c == -1)
        jjError(c);
      if (c == '\'')
      {
        c = jjNext();
        if (c != '\'')
          break;
      }
      c = jjNext();
    }
    jjEnd(c);
    return STRING_LITERAL;
  }

  private int jjMoveOperator()
  {
    switch (curChar)
    {
      case ';':
        return SEMICOLON;
      case '=':
        return EQ;
      case '+':
        return PLUS;
      case '-':
        return MINUS;
      case '*':
        return STAR;
      case '/':
        return SLASH;
      case '(':
        return LPAREN;
      case ')':
        return RPAREN;
      case ',':
        return COMMA;
      case '<':
      {
        int c = jjNext();
        if (c == '>')
          return NE;
        if (c == '=')
          return LE;
        jjEnd(c);
        return LT;
      }
      case '>':
      {
        int c = jjNext();
        if (c == '=')
          return GE;
        jjEnd(c);
        return GT;
      }
      default:
        jjError(curChar);
        return -1;
    }
  }
}
