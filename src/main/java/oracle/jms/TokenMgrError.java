package oracle.jms;

/**
 * Lexical error of a selector, thrown by AQjmsDeqSelTokenManager.
 */
public class TokenMgrError extends Error
{
  /** a character that starts no token */
  static final int LEXICAL_ERROR = 0;

  /** the error code, LEXICAL_ERROR */
  int errorCode;

  public TokenMgrError(String message, int reason)
  {
    super(message);
    errorCode = reason;
  }

  public TokenMgrError(boolean EOFSeen, int lexState, int errorLine,
                       int errorColumn, String errorAfter, char curChar,
                       int reason)
  {
    this(LexicalError(EOFSeen, lexState, errorLine, errorColumn,
                      errorAfter, curChar), reason);
  }

  /**
   * Replaces the characters that cannot be printed in a message by
   * their escape sequences.
   */
  protected static final String addEscapes(String str)
  {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++)
    {
      switch (str.charAt(i))
      {
        case 0 :
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '\"':
          retval.append("\\\"");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e)
          {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          }
          else
          {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

  private static final String LexicalError(boolean EOFSeen, int lexState,
                                           int errorLine, int errorColumn,
                                           String errorAfter, char curChar)
  {
    return("Lexical error at line " + errorLine + ", column " +
           errorColumn + ".  Encountered: " +
           (EOFSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf(curChar))
                                  + "\"") + " (" + (int)curChar + "), ") +
           "after : \"" + addEscapes(errorAfter) + "\"");
  }
}
