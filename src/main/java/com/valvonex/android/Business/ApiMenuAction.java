package com.valvonex.android.Business;

/**
 * Adds nothing to ApiInfoItemId; gives action lists their own element type.
 */
public class ApiMenuAction extends ApiInfoItemId {
}
