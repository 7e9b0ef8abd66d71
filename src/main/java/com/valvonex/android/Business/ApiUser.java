/*
 * Plain bean with getters and setters only; nothing here checks or converts the values it holds.
 */
package com.valvonex.android.Business;

/**
 * Logged in user as the login response gives it.
 */
public class ApiUser {
  private int id;
  private String email;
  private String name;
  /**
   * The underscore name is kept in the field and in both accessors; like id, it stays 0 until set.
   */
  private int company_id;
  private String type;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getCompany_id() {
    return company_id;
  }

  public void setCompany_id(int company_id) {
    this.company_id = company_id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
