package oracle.jms;

/**
 * Placeholder type of an unused local in AQjmsQueueBrowser.purgeSeen.
 */
class AQjmsDepMessage
{
}
