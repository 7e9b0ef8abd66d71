/*
 * Team member entry that adds no fields to the identified item it extends.
 */
package com.valvonex.android.Business;

public class ApiInfoTeamMember extends ApiInfoItemId {}
