/*
 * Rebuilds an AQjmsDestination from a JNDI Reference by reading two directory entries: the queue
 * entry found at the given name under ctx, and the queue-table entry it points to, opened through
 * a new InitialDirContext built from the environment. The first entry supplies the owner, the
 * queue name, the table's DN and the retry, interval, retention and queue-type settings. The
 * second supplies the table name, the payload type and whether there are multiple consumers.
 * Parsed values are kept in instance fields, so a setting not found in one lookup keeps its value
 * from an earlier call on the same factory.
 */
package oracle.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.ObjectFactory;

import oracle.AQ.AQException;

/**
 * AQjmsDestinationFactory is a factory class for creating a Oracle
 * Queue JMS object from a JNDI Reference.
 */

public class AQjmsDestinationFactory implements ObjectFactory
{
  private int type;
  private String owner;
  private String qname; 
  private String table;
  private int payload_type;
  private String p_data_type = null;
  private AQjmsDestinationProperty property = null;
  private String tabledn;

  /**
   * Each generic attribute value is matched by its lowercased prefix, then parsed from the
   * character after the key, so "maxretries=5" yields "5"; the separator may be any single
   * character.
   */
  static final String QTYPE_ATTR = "queuetype";
  static final String RETRY_ATTR = "maxretries";
  static final String INTVL_ATTR = "retryinterval";
  static final String RETEN_ATTR = "rentention";
  static final String PLTYP_ATTR = "payloadtype";
  static final String MUCSM_ATTR = "multiconsumers";


