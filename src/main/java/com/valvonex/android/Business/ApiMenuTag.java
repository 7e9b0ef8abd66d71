/*
 * Tag entry of the menu answer, listing the teams and members grouped under a tag. The tag text
 * stands in for its name: getName and setName go through the tag field, so both keys share one
 * value.
 */
package com.valvonex.android.Business;

import java.util.ArrayList;

public class ApiMenuTag extends ApiInfoItemId {
  private String tag;
  private ArrayList<ApiMenuTeam> teams;
  private ArrayList<ApiInfoTeamMember> members;

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public ArrayList<ApiMenuTeam> getTeams() {
    return teams;
  }

  public void setTeams(ArrayList<ApiMenuTeam> teams) {
    this.teams = teams;
  }

  public ArrayList<ApiInfoTeamMember> getMembers() {
    return members;
  }

  public void setMembers(ArrayList<ApiInfoTeamMember> members) {
    this.members = members;
  }

  /**
   * Anything that lists items by name shows the tag text here.
   */
  @Override
  public String getName() {
    return getTag();
  }

  /**
   * Setting the name overwrites the tag. When the JSON holds both name and tag keys, whichever
   * Jackson reads last wins.
   */
  @Override
  public void setName(String name) {
    setTag(name);
  }
}
