/*
 * Plain bean that the response classes extend to inherit status and message;
 * ForgotPasswordActivity treats a status of "ok", ignoring case, as success.
 */
package com.valvonex.android.Business;

/**
 * Status and message that every API response carries.
 */
public class ApiStatusResult {
  private String status;
  private String message;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
