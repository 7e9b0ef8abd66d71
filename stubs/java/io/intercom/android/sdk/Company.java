/*
 * Stand-in for Intercom's Company (see Intercom in this folder): holds the company id.
 */
package io.intercom.android.sdk;

public class Company {
    private final String companyId;

    private Company(String companyId) { this.companyId = companyId; }

    public String getCompanyId() { return companyId; }

    public static class Builder {
        private String companyId;

        public Builder withCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Company build() { return new Company(companyId); }
    }
}
