/*
 * Team entry of the menu answer with its members and week start settings. The week start day, hour
 * and timezone name are kept exactly as the server sends them, and no range is checked here.
 */
package com.valvonex.android.Business;

import java.util.ArrayList;

public class ApiMenuTeam extends ApiInfoItemId {
  /**
   * An int left out of the JSON stays 0, which can't be told apart from a sent 0.
   */
  private int weekstart;
  private int weekstart_hour;
  private String weekstart_timezone;
  private ArrayList<ApiInfoTeamMember> members;

  public int getWeekstart() {
    return weekstart;
  }

  public void setWeekstart(int weekstart) {
    this.weekstart = weekstart;
  }

  public int getWeekstart_hour() {
    return weekstart_hour;
  }

  public void setWeekstart_hour(int weekstart_hour) {
    this.weekstart_hour = weekstart_hour;
  }

  public String getWeekstart_timezone() {
    return weekstart_timezone;
  }

  public void setWeekstart_timezone(String weekstart_timezone) {
    this.weekstart_timezone = weekstart_timezone;
  }

  public ArrayList<ApiInfoTeamMember> getMembers() {
    return members;
  }

  public void setMembers(ArrayList<ApiInfoTeamMember> members) {
    this.members = members;
  }
}
