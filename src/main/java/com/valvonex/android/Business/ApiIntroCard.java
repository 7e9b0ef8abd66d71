package com.valvonex.android.Business;

/**
 * One intro page: its text and the url of its image.
 */
public class ApiIntroCard {
  private String text;
  private String image;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }
}
