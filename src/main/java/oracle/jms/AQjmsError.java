/*
 * Turns an error number into a typed JMSException. getMessage formats the template for that number
 * with up to two arguments, and every throw method builds an AQjms exception that carries the text
 * and uses the number as its error code. The plain throwEx overloads all end in the four-argument
 * form, and only that form writes a trace line before throwing. The bundle is loaded once, when
 * the class initializes, so a missing bundle fails the first use of the class.
 */
package oracle.jms;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.jms.JMSException;

/**
 * Raises the oracle.jms exceptions. The text of each error number comes
 * from the AQjmsMessages bundle, with the arguments filled in; the number
 * is the error code of the exception.
 */
public class AQjmsError
{
  private static ResourceBundle bundle = ResourceBundle.getBundle("oracle.jms.AQjmsMessages");

  /* Private Constructor */
  private AQjmsError() {}

  public static String getMessage(int errno, String arg1, String arg2)
  {
    // An unknown number makes getString throw the unchecked MissingResourceException, so the
    // caller gets that instead of a JMSException.
    String text = bundle.getString(Integer.toString(errno));

    // Null arguments become empty text, so a template never shows the word null. A placeholder
    // above {1} has no argument and stays in the text as written.
    return MessageFormat.format(text, new Object[] {(arg1 == null) ? "" : arg1,
                                                    (arg2 == null) ? "" : arg2});
  }

  public static String getMessage(int errno)
  {
    return getMessage(errno, null, null);
  }

  public static void throwEx(int errno) throws JMSException
  {
    throwEx(errno, null, null, null);
  }

  public static void throwEx(int errno, String arg) throws JMSException
  {
    throwEx(errno, arg, null, null);
  }

  public static void throwEx(int errno, String arg1, String arg2) throws JMSException
  {
    throwEx(errno, arg1, arg2, null);
  }

  public static void throwEx(int errno, Exception linked) throws JMSException
  {
    // The cause's own message fills {0}, so a template with one placeholder shows why the linked
    // call failed.
    throwEx(errno, (linked == null) ? null : linked.getMessage(), null, linked);
  }

  public static void throwEx(int errno, String arg, Exception linked) throws JMSException
  {
    throwEx(errno, arg, null, linked);
  }

  static void throwEx(int errno, String arg1, String arg2, Exception linked)
    throws JMSException
  {
    String msg = getMessage(errno, arg1, arg2);

    // Traced at level AQ_ORA_TR2 with the number as a prefix, e.g. errno 104 gives JMS-104:
    // followed by the message. The typed throw methods below write no trace.
    AQjmsOracleDebug.trace(AQjmsOracleDebug.AQ_ORA_TR2, "AQjmsError.throwEx", "JMS-" + errno + ": " + msg);
    if (linked == null)
      throw new AQjmsException(msg, errno);
    else
      throw new AQjmsException(msg, errno, linked);
  }

  public static void throwIllegalStateEx(int errno, String arg) throws JMSException
  {
    throw new AQjmsIllegalStateException(getMessage(errno, arg, null), errno);
  }

  public static void throwInvalidDestEx(int errno) throws JMSException
  {
    throw new AQjmsInvalidDestinationException(getMessage(errno), errno);
  }

  public static void throwInvalidSelectorEx(int errno, String arg) throws JMSException
  {
    throw new AQjmsInvalidSelectorException(getMessage(errno, arg, null), errno);
  }

  public static void throwInvalidSelectorEx(int errno, String arg, Exception linked)
    throws JMSException
  {
    throw new AQjmsInvalidSelectorException(getMessage(errno, arg, null), errno, linked);
  }

  public static void throwMsgFormatEx(int errno, String arg) throws JMSException
  {
    throw new AQjmsMessageFormatException(getMessage(errno, arg, null), errno);
  }

  public static void throwMsgNotWriteableEx(int errno) throws JMSException
  {
    throw new AQjmsMessageNotWriteableException(getMessage(errno), errno);
  }

  public static void throwMsgNotReadableEx(int errno) throws JMSException
  {
    throw new AQjmsMessageNotReadableException(getMessage(errno), errno);
  }

  public static void throwEOFEx(int errno) throws JMSException
  {
    throw new AQjmsMessageEOFException(getMessage(errno), errno);
  }
}
