package oracle.jms;

import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/*
*  NAME
*    AQjmsConnectionMetaData
*
*  DESCRIPTION
*  AQ implementation of the JMS ConnectionMetaData interface.
* 
*/

public class AQjmsConnectionMetaData implements ConnectionMetaData
{
  /**
   * Fixed provider identity. provider_version must agree with the major and minor ints (9, 0).
   */
  static String provider_name  = "Oracle";
  static String provider_version  = "9.0.2.0.0"; 
  static int prov_major_version = 9;
  static int prov_minor_version = 0;

  /**
   * jms_version "1.0" must agree with jms_major_version 1 and jms_minor_version 0.
   */
  static String jms_version  = "1.0";
  static int jms_major_version = 1;
  static int jms_minor_version = 0;

  public AQjmsConnectionMetaData()
  {
  }

  /*
  * NAME getJMSVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The JMS version supported.
  */
  public String getJMSVersion()
    throws JMSException
  {
    return jms_version;
  }

  /*
  * NAME getJMSMajorVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *   The major JMS version supported.
  */
  public int getJMSMajorVersion()
    throws JMSException
  {
    return jms_major_version;
  }

  /*
  * NAME getJMSMinorVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The minor JMS version supported.
  */
  public int getJMSMinorVersion()
    throws JMSException
  {
    return jms_minor_version;
  }

  /*
  * NAME getJMSProviderName
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The JMS provider name as provider_name
  */
  public String getJMSProviderName()
    throws JMSException
  {
    return provider_name;
  }

  /*
  * NAME getProviderVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The provider version supported as provider_version.
  */
  public String getProviderVersion()
    throws JMSException
  {
    return provider_version;
  }

  /*
  * NAME getProviderMajorVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The provider major version supported
  */
  public int getProviderMajorVersion()
    throws JMSException
  {
    return prov_major_version;
  }

  /*
  * NAME getProviderMinorVersion
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    The provider minor version supported
  */
  public int getProviderMinorVersion()
    throws JMSException
  {
    return prov_minor_version;
  }

  /*
  * NAME getJMSXPropertyNames
  *
  * PARAMETERS
  *    1. none
  *
  * RETURNS
  *    An enumeration of all the JMSX property 
  *    names supported by this provider.
  */
  public Enumeration getJMSXPropertyNames()
    throws JMSException
  {
    // The JMSX names reported are exactly the keys of AQjmsMessage.m_systemProperties.
    return AQjmsMessage.m_systemProperties.keys();
  }
}
