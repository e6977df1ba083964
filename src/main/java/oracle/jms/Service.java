package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

/**
 * A service run by AQjmsEventListener on each connection it accepts.
 */

public interface Service
{
  /**
   * serve one connection: read the request from in, answer on out
   */
  void serve(InputStream in, OutputStream out) throws IOException, JMSException;

  /**
   * stop serving
   */
  void stopService();
}
