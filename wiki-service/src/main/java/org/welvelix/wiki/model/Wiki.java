package org.welvelix.wiki.model;

/**
 * A wiki of an owner (a site, a space or a user) with its home note.
 */
public class Wiki {

  private final String type;

  private final String owner;

  private Page     home;

  public Wiki(String type, String owner) {
    this.type = type;
    this.owner = owner;
  }

  public String getType() {
    return type;
  }

  public String getOwner() {
    return owner;
  }

  public Page getHome() {
    return home;
  }

  public void setHome(Page home) {
    this.home = home;
  }
}
