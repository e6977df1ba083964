/*
 * Holds one property value, as a String when the type is STRING and as an oracle.sql Datum for
 * every other type; each constructor sends the wrong pairing to AQjmsError.throwEx with code 119.
 */
package oracle.jms;

import javax.jms.JMSException;

import oracle.sql.Datum;

class AQjmsPropDatum
{
  private int type;
  private oracle.sql.Datum d_value;
  private String s_value;
  
  AQjmsPropDatum(int type, oracle.sql.Datum value) throws JMSException
  {
    if (type != AQjmsConstants.STRING)
    {
      this.type = type;
    }
    else
    {
      AQjmsError.throwEx(119,"type cannot be string");
    }
    d_value = value;
    s_value = null;
  }

  AQjmsPropDatum(int type, String value) throws JMSException
  {
    if (type == AQjmsConstants.STRING)
    {
      this.type = type;
    }
    else
    {
      AQjmsError.throwEx(119,"type must be STRING");
    }
    d_value = null;
    s_value = value;
  }

  Object getValue()
  {
    // A string property always has a null Datum, so a null string still yields null.
    if ( s_value != null )
      return s_value;
    else
      return d_value;
  }

  Datum getDatumValue()
  {
    return d_value;
  }

  String getStringValue()
  {
    return s_value;
  }

  int getType()
  {
    return type;
  }
}
