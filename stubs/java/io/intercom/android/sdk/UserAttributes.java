/*
 * Stand-in for Intercom's UserAttributes (see Intercom in this folder): holds what the app sets.
 */
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what its Builder was given; the built object shares the builder's map, so later
 * withCustomAttribute calls on that builder also change it.
 */
public class UserAttributes {
    private final String name;
    private final String email;
    private final Company company;
    private final Map<String, Object> customAttributes;

    private UserAttributes(Builder builder) {
        name = builder.name;
        email = builder.email;
        company = builder.company;
        customAttributes = builder.customAttributes;
    }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public Company getCompany() { return company; }

    public Map<String, Object> getCustomAttributes() { return customAttributes; }

    public static class Builder {
        private String name;
        private String email;
        private Company company;
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withCompany(Company company) {
            this.company = company;
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() { return new UserAttributes(this); }
    }
}
