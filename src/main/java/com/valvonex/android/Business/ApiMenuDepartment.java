/*
 * Department entry of the menu answer: an identified item that holds the teams listed under it.
 */
package com.valvonex.android.Business;

import java.util.ArrayList;

public class ApiMenuDepartment extends ApiInfoItemId {
  private ArrayList<ApiMenuTeam> teams;

  public ArrayList<ApiMenuTeam> getTeams() {
    return teams;
  }

  public void setTeams(ArrayList<ApiMenuTeam> teams) {
    this.teams = teams;
  }
}