 /**
  * Creates a AQjmsDestinationFactory with the queue destination type.
  */
  public AQjmsDestinationFactory()
  {
    // Stays QUEUE unless a multiconsumers attribute changes it during a lookup.
    type = AQjmsConstants.QUEUE;
  }

  
 /**
  * Creates an AQjmsDestination from a Reference.
  *
  * @param obj A Reference object that is used to create the AQjmsDestination
  * @param name Name context of this object relative to ctx param
  * @param ctx The context relative to which name is specified. 
  * @param environment environment for creating a remote reference
  */
  public Object getObjectInstance(Object obj, 
                                  Name name, 
                                  Context ctx, 
                                  Hashtable environment) throws JMSException
  {
    Reference ref = (Reference)obj;
    AQjmsOracleDebug.trace(4, "AQjmsDestinationFactory.getObjectInstance", "entry");

    if (ref == null)
    {
      AQjmsOracleDebug.trace(3, "AQjmsDestinationFactory.getObjectInstance",
                             "Reference object is null");
      return null;
    }
      
    /* Check to see if we have the right class */
    if (!ref.getClassName().equals("oracle.jms.AQjmsDestination"))
    {
      AQjmsOracleDebug.trace(3, "AQjmsDestinationFactory.getObjectInstance",
       "unable to manufacture object of class: " + ref.getClassName() );
      return null;
    }
    
    try {
      /* Get queue name details  and payload properties */
      SearchControls controls = new SearchControls();
      // With object scope the search returns only the named entry, so the first result read below
      // is that entry.
      controls.setSearchScope(SearchControls.OBJECT_SCOPE);

      // ctx must be a DirContext, otherwise this cast throws.
      NamingEnumeration e = ((DirContext)ctx).search(name,
      			                  "(objectclass=*)",
                   		          controls);

      if (e == null )  {
        AQjmsOracleDebug.trace(3, "AQjmsDestinationFactory.getObjectInstance",
                            "failed to search attributes of queue "+name.get(0));
        return null;
      }
      
      SearchResult entry = (SearchResult)e.next();
      Attributes qAttrs =  entry.getAttributes();
      e.close();

      // Attributes.get returns null for an absent attribute, so each of these three lookups throws
      // if the entry lacks it.
      owner = (String)qAttrs.get("orclDBAQObjOwner").get();
      qname = (String)qAttrs.get("orclDBAQObjName").get();
      tabledn  =(String)qAttrs.get("orclDBAQPointerAttr").get();

      property = new AQjmsDestinationProperty();
      Attribute attr = qAttrs.get("orclDBAQGeneric");
      
      for (int d =0; d<attr.size(); d++)
      {
        String val =(String)attr.get(d);
        //direct to appropriate value
        if (val.toLowerCase().startsWith(QTYPE_ATTR))
        {
          // A value that is not an integer throws NumberFormatException, which is not caught here.
          Integer q_type = Integer.valueOf(val.substring(QTYPE_ATTR.length()+1));
	  try {
	    property.setQueueType(q_type);
	  } catch (AQException ex)
	  {
	    // An AQException from setting the queue type is reported as JMS error 155.
	    AQjmsError.throwEx(155, ex);
	  }

        }
        else if (val.toLowerCase().startsWith(RETRY_ATTR)) 
        {
          Integer max_rtry = Integer.valueOf(val.
				     substring(RETRY_ATTR.length()+1));
	  property.setMaxRetries(max_rtry.intValue());
          
        }
        else if (val.toLowerCase().startsWith(INTVL_ATTR)) 
        {
          Double r_interval = Double.valueOf(
						val.substring(INTVL_ATTR.length()+1));
	  property.setRetryInterval(r_interval.doubleValue());
          
        }
        else if (val.toLowerCase().startsWith(RETEN_ATTR)) 
        {
          Double r_time = Double.valueOf(
						val.substring(RETEN_ATTR.length()+1));
	  property.setRetentionTime(r_time.doubleValue());
        }
      }  
      
      /* get table properties */
      DirContext dc = new InitialDirContext(environment);
      
      // The same controls are reused, so this search still has object scope but now returns only
      // these three attributes.
      controls.setReturningAttributes(new String[] {"orclDBAQObjOwner",
                "orclDBAQObjName", "orclDBAQGeneric"});
      String filter = "(objectclass=*)";
      NamingEnumeration en = dc.search(tabledn, filter, controls);
      
      if (en == null )  {
        AQjmsOracleDebug.trace(3, "AQjmsDestinationFactory.getObjectInstance",
                       "failed to search attributes of queue table "+tabledn);
        return null;
      }
      
      SearchResult qTabEntry = (SearchResult)en.next();
      Attributes qTabAttrs =  qTabEntry.getAttributes();
      en.close();
      dc.close();
      // attr is reused to hold the table's generic attributes.
      attr = qTabAttrs.get("orclDBAQGeneric");
 
      table = (String)qTabAttrs.get("orclDBAQObjName").get();
      
      for ( int d=0; d<attr.size(); d++)
      {
        String val =(String)attr.get(d);
        //direct to appropriate value
        if (val.toLowerCase().startsWith(PLTYP_ATTR))
        {
          String value = val.substring(PLTYP_ATTR.length()+1);
	  // "raw" matches in any case and gives a RAW payload with no data type; any other value, e.g.
	  // "payloadtype=MY_TYPE", becomes the object type name "MY_TYPE" with an object payload.
	  if (value.toLowerCase().equals("raw"))  {
            p_data_type = null ;
	    payload_type = AQjmsConstants.RAW_TYPE_PAYLOAD ; 
	  } else {
            p_data_type = new String(value);
	    payload_type = AQjmsConstants.OBJECT_TYPE_PAYLOAD ; 
	  }
        }
        else if (val.toLowerCase().startsWith(MUCSM_ATTR)) 
        {
          // Only a value of "true", in any case, makes the destination a topic; any other value
          // resets it to a queue.
          if (val.substring(MUCSM_ATTR.length()+1).toLowerCase().equals("true"))  type = AQjmsConstants.TOPIC;
	  else  type = AQjmsConstants.QUEUE;
        }
      }  
      
      // Destinations built by this factory always have secure set to false.
      AQjmsDestination dest = new AQjmsDestination(owner, qname, type, payload_type, p_data_type, property, table, false);
 
      AQjmsOracleDebug.trace(4, "AQjmsDestinationFactory.getObjectInstance", "exit");
      return dest;
     
    }
    catch (NamingException exc)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsDestinationFactory.getObjectInstance",
	                       exc);
      // Every NamingException from either lookup is reported as JMS error 205.
      AQjmsError.throwEx(205, exc);
      return null;
    }
  }

}
