package oracle.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

/*
Hashtable clientSubscriberMap 
  (key client-id, 
   value Hashtable { key (subs_name), value AQjmsCliSubMapEntry }

Each hashtable is of a specific client.id
The internal hashtable is of subs_name with AQjmsCliSubMapEntry
AQjmsCliSubMapEntry stores information about an entry in the CliSubMap.

In the internal hashtable, the subs_name is stored in uppercase format.
*/

class AQjmsClientSubscriberMap
{
  private static Hashtable m_clientMap = new Hashtable();

  /* lock used to provide exclusive access to the client table */
  private static Object mapLock = new Object();

  static Object getMapLock() { return mapLock; }    

  static AQjmsCliSubMapEntry addClientSubscriber
       (String clientId, String subName, Topic topic, String selector, 
        boolean noLocal, String subscriberOwner, String subscriberName)
         throws JMSException
  {
    synchronized (mapLock)
    {
      subName = subName.toUpperCase();

      // Unlike clientid which is case-sensitive,  subscriber names 
      // are case-insensitive, hence store them only in uppercase

      Hashtable subscriberTable = (Hashtable) m_clientMap.get(clientId);

      if (subscriberTable == null)
      {
        Hashtable cliSubMapTable = new Hashtable();
        m_clientMap.put(clientId, cliSubMapTable);

        AQjmsCliSubMapEntry subscriber = 
              new AQjmsCliSubMapEntry
                ( true, topic, selector, noLocal,
                  subscriberOwner, subscriberName);

        cliSubMapTable.put(subName, subscriber);

        return null;
      }

      // a previous table exists for this clientid
      AQjmsCliSubMapEntry entry = 
      (AQjmsCliSubMapEntry) subscriberTable.get(subName);

      if (entry == null)
      {
        AQjmsCliSubMapEntry subscriber =
              new AQjmsCliSubMapEntry
                ( true, topic, selector, noLocal, 
                  subscriberOwner, subscriberName);

        subscriberTable.put(subName, subscriber);
        return null;
      }
      else
      {
        if (entry.m_active)
        {
          // this subscriber name is still active and hence 
          // we cannot restart this subscriber

          AQjmsError.throwEx(230);
          return null;
        }
        else
        {
          // we copy new values to entry & we add back this entry
          // to the subscriberTable as we need to restart

          AQjmsCliSubMapEntry subscriber =
              new AQjmsCliSubMapEntry
                ( true, topic, selector, noLocal,
                  subscriberOwner, subscriberName);

          subscriberTable.put(subName, subscriber);
          return entry;
        }
      }
    }
  }

  static void recoverClientSubscriber
    (String clientId, String subName, AQjmsCliSubMapEntry entry)
  {
    synchronized (mapLock)
    {
      // Unlike clientid which is case-sensitive,  subscriber names 
      // are case-insensitive, hence store them only in uppercase

      subName = subName.toUpperCase();
      Hashtable subscriberTable = (Hashtable) m_clientMap.get(clientId);

      if (subscriberTable == null)
      {
        subscriberTable = new Hashtable();
        m_clientMap.put(clientId, subscriberTable);
      }

      subscriberTable.put(subName, entry);
    }
  }

  static AQjmsCliSubMapEntry removeClientSubscriber
    (String clientId, String subName)
  {
    synchronized (mapLock)
    {
      subName = subName.toUpperCase();
      Hashtable subscriberTable = (Hashtable) m_clientMap.get(clientId);

      if (subscriberTable == null)
      {
        return null;
      }
      else
      {
        return (AQjmsCliSubMapEntry) subscriberTable.remove(subName);
      }
    }
  }

  static boolean deactivateClientSubscriber(String clientId, String subName)
  {
    synchronized (mapLock)
    {
      subName = subName.toUpperCase();

      Hashtable subscriberTable = (Hashtable) m_clientMap.get(clientId);
      if (subscriberTable == null)
      {
        return false;
      }
      else
      {
        AQjmsCliSubMapEntry entry =
                (AQjmsCliSubMapEntry) subscriberTable.get(subName);

        if (entry == null)
        {
          return false;
        }
        else
        {
          entry.m_active = false;

          return true;
        }
      }
    }
	}

	static boolean unsubscribeClientSubscriber(String clientId, String subName)
    throws JMSException
  {
    subName = subName.toUpperCase();

    Hashtable subscriberTable = (Hashtable) m_clientMap.get(clientId);
    if (subscriberTable == null)
    {
      return false;
    }
    else
    {
      AQjmsCliSubMapEntry entry =
              (AQjmsCliSubMapEntry) subscriberTable.get(subName);

      if (entry == null)
      {
        return false;
      }
      else
      {
        if (entry.m_active)
        {
          AQjmsError.throwEx(230);
        }
        subscriberTable.remove(subName);

        return true;
      }
    }
  }
}
