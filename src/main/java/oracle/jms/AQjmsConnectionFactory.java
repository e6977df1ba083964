/*
 * Builds a queue or topic connection factory from a directory entry when a naming lookup resolves
 * a Reference. getObjectInstance checks the Reference's class name, then searches the named entry
 * for the generic AQ attribute and splits each of its string values into host, port, sid, connect
 * string, driver, user and password. The parsed values are kept in this instance's fields, so a
 * value set by one call stays until a later call overwrites it. A connect string, if present,
 * selects the connect-string constructor; otherwise host, sid, port and driver are passed.
 */
package oracle.jms;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.ObjectFactory;

public class AQjmsConnectionFactory implements ObjectFactory
{
  String hostname;
  String oracle_sid;
  int portno;
  /**
   * Defaults to "thin" and is only replaced when the entry carries a driver value.
   */
  String jdbc_driver = "thin";
  /**
   * A non-null value here decides which constructor is used, ahead of host, sid and port.
   */
  String jdbc_conn_str = null;
  String user = null;
  String passwd = null;	
  String classname = null;
  /**
   * Built only when both user and password were found; otherwise it stays as it was and may be
   * passed as null.
   */
  Properties jdbc_info = null;

  /**
   * Each key is matched case-insensitively as a prefix of an attribute value, and the value is
   * taken from one character past the key.
   */
  static final String HOST_ATTR = "host";
  static final String PORT_ATTR = "port";
  static final String SID_ATTR = "sid";
  static final String JDBC_CNN_ATTR = "jdbc_connect_string";
  static final String JDBC_DRV_ATTR = "driver";
  static final String USER_NAM_ATTR = "username";
  static final String PASSWORD_ATTR = "password";

  public AQjmsConnectionFactory()
  {
  }

  /**
   * Accepts Reference which is the object factory builder,
   * Name   which is the entry name that resolved to this
   *        which to connection factory object.
   * Context which is the initial naming context
   * Hashtable is the Environment for the object factory
   */
  public Object getObjectInstance (
    Object obj, Name name, Context nameCtx, Hashtable environment)
      throws JMSException
  {

    // A non-Reference argument fails this cast with ClassCastException before any tracing.
    Reference ref = (Reference) obj;

    AQjmsOracleDebug.trace(4, 
       "AQjmsConnectionFactory.getObjectInstance","entry");

    if(ref == null)
    {
      AQjmsOracleDebug.trace(3, 
        "AQjmsConnectionFactory.getObjectInstance","Reference object is null");
      return null;
    }

    // Only these two class names are manufactured; any other Reference yields null.
    classname = ref.getClassName();
    if( !(classname.equals("oracle.jms.AQjmsQueueConnectionFactory")
       || classname.equals("oracle.jms.AQjmsTopicConnectionFactory")))
    {
  
      AQjmsOracleDebug.trace(3, 
        "AQjmsConnectionFactory.getObjectInstance",
        "unable to manufacture object of class: " + classname);
      return null;
    }

    try
    {
      // Initialize the context first.
      SearchControls constraints = new SearchControls();
      // Object scope limits the search to the named entry itself, and only the generic attribute
      // is requested.
      String [ ] atts = {AQjmsConstants.LDAP_GEN_ATTR};
   
      constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
      constraints.setReturningAttributes(atts);
   
      // The naming context must be a DirContext or the cast fails.
      NamingEnumeration answer = 
                ((DirContext)nameCtx).search(name, 
                "(objectclass=*)", constraints);

      // When several results come back, only the first is read and the enumeration is then closed.
      if ( answer != null)
      {
        // answer may contain more than one entry.
        // We are interested in the first entry
   
        SearchResult result = (SearchResult) answer.next();
        answer.close();
   
        Attributes values = result.getAttributes();
   
        // Contained within the attributes is set of attributes
        // what we are after is orclDBAQGeneric, since it contains
        // the information
   
        Attribute myAttr = values.get(AQjmsConstants.LDAP_GEN_ATTR);

        for(int i = 0; i < myAttr.size(); i++)
        {
          // The else-if chain sets at most one field per value and the first matching prefix wins.
          // For "port=1521", substring(5) gives "1521", which becomes 1521; a non-numeric port
          // raises NumberFormatException, which the NamingException handler does not catch.
          String myVal = (String)myAttr.get(i);

          //process for "host" 
	    
          if(myVal.toLowerCase().startsWith(HOST_ATTR))
            hostname = myVal.substring(HOST_ATTR.length() + 1);

          //process for "port" 

          else if (myVal.toLowerCase().startsWith(PORT_ATTR))
            portno = Integer.valueOf(myVal.substring(PORT_ATTR.length() + 1)).intValue();

          //process for "sid" 

          else if (myVal.toLowerCase().startsWith(SID_ATTR))
            oracle_sid = myVal.substring(SID_ATTR.length() + 1);

          //process for "jdbc_connect_string" 

          else if (myVal.toLowerCase().startsWith(JDBC_CNN_ATTR))
            jdbc_conn_str = myVal.substring(JDBC_CNN_ATTR.length() + 1);

          //process for "driver" 

          else if (myVal.toLowerCase().startsWith(JDBC_DRV_ATTR))
            jdbc_driver = myVal.substring(JDBC_DRV_ATTR.length() + 1);

          //process for "username" 

          else if (myVal.toLowerCase().startsWith(USER_NAM_ATTR))
            user = myVal.substring(USER_NAM_ATTR.length() + 1);

          //process for "password" 

          else if (myVal.toLowerCase().startsWith(PASSWORD_ATTR))
            passwd = myVal.substring(PASSWORD_ATTR.length() + 1);

        } // end for
        // Credentials are attached only as a pair.
        if ((user != null) && (passwd != null))
	{
          jdbc_info = new Properties();
          jdbc_info.put("user", user); 
          jdbc_info.put("password", passwd); 
        } 

        // The queue branch returns without the exit trace that the topic branch writes.
        if (classname.equals("oracle.jms.AQjmsQueueConnectionFactory"))
        {
          if(jdbc_conn_str != null)
            return new AQjmsQueueConnectionFactory(
                     jdbc_conn_str, jdbc_info);
          else
            return new AQjmsQueueConnectionFactory(
                     hostname, oracle_sid, portno, jdbc_driver);
        }
        else
        {
          if(jdbc_conn_str != null)
          {
            AQjmsOracleDebug.trace(4, 
              "AQjmsConnectionFactory.getObjectInstance", "exit");
            return new AQjmsTopicConnectionFactory(
                   jdbc_conn_str, jdbc_info);

          }
          else
          {
            AQjmsOracleDebug.trace(4, 
              "AQjmsConnectionFactory.getObjectInstance", "exit");
            return new AQjmsTopicConnectionFactory(hostname, 
                                   oracle_sid, portno, jdbc_driver);
          }
        } 
      } 
    }
    catch (NamingException e)
    {
      AQjmsOracleDebug.traceEx(3, 
                             "AQjmsConnectionFactory.getObjectInstance", e);
      // The NamingException is passed as the cause along with code 205.
      AQjmsError.throwEx(205, e);
    }
    // Reached when the search returns null, or if the error call returns.
    return null;
  }
}
