/*
 * Mutable holder of a note's id, name, title, content and language; the store copies it on every
 * read and write.
 */
package org.welvelix.wiki.model;

/**
 * A note of a wiki, or one of its translations when a language is set.
 */
public class Page {

  /**
   * Kept as a string; NoteServiceImpl sets it from a long counter, and callers parse it back with
   * Long.valueOf.
   */
  private String id;

  private String name;

  private String title;

  private String content;

  private String lang;

  public Page() {
  }

  public Page(String name, String title) {
    this.name = name;
    this.title = title;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getLang() {
    return lang;
  }

  public void setLang(String lang) {
    this.lang = lang;
  }
}
