package com.valvonex.android.Business;

/**
 * Response of the password reset request: status and message only.
 */
public class ApiPasswordResult extends ApiStatusResult {
}
