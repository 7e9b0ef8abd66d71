package com.valvonex.android.Business;

/**
 * Menu entry with an id, a name, a picture url and the url of its page.
 */
public class ApiInfoItemId {
  private int id;
  private String name;
  private String picture;
  private String url;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPicture() {
    return picture;
  }

  public void setPicture(String picture) {
    this.picture = picture;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
