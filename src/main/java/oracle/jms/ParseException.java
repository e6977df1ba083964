package oracle.jms;

/**
 * Syntax error of a selector, thrown by AQjmsDeqSel and AQjmsParser.
 * Made by generateParseException, it names the token found and the
 * tokens the parser expected there.
 */
public class ParseException extends Exception
{
  /** the last token consumed, the offending token is currentToken.next;
      null unless made by generateParseException */
  public Token currentToken;

  /** the token sequences the parser expected, as token kinds */
  public int[][] expectedTokenSequences;

  /** the images of the token kinds, from AQjmsDeqSelConstants */
  public String[] tokenImage;

  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal)
  {
    super("");
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  public ParseException()
  {
  }

  public ParseException(String message)
  {
    super(message);
  }

  public String getMessage()
  {
    if (currentToken == null)
    {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++)
    {
      if (maxSize < expectedTokenSequences[i].length)
      {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++)
      {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++)
    {
      if (i != 0) retval += " ";
      if (tok.kind == 0)
      {
        retval += tokenImage[0];
        break;
      }
      retval += TokenMgrError.addEscapes(tok.image);
      tok = tok.next;
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " +
              currentToken.next.beginColumn + "." + eol;
    if (expectedTokenSequences.length == 1)
    {
      retval += "Was expecting:" + eol + "    ";
    }
    else
    {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  /** the end of line string of this platform */
  protected String eol = System.getProperty("line.separator", "\n");
}
