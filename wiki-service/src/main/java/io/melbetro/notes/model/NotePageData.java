package io.melbetro.notes.model;

import java.util.Map;

/**
 * The pages of a note page: the default page under the key "", each translation under its
 * language.
 */
public class NotePageData {

  private Map<String, String> pages;

  NotePageData() {
  }

  public NotePageData(Map<String, String> pages) {
    this.pages = pages;
  }

  public Map<String, String> getPages() {
    return pages;
  }
}
