/*
 * Client for the service's HTTP API, kept as one shared instance. Login, registration and password
 * reset post form fields. Menu, intro, logout and push-token calls use GET, and the stored user
 * token is appended to their URL. Menu and intro answers are cached as JSON files through the
 * ObjectCache given to setCache, fresh for one hour and one day; with no cache set, both go
 * straight to the network. Every request builds a new RestTemplate whose error handler lets 200
 * and 500 answers be parsed and logs other statuses without throwing.
 */
package com.valvonex.android.Business;

import android.text.TextUtils;
import android.util.Log;

import com.valvonex.android.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class ValvonexAPI {
  /**
   * Created on the first getInstance call; the method is synchronized, so racing threads still get
   * one object.
   */
  private static ValvonexAPI instance = null;

  public static synchronized ValvonexAPI getInstance() {
    if ( instance == null ) {
      instance = new ValvonexAPI();
    }
    return instance;
  }

  public static final String TAG = ValvonexAPI.class.getName();
  public static final String API_GOOGLE_LOGIN_URL = "/google";
  public static final String API_LOGIN_URL = "/login";
  /**
   * The %s takes the token. Because the URL then holds ?token=, addTokenIfNeeded leaves it
   * unchanged.
   */
  public static final String API_LOGOUT_URL = "/logout?token=%s";
  public static final String API_MENU_URL = "/menu";
  public static final String API_PAGE_ALL_URL = "/page/all";
  public static final String API_PAGE_CALENDAR_URL = "/page/calendar";
  public static final String API_PAGE_INTRO_URL = "/page/intro";
  public static final String API_PAGE_NOTIFICATIONS_URL = "/page/notifications";
  public static final String API_PASSWORD_URL = "/password";
  /**
   * The %s takes the push token. ?push_token= doesn't match the ?token= check, so the user token
   * is still appended with &token=.
   */
  public static final String API_REGISTER_PUSH_TOKEN_URL = "/register_push_token?push_token=%s";
  public static final String API_REGISTER_URL = "/register";

  public static final String CACHE_INFO_FILE_NAME = "info.cache";
  /**
   * One hour: 1000 × 60 × 60 = 3,600,000 ms, computed in int and well within its range.
   */
  public static final long CACHE_INFO_TIME_MILLISECONDS = 1000 * 60 * 60;

  public static final String CACHE_INTRO_FILE_NAME = "intro.cache";
  /**
   * One day: 3,600,000 × 24 = 86,400,000 ms, computed in long.
   */
  public static final long CACHE_INTRO_TIME_MILLISECONDS = CACHE_INFO_TIME_MILLISECONDS * 24;

  private String userAgentPostfix;
  private ObjectCache cache;

  private ValvonexAPI() {}

  public static String getDefaultUrl() {
    String defaultUrl = Settings.getInstance().getDefaultUrl();
    if ( TextUtils.isEmpty(defaultUrl) ) {
      defaultUrl = getBaseUrl() + API_PAGE_ALL_URL;
    }
    return defaultUrl;
  }

  public void setUserAgentPostfix(String userAgentPostfix) {
    this.userAgentPostfix = userAgentPostfix;
  }
  public String getUserAgentPostfix() {
    return this.userAgentPostfix;
  }

  public void setCache(ObjectCache cache) {
    this.cache = cache;
  }

  /**
   * Returns true only when a cached menu file existed and was deleted, and false when none
   * existed. setCache must have been called first.
   */
  public boolean clearInfoCache() {
    File cache = this.cache.getFileForFileName(CACHE_INFO_FILE_NAME);
    if ( cache.exists() ) {
      return cache.delete();
    }
    return false;
  }

  /**
   * forceUpdate skips only the cache read; a fresh ok answer is still written back.
   */
  public ApiMenuResult info(boolean forceUpdate) {
    ApiMenuResult apiMenuResult = null;

    if ( !forceUpdate && this.cache != null ) {
      File cache = this.cache.getFileForFileName(CACHE_INFO_FILE_NAME);
      Date currentTime = new Date();
      // A file modified at time t serves reads until t + 3,600,000 ms, exclusive. At exactly that
      // instant it counts as stale and is fetched again.
      if ( cache.exists() && cache.lastModified() + CACHE_INFO_TIME_MILLISECONDS > currentTime.getTime() ) {
        try {
          apiMenuResult = this.cache.readFromCache(cache, ApiMenuResult.class);
        } catch (IOException e) {
          // A read failure leaves the result null, so the call falls through to a network fetch
          // instead of failing.
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    }

    if ( apiMenuResult != null ) {
      return apiMenuResult;
    }

    // getForObject adds the user token and, on a first run, first_time to this URL.
    apiMenuResult = getForObject(getBaseUrl() + API_MENU_URL, ApiMenuResult.class);

    // A failed write is only logged, and the fetched result is still returned. Only an "ok" answer
    // is cached, so an error is fetched again on the next call.
    if ( this.cache != null && apiMenuResult != null && "ok".equalsIgnoreCase(apiMenuResult.getStatus()) ) {
      try {
        this.cache.writeToCache(CACHE_INFO_FILE_NAME, apiMenuResult);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return apiMenuResult;
  }

  /**
   * Sends the Google auth code with the client id and push token from settings. The answer is
   * parsed as a login result.
   */
  public ApiLoginResult loginWithGoogleAuthToken(String authToken) {
    String url = ValvonexAPI.getBaseUrl() + API_GOOGLE_LOGIN_URL;
    MultiValueMap<String, String> vars = new LinkedMultiValueMap<String, String>();
    vars.add("code", authToken);
    vars.add("client_id", Settings.getInstance().getClientId());
    vars.add("push_token", Settings.getInstance().getMessagingRegId());

    return postForObject(url, ApiLoginResult.class, vars);
  }

  public ApiLoginResult login(String email, String password) {
    return login(email, password, null, false, null);
  }

  public ApiLoginResult register(String email, String password, String phone, String code) {
    return login(email, password, phone, true, code);
  }

  /**
   * Login and registration share one form. Phone and code are added only when non-empty, so a
   * plain login sends neither.
   */
  private ApiLoginResult login(String email, String password, String phone, boolean register, String code) {
    String url = ValvonexAPI.getBaseUrl() + (register ? API_REGISTER_URL : API_LOGIN_URL);
    MultiValueMap<String, String> vars = new LinkedMultiValueMap<String, String>();
    vars.add("email", email);
    vars.add("password", password);
    vars.add("client_id", Settings.getInstance().getClientId());
    vars.add("push_token", Settings.getInstance().getMessagingRegId());
    if ( phone != null && phone.length() > 0) {
      vars.add("phone", phone);
    }
    if ( code != null && code.length() > 0) {
      vars.add("code", code);
    }

    return postForObject(url, ApiLoginResult.class, vars);
  }

  /**
   * Sends only the email, with no client id, push token or user token.
   */
  public ApiPasswordResult password(String email) {
    String url = ValvonexAPI.getBaseUrl() + API_PASSWORD_URL;
    MultiValueMap<String, String> vars = new LinkedMultiValueMap<String, String>();
    vars.add("email", email);
    return postForObject(url, ApiPasswordResult.class, vars);
  }

  public ApiStatusResult logout(String token) {
    String url = getBaseUrl() + String.format(API_LOGOUT_URL, token);
    return getForObject(url, ApiStatusResult.class);
  }

  public ApiIntroResult intro() {
    return intro(false);
  }

  /**
   * Follows the same flow as info, but with its own file and a one-day freshness. An answer whose
   * status isn't ok is returned but not cached.
   */
  public ApiIntroResult intro(boolean forceUpdate) {
    ApiIntroResult apiIntroResult = null;

    if ( !forceUpdate && this.cache != null ) {
      File cache = this.cache.getFileForFileName(CACHE_INTRO_FILE_NAME);
      Date currentTime = new Date();
      if ( cache.exists() && cache.lastModified() + CACHE_INTRO_TIME_MILLISECONDS > currentTime.getTime() ) {
        try {
          apiIntroResult = this.cache.readFromCache(cache, ApiIntroResult.class);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    }

    if ( apiIntroResult != null ) {
      return apiIntroResult;
    }

    apiIntroResult = getForObject(getBaseUrl() + API_PAGE_INTRO_URL, ApiIntroResult.class);

    if ( this.cache != null && apiIntroResult != null && "ok".equalsIgnoreCase(apiIntroResult.getStatus()) ) {
      try {
        this.cache.writeToCache(CACHE_INTRO_FILE_NAME, apiIntroResult);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return apiIntroResult;
  }

  public ApiStatusResult registerPushToken(String token) {
    // With push token abc the URL becomes base + /register_push_token?push_token=abc. getForObject
    // then appends &token= and the stored user token.
    String url = getBaseUrl() + String.format(API_REGISTER_PUSH_TOKEN_URL, token);
    return getForObject(url, ApiStatusResult.class);
  }

  /**
   * Unlike getForObject, no token is added to the URL. The fields go out form-encoded and the
   * answer is read as JSON.
   */
  private <T> T postForObject(String url, Class<T> responseType, MultiValueMap<String, String> vars) {
    Log.d(TAG, String.format("Making POST to '%s'", url));
    RestTemplate restTemplate = new RestTemplate();
    // These converters are appended after RestTemplate's defaults, so a default converter that
    // matches first still takes priority.
    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

    restTemplate.setErrorHandler(new ResponseErrorHandler() {
      @Override
      public boolean hasError(ClientHttpResponse clientHttpResponse) throws IOException {
        int status = clientHttpResponse.getRawStatusCode();
        // A 500 counts as no error, so its body is still parsed into the result type. Every other
        // code, 404 or 201 alike, goes to handleError.
        if ( status == 200 || status == 500 ) {
          return false;
        }
        return true;
      }

      @Override
      public void handleError(ClientHttpResponse clientHttpResponse) throws IOException {
        // Logs without throwing, so this handler never turns a bad status into an exception.
        Log.e(TAG, String.format("Error making POST to API: %s (%d)", clientHttpResponse.getStatusText(), clientHttpResponse.getRawStatusCode()));
      }
    });

    HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
    setUserAgentPostfixToRestTemplate(factory);
    restTemplate.setRequestFactory(factory);

    HttpHeaders headers = new HttpHeaders();
    // The platform's http.agent property followed by a fixed app tag.
    headers.set("User-Agent", System.getProperty("http.agent") + " com.valvonex.android/55");
    return restTemplate.postForObject(url, new HttpEntity<MultiValueMap<String, String>>(vars, headers), responseType);
  }

  private <T> T getForObject(String url, Class<T> type) {
    // The token is added first, and the log line below masks it.
    url = addTokenIfNeeded(url);
    Log.d(TAG, String.format("Making GET to '%s'", maskToken(url)));
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

    restTemplate.setErrorHandler(new ResponseErrorHandler() {
      @Override
      public boolean hasError(ClientHttpResponse clientHttpResponse) throws IOException {
        int status = clientHttpResponse.getRawStatusCode();
        if ( status == 200 || status == 500 ) {
          return false;
        }
        return true;
      }

      @Override
      public void handleError(ClientHttpResponse clientHttpResponse) throws IOException {
        Log.e(TAG, String.format("Error making GET to API: %s (%d)", clientHttpResponse.getStatusText(), clientHttpResponse.getRawStatusCode()));
      }
    });

    HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
    setUserAgentPostfixToRestTemplate(factory);
    restTemplate.setRequestFactory(factory);

    // Bodies of 200 and 500 answers are converted from JSON into type.
    return restTemplate.getForObject(url,  type);
  }

  /**
   * The system property valvonex.api.url points the app at another server, such as a local one.
   */
  public static String getBaseUrl() {
    // The property is read on each call, so a change applies to the next request.
    return System.getProperty("valvonex.api.url", "https://api.valvonex.com");
  }

  public String addTokenIfNeeded(String url) {
    // Plain-text check: a URL that already holds ?token= or &token= is left as is, while
    // ?push_token= doesn't count. Example: /menu becomes /menu?token=T, and /x?a=1 becomes
    // /x?a=1&token=T.
    if ( url != null && !url.contains("?token=") && !url.contains("&token=") ) {
      url = String.format("%s%stoken=%s", url, url.contains("?") ? "&" : "?", Settings.getInstance().getUser().getToken());
      // The token step above has already put a ? in the URL, so & is the right separator here.
      if ( Settings.getInstance().isFirstTime() ) {
        url += "&first_time=true";
      }
    }
    return url;
  }

  /**
   * A null url gives null. Otherwise an existing key=value pair is replaced, or a new pair is
   * appended.
   */
  public String replaceOrAddParameter(String url, String key, String value) {
    if ( url == null ) {
      return null;
    }
    if ( url.contains("?") ) {
      // key is used as a regex and value as a replacement string. Example: "p?x=1&y=2" with x=3
      // gives "p?x=3&y=2", and "p?yx=1" keeps yx. When the key is absent, the parameter is appended.
      String newUrl = url.replaceAll("(?<=[?&])" + key + "=[^&]+", key + "=" + value);
      // A key with an empty value, as in p?x=&y=2, fails this match. Setting x=3 then gives
      // p?x=&y=2&x=3.
      if ( !url.matches(".*[?&]" + key + "=[^&]+.*") ) {
        newUrl += "&" + key + "=" + value;
      }
      Log.e("pairs", "new url replaced = " + maskToken(newUrl));
      return newUrl;
    } else {
      // No query yet, so the pair starts one: p with x=3 gives p?x=3.
      String newUrl = url + "?" + key + "=" + value;
      Log.e("pairs", "new url added = " + maskToken(url));
      return newUrl;
    }
  }

  // Hides token values in URLs before they are written to the log.
  private static String maskToken(String url) {
    // For /menu?token=abc&first_time=true the log shows /menu?token=***&first_time=true. A
    // push_token value is masked too, since it contains token=.
    return url == null ? null : url.replaceAll("token=[^&]*", "token=***");
  }

  // No-op: the user agent postfix is not applied to the request factory.
  private void setUserAgentPostfixToRestTemplate(HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory) {
  }

}
