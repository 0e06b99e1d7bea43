// Stand-in for the host platform's CMS setting: a named setting and the page it hangs on.
package io.melbetro.social.cms.model;

public class CMSSetting {

  private String name;

  private String pageReference;

  public void setName(String name) {
    this.name = name;
  }

  public String getPageReference() {
    return pageReference;
  }

  public void setPageReference(String pageReference) {
    this.pageReference = pageReference;
  }
}
