package com.valvonex.android.Business;

/**
 * Response of login, register and Google login: the session token, the default page url and the
 * user.
 */
public class ApiLoginResult extends ApiStatusResult {
  private String token;
  private String url;
  private ApiUser user;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public ApiUser getUser() {
    return user;
  }

  public void setUser(ApiUser user) {
    this.user = user;
  }
}
