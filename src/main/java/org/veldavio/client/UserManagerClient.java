package org.veldavio.client;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.veldavio.identity.model.UserProfile;

/**
 * Operations on user records, authentication tokens and user profiles. UserManagerClientImpl
 * implements these over HTTP.
 */
public interface UserManagerClient {

    Collection<String> getAllUsernames();

    User getUser(String username);

    void updateUserPassword(String username, String newPassword);

    void updateUserEmail(String username, String newEmail);

    /**
     * @return milliseconds until the caller's token expires
     */
    long getRemainingTokenTime();

    /**
     * @return milliseconds until the given token expires
     */
    long getRemainingTokenTime(String token);

    String getTokenUsername(String token);

    void resetUserPassword(String username);

    void deleteUser(String username);

    Collection<UserProfile> findProfiles(String username, Map<String, String> optionalAttributes);

    UserProfile findProfile(String username, String profileId);

    /**
     * @return the uuid of the new profile
     */
    String createProfile(UserProfile userProfile);

    void updateProfile(UserProfile userProfile);

    void deleteProfile(String username, String profileId);

    void saveListToProfiles(String username, String classname, String listType, String listIdentifier, List<String> list);

    /**
     * @return a map from each list's identifier to the list
     */
    Map<String, List<String>> fetchListFromProfiles(String username, String classname, String listType);

    List<String> fetchListFromProfiles(String username, String classname, String listType, String listIdentifier);

    void deleteListFromProfiles(String username, String classname, String listType, String listIdentifier);
}
