package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The character stream the selector token manager reads. It keeps the
 * characters read so far, so that the token manager can back up and
 * take the image of the token it has just matched. Line and column
 * numbers count from the values given to the constructor.
 */
public final class ASCII_CharStream
{
  private Reader inputStream;
  private StringBuffer buffer;
  private int bufpos;
  private int tokenBegin;
  private int line;
  private int column;

  public ASCII_CharStream(InputStream dstream, int startline, int startcolumn)
  {
    ReInit(dstream, startline, startcolumn);
  }

  public void ReInit(InputStream dstream, int startline, int startcolumn)
  {
    inputStream = new InputStreamReader(dstream);
    buffer = new StringBuffer();
    bufpos = 0;
    tokenBegin = 0;
    line = startline;
    column = startcolumn;
  }

  /** Starts a new token at the next character and returns it. */
  public final char BeginToken() throws IOException
  {
    tokenBegin = bufpos;
    return readChar();
  }

  /** Returns the next character; IOException at the end of the input. */
  public final char readChar() throws IOException
  {
    if (bufpos == buffer.length())
    {
      int c = inputStream.read();
      if (c == -1)
        throw new IOException("end of input");
      buffer.append((char)c);
    }
    return buffer.charAt(bufpos++);
  }

  /** Gives back the last amount characters read. */
  public final void backup(int amount)
  {
    bufpos -= amount;
  }

  /** The text of the current token. */
  public final String GetImage()
  {
    return buffer.substring(tokenBegin, bufpos);
  }

  public final int getBeginLine()
  {
    return position(tokenBegin)[0];
  }

  public final int getBeginColumn()
  {
    return position(tokenBegin)[1];
  }

  public final int getEndLine()
  {
    return position(bufpos - 1)[0];
  }

  public final int getEndColumn()
  {
    return position(bufpos - 1)[1];
  }

  /* line and column of the character at index pos of the buffer */
  private int[] position(int pos)
  {
    int[] lc = { line, column };
    for (int i = 0; i < pos; i++)
    {
      if (buffer.charAt(i) == '\n')
      {
        lc[0]++;
        lc[1] = 1;
      }
      else
        lc[1]++;
    }
    return lc;
  }
}
