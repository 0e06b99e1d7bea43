package org.welvelix.wiki.service.listener;

/**
 * Wiki listener handler
 *
 */
public class ListenerHandler {

  /**
   * Create an instance of the listener handler.
   * 
   * @return a new listener handler
   */
  public static ListenerHandler getInstance() {
    // Each call returns a fresh handler; no instance is cached or shared.
    return new ListenerHandler();
  }
  
  /**
   * Private so instances come only through getInstance.
   */
  private ListenerHandler() {
  }

}
