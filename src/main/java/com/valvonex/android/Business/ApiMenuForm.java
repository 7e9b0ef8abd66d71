/*
 * Form entry of the menu answer, with only its identified-item base fields.
 */
package com.valvonex.android.Business;

public class ApiMenuForm extends ApiInfoItemId {
}
