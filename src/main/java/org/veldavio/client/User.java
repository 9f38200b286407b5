package org.veldavio.client;

/**
 * A VeldaVio user as the clients hand it out. Login fills in only the user name; the user manager
 * fills in the rest of the record.
 */
public class User {

    private String username;
    private String email;
    private String registrationDate;
    private String roles;
    private String token;
    private String tokenExpiration;
    private String usernameLowercase;
    private String version;

    public User(String username) {
        this.username = username;
    }

    public User(String username, String email) {
        this(username);
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * When the token stops being accepted, in milliseconds since the epoch.
     */
    public String getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(String tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public String getUsernameLowercase() {
        return usernameLowercase;
    }

    public void setUsernameLowercase(String usernameLowercase) {
        this.usernameLowercase = usernameLowercase;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
