// Stand-in for the host platform's session state: holds the identity of the current session's user.
package org.welvelix.services.security;

public class ConversationState {

  private static final ThreadLocal<Identity> CURRENT = new ThreadLocal<>();

  private ConversationState() {
  }

  public static Identity getCurrentIdentity() {
    return CURRENT.get();
  }

  public static void setCurrentIdentity(Identity identity) {
    CURRENT.set(identity);
  }
}
