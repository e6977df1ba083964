/*
 * Decodes binary notification records from an input stream into Hashtables and hands each one to
 * an event listener until stopped. serve wraps the stream in a reader and loops: readMessage pulls
 * one record byte by byte through readFromSock, and the result goes to notifyEventListener before
 * the next read starts. The volatile stopFlag is the only state shared across threads: stopService
 * sets it, and serve's loop and readFromSock both check it. When readFromSock sees the flag, it
 * throws an IOException that ends serve. serve must run first, since it creates the reader that
 * readMessage consumes.
 */
package oracle.jms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
Reads notification messages from an http stream, one
at a time, and passes each of them on to the event listener.
*/

public class AQjmsHttpRcv implements Service {

  /**
   * Volatile so that a write from stopService on another thread is seen by the serve loop and by
   * readFromSock; once true, the next byte read throws "Service closed".
   */
  volatile boolean     stopFlag = false;

  /**
   * Receives every decoded record; it is set only by the constructor.
   */
  AQjmsEventListener   theEventListener;

  InputStream          m_is = null;
  OutputStream         m_os = null;
  /**
   * Created by serve around the input stream and passed to readMessage for each record.
   */
  BufferedReader       buf_reader=null;

  public AQjmsHttpRcv(AQjmsEventListener eventListener) {
      theEventListener = eventListener;
  }

  /**
   * Only raises the flag; it does not close either stream, so a read already blocked returns only
   * when a byte arrives, the stream ends, or the stream times out with InterruptedIOException.
   */
  public void
  stopService() {

      AQjmsOracleDebug.trace(4, "AQjmsHttpRcv.stopService", "entry");
      stopFlag = true;
      AQjmsOracleDebug.trace(4, "AQjmsHttpRcv.stopService", "exit");
      return;
  }


  /**
   * Exits normally only when the flag is seen at the loop head; otherwise the IOException from
   * readFromSock (end of stream or service closed) propagates to the caller.
   */
  public void
  serve(InputStream is, OutputStream os)  throws IOException, JMSException {

    m_is = is;
    m_os = os;

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.serve", "In service");

    // ISO-8859-1 reads each byte of the binary record as the char of its value
    buf_reader = new BufferedReader (new InputStreamReader(is, "ISO-8859-1"));

    Hashtable retMsg = null;
    while(!stopFlag) {
      AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.serve", "Got message");

      retMsg = readMessage(buf_reader);
      // Delivery is synchronous, so a slow listener holds back reading of the next record.
      theEventListener.notifyEventListener(retMsg);

    }

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.serve", "exit");
    return;

  }

  /**
   * Walks a fixed field layout in which most fields are one leading byte and four length bytes, of
   * which only the last read is kept as the length, followed by that many data bytes. For example,
   * header bytes 9,0,0,0,5 followed by five name bytes give a length of 5. Only QueueName and
   * Consumer go into the returned table; every other field is read just to advance the stream and
   * is traced.
   */
  Hashtable
  readMessage(BufferedReader buf_reader)
    throws IOException {

    // Fixed-size buffers; each read loop below fills indexes 0 to len-1 of its buffer.
    byte[]          subname = new byte[AQjmsConstants.MAX_SUBSCRIPTION_NAME];
    byte[]          queuename  = new byte[AQjmsConstants.MAX_FULL_QUEUE_NAME];

    byte[]          msgid      = new byte[AQjmsConstants.MSGID_LEN];
    byte[]          cons_name  = new byte[AQjmsConstants.MAX_CONSUMER_NAME];
    byte[]          enq_ts     = new byte[7];
    byte[]          excpq_name = new byte[AQjmsConstants.MAX_FULL_QUEUE_NAME];

    byte[]          corr_id    = new byte[AQjmsConstants.MAX_CORRELATION_LEN];
    byte[]          omsgid     = new byte[AQjmsConstants.MSGID_LEN];

    byte[]          sender_name = new byte[30];
    byte[]          sender_address  = new byte[AQjmsConstants.MAX_ADDRESS];

    byte[]          recipient_name = new byte[AQjmsConstants.MAX_CONSUMER_NAME];
    byte[]          recipient_address  = new byte[AQjmsConstants.MAX_ADDRESS];


    int             subnameLen;
    int             queuenameLen;
    int             msgidLen;
    int             consnameLen;

    int   valx   = 0;
    int   b      = 0;
    int   len        = 0;

    Hashtable retHt = new Hashtable();

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "enter");

