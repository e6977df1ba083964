/*
 * Reports a selector lexical error as an unchecked Error that gives its position and the offending
 * character. It also supplies addEscapes, which ParseException uses to quote token images.
 */
package oracle.jms;

/**
 * Lexical error of a selector, thrown by AQjmsDeqSelTokenManager.
 */
public class TokenMgrError extends Error
{
  public TokenMgrError(boolean EOFSeen, int errorLine, int errorColumn,
                       String errorAfter, char curChar)
  {
    // At end of input the character part reads <EOF>. Otherwise it is the escaped character
    // followed by its code, e.g. a tab shows as "\t" (9).
    super("Lexical error at line " + errorLine + ", column " +
          errorColumn + ".  Encountered: " +
          (EOFSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf(curChar))
                                 + "\"") + " (" + (int)curChar + "), ") +
          "after : \"" + addEscapes(errorAfter) + "\"");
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
        // NUL characters are dropped from the output, not escaped.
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
}
