package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * A message whose payload is an Oracle object type (ADT), carried as a
 * JPublisher-style CustomDatum or ORAData object.
 */
public interface AdtMessage extends Message
{
  /**
   * Get the ADT payload.
   */
  Object getAdtPayload() throws JMSException;

  /**
   * Set the ADT payload as a CustomDatum.
   */
  void setAdtPayload(CustomDatum payload) throws JMSException;

  /**
   * Set the ADT payload as an ORAData.
   */
  void setAdtPayload(ORAData payload) throws JMSException;
}
