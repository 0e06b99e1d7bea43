// Stand-in for the host platform's social identity: a user's profile identity, with a numeric id.
package org.welvelix.social.core.identity.model;

public class Identity {

  private final String id;

  public Identity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
