/*
 * Turns a JMS selector into the form the queueing layer uses and records the kind of selection in
 * sel_type. The constructor picks a path from the payload type and destination type. User ADT
 * payloads keep the selector text as-is: as a dequeue condition for queues, or as an ADT rule
 * otherwise. Other queue selectors go either through parseDeqSelector, which reports selection by
 * message id or correlation id, or through the rule parser. Topic selectors always go through the
 * rule parser. Both parsers read the selector with a ';' appended, as bytes from a stream, and
 * callers read the results through the package accessors once construction finishes.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;

import javax.jms.JMSException;

import oracle.jdbc.util.RepConversion;

/**
 * AQjmsSelector class.
 *
 * Contains the selector string
 */
class AQjmsSelector
{

  // JMS level selector String
  String       selector;
  // AQ level rule string
  String       rule;
  // correlation id and message id taken from the selector
  String       sel_corr_id;
  /**
   * Filled only by parseDeqSelector: sel_msg_id when the selector picks by message id, and
   * sel_corr_id when it picks by correlation id; the constructor clears both first, so on every
   * other path they stay null.
   */
  byte[]       sel_msg_id;
  /**
   * Starts at 0, the same value parseDeqSelector returns for a selector that names neither id.
   */
  int sel_type = 0;
  /**
   * Set only through setAdtRule, on the user ADT path for destinations other than queues.
   */
  String       adt_rule;

  AQjmsSelector(String selector, int dest_type, int dest_pload_type, boolean is82compatible)throws JMSException
  {
    this.selector = selector;
    sel_corr_id = null;
    sel_msg_id = null;
    adt_rule = null;
    AQjmsOracleDebug.trace(4,"AQjmsSelector-constructor", "entry");
    AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", "selector: "+selector+" dest_type: "+dest_type+
                              " dest_pload_type: "+dest_pload_type);

    // User ADT payloads are never parsed; the early return also skips the destination type check
    // and the closing traces below.
    if (dest_pload_type == AQjmsConstants.DESTPLOAD_USERADT)
    {
      if (dest_type == AQjmsConstants.QUEUE)
       {
        AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor","adt_type - dest=QUEUE");
        // For an ADT queue the raw selector becomes the dequeue condition; for other destinations
        // rule stays null and only adt_rule is set.
        sel_type = AQjmsConstants.SEL_DEQCND;
        rule=selector;
       }
      else
      {
       setAdtRule(selector);
       sel_type = AQjmsConstants.ADT_RULE;
      }
      return;
    }

