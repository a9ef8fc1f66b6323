package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Properties;

/**
 * A Renriza account: the current user (GET/PUT /users/self, or the CXS login) or a friend
 * (GET /friends items, or the CXS buddy list). The Properties keys are the JSON names.
 */
public class RenrizaUser {

    @Expose
    @SerializedName("id")
    private String userId;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("fullName")
    private String fullName;

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("category")
    private String category;

    private RenrizaUser() {
    }

    /**
     * @param properties null gives an empty user
     */
    public RenrizaUser(Properties properties) {
        if (properties != null) {
            userId = properties.getProperty("id");
            username = properties.getProperty("username");
            alias = properties.getProperty("alias");
            fullName = properties.getProperty("fullName");
            firstName = properties.getProperty("firstName");
            lastName = properties.getProperty("lastName");
            email = properties.getProperty("email");
            category = properties.getProperty("category");
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The full name; the CXS lists send "NONE" when there is none.
     */
    public String getDisplayName() {
        return fullName;
    }
}