    // The six leading bytes are skipped and only traced.
    for (int i=0; i < 6; i++) {
      b = readFromSock(buf_reader);
      AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "Int :"+b);
    }


    // code1 keeps the first byte of this section for the trace; the section's data bytes overwrite
    // valx, so only the last one is traced. For example, data bytes 1,3 trace "val 3".
    int code1 = b = readFromSock(buf_reader);   // src

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    len = b;
    for (int i = 0; i < len; i++)
    {
      b = readFromSock(buf_reader);
      valx = b;
    }

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "code "+code1);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "len "+len);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "val "+valx);

    int code2 = b = readFromSock(buf_reader);   // dest
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    len = b;
    for (int i = 0; i < len; i++)
    {
      b = readFromSock(buf_reader);
      valx = b;
    }

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "code "+code2);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "len "+len);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "presentation "+valx);


    int code3 = b = readFromSock(buf_reader); // message_property
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    len = b;
    for (int i = 0; i < len; i++)
    {
      b = readFromSock(buf_reader);
      valx = b;
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "code "+code3);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "len "+len);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "version "+valx);

    // Thirteen more bytes are skipped before the subscription name header.
    for (int i=0; i < 13; i++) {
      b = readFromSock(buf_reader);
      AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "Int :"+b);
    }

    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    // The subscription name is read into subname for the trace only and is never put into the
    // result.
    subnameLen = len = b;

    for (int i = 0; i < subnameLen; i++) {
      subname[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "subname:"+new String(subname));



    b = readFromSock(buf_reader); // namespace
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    // After this length, exactly one byte is read and traced as the namespace value.
    len = b;

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "length "+len);

    b = readFromSock(buf_reader);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "namespace:"+b);

    // The destination header takes ten reads in all: one byte, five skipped bytes, then four bytes
    // whose last gives the queue name length.
    b = readFromSock(buf_reader); // destination

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    queuenameLen = len = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "queue length "+queuenameLen);

    for (int i = 0; i < queuenameLen; i++) {
      queuename[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "queue:"+new String(queuename));
    // Builds the string from only the filled prefix and the platform default charset, whereas the
    // trace above prints the whole buffer including unfilled zero bytes.
    retHt.put("QueueName", new String(queuename, 0, queuenameLen));


    // msg id

    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    // The message id bytes are stored but not returned.
    msgidLen = len = b;
    for (int i = 0; i < msgidLen; i++) {
      msgid[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "message id");


    // consumer name
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    consnameLen = len = b;

    for (int i = 0; i < consnameLen; i++) {
      cons_name[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "consumer name:"+new String(cons_name));
    retHt.put("Consumer", new String(cons_name, 0, consnameLen));

    // A five-byte header precedes a single byte that is traced as a sign.
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "sign bit:"+b);

    // Priority, delay and attempts share one layout: five header bytes, then four value bytes of
    // which only the last becomes valx. For example, bytes 0,0,0,7 trace priority 7.
    b = readFromSock(buf_reader);   // priority
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    valx = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "priority:"+valx);

    b = readFromSock(buf_reader);   // delay
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    valx = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "delay:"+valx);

    // Expiration has a longer layout than the other numbers: a five-byte header, a sign byte,
    // another five bytes, then four value bytes with the last kept.
    b = readFromSock(buf_reader);   // expiration
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "sign:"+b);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    valx = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "expiration:"+valx);

    b = readFromSock(buf_reader);   // attempts
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    valx = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "attempts:"+valx);

    b = readFromSock(buf_reader); // enq time

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    // The enqueue time is read into the seven-byte enq_ts and only traced.
    len = b;

    for (int i = 0; i < len; i++) {
      enq_ts[i] = (byte)(b = readFromSock(buf_reader));
    }

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "enq time");

    // The state is the single byte after its five-byte header.
    b = readFromSock(buf_reader);  // state

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    valx = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", " state:"+valx);


    b = readFromSock(buf_reader);  // exception queue

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    // From here, the earlier length locals are reused for new fields: queuenameLen for the
    // exception queue, subnameLen for the correlation and sender address, and consnameLen for the
    // sender name.
    queuenameLen = len = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", " excp queue len "+queuenameLen);

    for (int i = 0; i < queuenameLen; i++) {
      excpq_name[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", " excp queue"+new String(excpq_name));

    b = readFromSock(buf_reader); // correlation

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    len = subnameLen = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "correlation len "+len);
    for (int i = 0; i < subnameLen; i++) {
      corr_id[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "correlation"+new String(corr_id));

    b = readFromSock(buf_reader);  // omsgid

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    msgidLen = len = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "omsgid len"+msgidLen);
    for (int i = 0; i < msgidLen; i++) {
      omsgid[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", " omsgid");

    b = readFromSock(buf_reader); // sender

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    len = consnameLen = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "sender len"+consnameLen);
    for (int i = 0; i < consnameLen; i++) {
      sender_name[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "sname"+new String(sender_name));

    b = readFromSock(buf_reader);  // s address

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    len = subnameLen = b;
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "sender addr len"+len);
    for (int i = 0; i < subnameLen; i++) {
      sender_address[i] = (byte)(b = readFromSock(buf_reader));
    }
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "saddr"+new String(sender_address));



    // The sender protocol is a five-byte header followed by one traced byte, which ends the record
    // as this method reads it.
    b = readFromSock(buf_reader);  // s protocol

    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);
    b = readFromSock(buf_reader);

    b = readFromSock(buf_reader);
    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "s protocoll:"+b);

    int num_r = 0;

    for (int j=0; j<num_r; j++)
    {
      b = readFromSock(buf_reader);  // recipient

      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      len = consnameLen = b;

      for (int i = 0; i < consnameLen; i++) {
        recipient_name[i] = (byte)(b = readFromSock(buf_reader));
      }

      b = readFromSock(buf_reader);

      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      len = subnameLen = b;

      for (int i = 0; i < subnameLen; i++) {
        recipient_address[i] = (byte)(b = readFromSock(buf_reader));
      }

      b = readFromSock(buf_reader);  // r protocol

      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);
      b = readFromSock(buf_reader);

      b = readFromSock(buf_reader);
    }

    AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readMessage", "exit");

    // The table holds exactly two String entries, "QueueName" and "Consumer".
    return retHt;

  }

  /**
   * Returns one char value from 0 to 255, since serve decodes the stream as ISO-8859-1. The stop
   * flag is checked before every byte, so a stop ends the record being read at its next byte.
   */
  public int
  readFromSock(BufferedReader buf_reader)
    throws IOException {

    int b = 0;

    if (stopFlag) {
        AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readFromSock-1", "stopFlag=true");
        throw new IOException("Service closed");
    }

    while (true)
    {
      try {
        b = buf_reader.read();
        if (b < 0)
          throw new IOException("end of stream");
        break;
      } catch (InterruptedIOException ex) {
        if (stopFlag) {
          AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.readFromSock-2", "exit"+"-stopFlag=true");
          throw new IOException("Service closed");
        }
      }
    }
    return (b);
  }
}