    // process the given selector.
    if (dest_type == AQjmsConstants.QUEUE)
    {
      // for >8.2 we parse the selector and construct the rule
      // for <= 8.2 we parse the selector to determine the type

      if (!is82compatible) // prior to version 8.2
      {
        // The local result of parseDeqSelector becomes the field; the ids themselves are written
        // into the fields inside that method.
        sel_type = parseDeqSelector(selector+";", dest_type);
        AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor",  "Prior v8.2:\nselector_type: "+sel_type+
                                "   sel_msg_id: "+sel_msg_id+"   sel_corr_id: "+sel_corr_id);
      }
      else 
        AQjmsSelCnd(selector, dest_type, dest_pload_type);
    }
    else if (dest_type == AQjmsConstants.TOPIC)
    {
      // selector is not looked into for sel_type
      AQjmsSelCnd(selector, dest_type,dest_pload_type);
    }
    else
    {
      AQjmsOracleDebug.trace(3,"AQjmsSelector-constructor", "INTERNAL_ERROR - invalid destination type");
      // Destination types other than QUEUE and TOPIC are reported as error 159's sibling, internal
      // error 122.
      AQjmsError.throwEx(122,"Invalid destination type");
    }
    AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", getTrace());
    AQjmsOracleDebug.trace(4,"AQjmsSelector-constructor", "exit");
  }

  private void AQjmsSelCnd(String selector, int dest_type, int dest_pload_type)throws JMSException
  {
    // parse the selector into a rule
    if (sel_type != 0)
    {
      AQjmsOracleDebug.trace(5,"AQjmsSelector.AQjmsSelCnd", "sel_type: "+sel_type);
      AQjmsOracleDebug.trace(5,"AQjmsSelector.AQjmsSelCnd", "dest_type: "+dest_type);
      AQjmsOracleDebug.trace(5,"AQjmsSelector.AQjmsSelCnd", "dest_pload_type: "+dest_pload_type);
    }
    try
    {
     // Token manager errors are Errors rather than exceptions, so they are caught here and mapped
     // to invalid-selector error 159; ParseException is already mapped inside parseRule.
     rule = parseRule(selector+";", dest_pload_type);
    }
    catch(TokenMgrError tme)
    {
      AQjmsOracleDebug.traceErr(3,"Token Mgr Error - Invalid selector",tme);
      AQjmsError.throwInvalidSelectorEx(159,"Token Mgr Error");
    }

    if (rule != null)
    {
      AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", "rule_len: "+rule.length());
      AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", "rule: "+rule);
    }

    // The limit applies to the parsed rule, not to the selector the caller passed in.
    if (rule.length() > AQjmsConstants.MAX_RULE_SIZE)
       AQjmsError.throwInvalidSelectorEx(159, "Rule Parse error - exceeded 4000 characters");

    // Only queues get SEL_DEQCND; TOPIC, the only other type that reaches here, gets SUBS_RULE.
    sel_type = ( dest_type == AQjmsConstants.QUEUE ) ?
                    AQjmsConstants.SEL_DEQCND : AQjmsConstants.SUBS_RULE;
  }

  /**
   * parseDeqSelector
   *
   * Parses the given selector and determines if it selects by message id
   * or correlation id, storing that id. Used only prior to version 8.2.
   *
   * @param selector The selector whose type is to be determined
   * @return The sel_type of the selector
   */
  public int parseDeqSelector(String selector, int dest_type)throws JMSException
  {
    byte bytes[] = null;
    ByteArrayInputStream in = null;
    // Shadows the field; the constructor copies the returned value into it.
    int sel_type = 0;
    AQjmsDeqSel deqSel;

    AQjmsOracleDebug.trace(4,"AQjmsSelector.parseDeqSelector", "entry");

    // String.getBytes() uses the platform default charset before the bytes are streamed to the
    // parser.
    bytes = selector.getBytes(); 
    in = new ByteArrayInputStream(bytes);
    deqSel = new AQjmsDeqSel(in);
    try
    {
      
      // The parser returns the header name selected on and keeps the parsed id itself. Example: a
      // return of "JMSCorrelationID" sets SEL_CORRID and copies deqSel.corr_id into sel_corr_id.
      String ret_val = deqSel.DequeueSelector();
      
      AQjmsOracleDebug.trace(5,"AQjmsSelector.parseDeqSelector", "expr: "+ret_val);
      
      if ( ret_val.equals("JMSMessageID") )
      {
        sel_type = AQjmsConstants.SEL_MSGID;
        sel_msg_id = deqSel.msg_id;
        AQjmsOracleDebug.trace(5,"AQjmsSelector.parseDeqSelector", "sel_msg_id: "+
                   RepConversion.bArray2String(sel_msg_id));
      }
      else if ( ret_val.equals("JMSCorrelationID") )
      {
        sel_type = AQjmsConstants.SEL_CORRID;
        sel_corr_id =  deqSel.corr_id;
        AQjmsOracleDebug.trace( 5,"AQjmsSelector.parseDeqSelector", "sel_corr_id: "+sel_corr_id);
      }
      else
        sel_type = 0;
     }
    catch ( ParseException parseEx)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsSelector.parseDeqSelector- parseEx",parseEx);
      // Both failure kinds, parse and token errors, surface as invalid-selector error 159.
      AQjmsError.throwInvalidSelectorEx(159,"Selector Parse error",parseEx);
    }
    catch ( TokenMgrError te)
    {
      AQjmsOracleDebug.traceErr(3,"AQjmsSelector.parseDeqSelector- TokenMgrErr",te);
      AQjmsError.throwInvalidSelectorEx(159,"Selector Parse error: "+te.getMessage());
    }
    AQjmsOracleDebug.trace(5,"AQjmsSelector.parseDeqSelector", "sel_type"+sel_type);
    AQjmsOracleDebug.trace(4,"AQjmsSelector.parseDeqSelector", "exit");
    return sel_type;
  }

  /**
   * parseRule
   *
   * Parses the given raw Subscriber Rule and converts it to cooked form.
   *
   * @param raw raw subscriber rule.
   * @return Cooked Subscriber Rule.
   */

  public String parseRule(String raw, int dest_payload_type)throws JMSException
  {
    byte bytes[] = null;
    ByteArrayInputStream in = null;
    String cooked_rule = null;
    AQjmsParser r_parser;
    AQjmsOracleDebug.trace(4,"AQjmsSelector.parseRule", "entry");

    bytes = raw.getBytes(); 
    in = new ByteArrayInputStream(bytes);
    r_parser = new AQjmsParser(in);
    r_parser.setDestPayloadType(dest_payload_type);
    try
    {
      // A TokenMgrError is not caught here; it reaches AQjmsSelCnd, which maps it to error 159.
      cooked_rule =  r_parser.SubscriberRule();
      AQjmsOracleDebug.println("\nMessage parsed successfully");
    }
    catch ( ParseException parseEx)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsSelector.parseRule - parseEx",parseEx);
      AQjmsError.throwInvalidSelectorEx(159,"Rule Parse error",parseEx);
    }
    AQjmsOracleDebug.trace(5,"AQjmsSelector.parseRule", "rule: "+cooked_rule);
    AQjmsOracleDebug.trace(4,"AQjmsSelector.parseRule", "exit");
    return cooked_rule;
  }

  /**
   * Accessors
   **/

    /** get selector string */
  String getSelectorString()
  {
    return selector;
  }

  /** get Selector type */
  int getSelectorType()
  {
     return sel_type;
  }

  /** get rule string.
   */

  String getRule()
  {
    return rule;
  }

  /** get Correlation id from selector
   */

  String getSelectorCorrelationId()
  {
    return sel_corr_id;
  }

   /** get Message id from selector
   */

  byte[] getSelectorMessageId()
  {
    return sel_msg_id;
  }

  /** get Oracle adt selector string.
   */

  String getAdtRule()
  {
    return adt_rule;
  }

  /**
   * A rule longer than MAX_RULE_SIZE is rejected before adt_rule changes, so the old value
   * survives a failed call.
   */
  void setAdtRule(String rule) throws JMSException
  {
    if (rule.length() > AQjmsConstants.MAX_RULE_SIZE)
       AQjmsError.throwInvalidSelectorEx(159, "Adt Selector Parse error - exceeded 4000 characters");
    adt_rule = rule;
    AQjmsOracleDebug.trace(5,"AQjmsSelector.setAdtRule", "adt_rule: "+adt_rule);
  }


  /**
   * Builds a multi-line dump of every field for debug traces, turning the message id bytes into
   * text through AQjmsMessage.ByteArraytoString.
   */
  String getTrace()
  {
    StringBuffer tbuf;
    tbuf = new StringBuffer();
    tbuf.append("[AQjmsSelector]");
    tbuf.append("\n  "+"selector         : "+selector);
    tbuf.append("\n  "+"rule             : "+rule);
    tbuf.append("\n  "+"sel_corr_id      : "+sel_corr_id);
    tbuf.append("\n  "+"adt_rule         : "+adt_rule);
    tbuf.append("\n  "+"sel_msg_id       : "+AQjmsMessage.ByteArraytoString(sel_msg_id));
    tbuf.append("\n  "+"sel_type         : "+sel_type);
    tbuf.append("\n");
    return tbuf.toString();
  }

}
