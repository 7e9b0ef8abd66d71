/*
 * Menu answer that ValvonexAPI.info reads from the menu endpoint or from the info cache file. On
 * top of its base status it carries forms, departments, teams, tags and actions, plus a start
 * date, an end date and a url. The whole object is written to the cache with Jackson and read back
 * for up to an hour. Each field therefore needs its getter and setter pair to survive that round
 * trip.
 */
package com.valvonex.android.Business;

import java.util.ArrayList;
import java.util.Date;

public class ApiMenuResult extends ApiStatusResult {
  private ArrayList<ApiMenuForm> forms;
  /**
   * Jackson's default date handling applies in both directions, so in the cache file a Date is a
   * millisecond timestamp.
   */
  private Date start;
  private Date end;
  private String url;
  /**
   * Reports reuse the team type, so a report entry also carries week start and member fields.
   */
  private ArrayList<ApiMenuTeam> reports;
  private ArrayList<ApiMenuDepartment> departments;
  private ArrayList<ApiMenuTeam> teams;
  private ArrayList<ApiMenuTag> tags;
  private ArrayList<ApiMenuAction> actions;

  public ArrayList<ApiMenuForm> getForms() {
    return forms;
  }

  public void setForms(ArrayList<ApiMenuForm> forms) {
    this.forms = forms;
  }

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public Date getEnd() {
    return end;
  }

  public void setEnd(Date end) {
    this.end = end;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public ArrayList<ApiMenuTeam> getReports() {
    return reports;
  }

  public void setReports(ArrayList<ApiMenuTeam> reports) {
    this.reports = reports;
  }

  public ArrayList<ApiMenuDepartment> getDepartments() {
    return departments;
  }

  public void setDepartments(ArrayList<ApiMenuDepartment> departments) {
    this.departments = departments;
  }

  public ArrayList<ApiMenuTeam> getTeams() {
    return teams;
  }

  public void setTeams(ArrayList<ApiMenuTeam> teams) {
    this.teams = teams;
  }

  public ArrayList<ApiMenuTag> getTags() {
    return tags;
  }

  public void setTags(ArrayList<ApiMenuTag> tags) {
    this.tags = tags;
  }

  public ArrayList<ApiMenuAction> getActions() {
    return actions;
  }

  public void setActions(ArrayList<ApiMenuAction> actions) {
    this.actions = actions;
  }
}
