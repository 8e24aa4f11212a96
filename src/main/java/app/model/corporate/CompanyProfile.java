/*
 * Gson target for the company profile reply. The top level holds four arrays, each nested class is
 * the element type of one array, and every field is bound to the JSON key named in its
 * SerializedName annotation.
 */
package app.model.corporate;

import com.google.gson.annotations.SerializedName;

/**
 * Company profile reply (Gson, CompanyProfileFragment).
 */
public class CompanyProfile {
    /**
     * Gson leaves an array null, not empty, when its key is missing from the reply, so readers
     * must check for null before iterating.
     */
    @SerializedName("companyDetails")
    public CompanyDetail[] companyDetails;
    @SerializedName("shareholders")
    public Shareholder[] shareholders;
    @SerializedName("commissioners")
    public Commissioner[] commissioners;
    @SerializedName("directors")
    public Director[] directors;

    public static class CompanyDetail {
        @SerializedName("logo")
        public String logo;
        @SerializedName("listingDate")
        public String listingDate;
        @SerializedName("sector")
        public String sector;
        @SerializedName("subSector")
        public String subSector;
        @SerializedName("mainBusiness")
        public String mainBusiness;
        @SerializedName("administrator")
        public String administrator;
        @SerializedName("address")
        public String address;
        @SerializedName("phone")
        public String phone;
        @SerializedName("email")
        public String email;
        @SerializedName("website")
        public String website;
    }

    public static class Shareholder {
        @SerializedName("name")
        public String name;
        @SerializedName("category")
        public String category;
        /**
         * Declared as Number, so the field accepts both whole and decimal share counts as they are
         * sent.
         */
        @SerializedName("shares")
        public Number shares;
        /**
         * Primitive fields fall back to 0.0 and false when their key is absent, so a missing value
         * cannot be told apart from a real zero or false.
         */
        @SerializedName("percentage")
        public double percentage;
        @SerializedName("controller")
        public boolean controller;
    }

    public static class Commissioner {
        @SerializedName("name")
        public String name;
        @SerializedName("position")
        public String position;
        @SerializedName("independent")
        public boolean independent;
    }

    public static class Director {
        @SerializedName("name")
        public String name;
        @SerializedName("position")
        public String position;
        @SerializedName("affiliated")
        public boolean affiliated;
    }
}
