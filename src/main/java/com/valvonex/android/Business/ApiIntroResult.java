/*
 * Status result holding the intro cards and sign-up cards, each list kept per device kind.
 * ValvonexAPI.intro fills it by Jackson deserialization, either from the intro endpoint or from
 * the intro cache file. It writes the result back to that file after an ok answer. Jackson maps
 * the JSON keys through the getter and setter pairs, so a key such as iphone4_signup_cards reaches
 * its field by the setter's name.
 */
package com.valvonex.android.Business;

import java.util.ArrayList;

public class ApiIntroResult extends ApiStatusResult {
  /**
   * A list stays null when the answer lacks its key, so check it before iterating.
   */
  private ArrayList<ApiIntroCard> iphone_cards;
  private ArrayList<ApiIntroCard> ipad_cards;
  /**
   * Sign-up cards are split by screen class, separate from the plain intro cards above.
   */
  private ArrayList<ApiIntroSignUpCard> iphone4_signup_cards;
  private ArrayList<ApiIntroSignUpCard> iphone5_signup_cards;
  private ArrayList<ApiIntroSignUpCard> ipad_signup_cards;

  public ArrayList<ApiIntroSignUpCard> getIphone4_signup_cards() {
    return iphone4_signup_cards;
  }

  public void setIphone4_signup_cards(ArrayList<ApiIntroSignUpCard> iphone4_signup_cards) {
    this.iphone4_signup_cards = iphone4_signup_cards;
  }

  public ArrayList<ApiIntroSignUpCard> getIphone5_signup_cards() {
    return iphone5_signup_cards;
  }

  public void setIphone5_signup_cards(ArrayList<ApiIntroSignUpCard> iphone5_signup_cards) {
    this.iphone5_signup_cards = iphone5_signup_cards;
  }

  public ArrayList<ApiIntroSignUpCard> getIpad_signup_cards() {
    return ipad_signup_cards;
  }

  public void setIpad_signup_cards(ArrayList<ApiIntroSignUpCard> ipad_signup_cards) {
    this.ipad_signup_cards = ipad_signup_cards;
  }

  public ArrayList<ApiIntroCard> getIphone_cards() {
    return iphone_cards;
  }

  public void setIphone_cards(ArrayList<ApiIntroCard> iphone_cards) {
    this.iphone_cards = iphone_cards;
  }

  public ArrayList<ApiIntroCard> getIpad_cards() {
    return ipad_cards;
  }

  public void setIpad_cards(ArrayList<ApiIntroCard> ipad_cards) {
    this.ipad_cards = ipad_cards;
  }
}
