package org.veldavio.client;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;
import org.veldavio.identity.model.UserProfile;

/**
 * REST client for user records, tokens and user profiles, including lists stored in profiles as
 * JSON arrays of strings. Those lists are keyed by the module, dataCategory and dataIdentifier
 * attributes. Failed statuses become exceptions through throwIfFailStatusWithCleanup.
 */
public class UserManagerClientImpl extends BaseClient implements UserManagerClient
{
    private Logger    logger = Logger.getLogger(getClass());
    private final int UUID_LENGTH = 36;		// length of a UUID
    private final String USERNAME_TOKEN = "@USERNAME";

    private String    tokenRemainingTimeUrl = "usermanagement/utility/token/remainingTime";
    private String    tokenUsernameUrl = "usermanagement/utility/token/username";
    private String    resetPasswordUrl = "usermanagement/resetpassword/@USERNAME";
    private String    userUrl = "selfmanagement/user/@USERNAME";
    private String    userUrlRemainingTime = "selfmanagement/user/@USERNAME/remainingTime";
    private String    usernamesUrl = "selfmanagement/usernames";
    private String    userProfilesUrl = "selfmanagement/profile/user/@USERNAME";
    private String    profileUrl = "selfmanagement/profile/";

    public UserManagerClientImpl(URL serviceUrl, URL authenticationUrl, boolean retainCredentials,
                                 boolean enableHttpLogging)
    {
        super(serviceUrl, authenticationUrl, retainCredentials, enableHttpLogging);
    }

    @Override
    public URI getBaseServiceUrl()
    {
        return serviceUri;
    }

    @Override
    public Collection<String> getAllUsernames() throws AuthorizationException, InternalServerException
    {
        String restUrl = usernamesUrl;
        
        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.APPLICATION_JSON)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting usernames.");
        JSONObject jobj = response.readEntity(JSONObject.class);
        try
        {
            // The body must be an object holding a "usernames" array of strings. Anything else
            // becomes an InternalServerException without the parse cause.
            JSONArray jarray = jobj.getJSONArray("usernames");
            List<String> usernameList = new ArrayList<String>();
            for (int i = 0; i < jarray.length(); i++)
                usernameList.add(jarray.getString(i));
            return usernameList;
        }
        catch (JSONException e)
        {
            throw new InternalServerException("Unexpected JSON returned from " + restUrl);
        }
    }
    
    @Override
    public User getUser(String username) throws AuthorizationException
    {
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);

        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.APPLICATION_JSON)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting user record.");
        JSONObject jobj = response.readEntity(JSONObject.class);
        try
        {
            org.veldavio.identity.model.User userModel = new org.veldavio.identity.model.User(
                    org.veldavio.identity.model.User.toMap(jobj));
            return toGsUser(userModel);
        }
        catch (JSONException e)
        {
            // Here the parse failure is wrapped in a GSClientException that keeps its cause. The
            // profile methods instead throw an InternalServerException without one.
            throw new GSClientException("Unexpected JSON returned from " + restUrl, e);
        }
    }

    public static User toGsUser(org.veldavio.identity.model.User userModel)
    {
    	User user = new User(userModel.getUsername());
    	
        user.setEmail(userModel.getEmail());
        user.setRegistrationDate(userModel.getRegistrationDate());
        user.setRoles(userModel.getRoles());
        user.setToken(userModel.getToken());
        user.setTokenExpiration(userModel.getTokenExpiration());
        user.setUsernameLowercase(userModel.getUsernameLowercase());
        user.setVersion(userModel.getVersion());
    	
    	return user;
    }

    @Override
    public void updateUserPassword(String username, String newPassword) throws AuthorizationException, InternalServerException
    {
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);

        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("password", newPassword);
        }
        catch (JSONException e)
        {
            throw new InternalServerException("Error while updating password", e);
        }

        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.APPLICATION_JSON)
                .put(Entity.json(jobj), Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while updating password.");
        response.close();
    }

    @Override
    public void updateUserEmail(String username, String newEmail) throws AuthorizationException, InternalServerException
    {
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);

        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("email", newEmail);
        }
        catch (JSONException e)
        {
            throw new InternalServerException("Error while updating email", e);
        }

        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.APPLICATION_JSON)
                .put(Entity.json(jobj), Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while updating email.");
        response.close();
    }

    @Override
    public long getRemainingTokenTime() throws InternalServerException
    {
        String restUrl = tokenRemainingTimeUrl;

        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting remaining token time.");
        String body = response.readEntity(String.class);
        try
        {
            // Long.parseLong does not trim. A body with surrounding whitespace, a trailing
            // newline, or no content at all ends up in the catch below.
            return Long.parseLong(body);
        }
        catch (NumberFormatException e)
        {
            String msg = "Server returned unexpected value while getting remaining token time. ";
            // The raw body goes only to the log; the exception message leaves it out and carries
            // no cause.
            logger.error(msg + body);
            throw new InternalServerException(msg, null);
        }
    }

    @Override
    public long getRemainingTokenTime(String token) throws InternalServerException
    {
        String restUrl = tokenRemainingTimeUrl;

        Response response = makeResource()
                .path(restUrl)
                .queryParam("token", token)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting remaining token time.");
        String body = response.readEntity(String.class);
        try
        {
            return Long.parseLong(body);
        }
        catch (NumberFormatException e)
        {
            String msg = "Server returned unexpected value while getting remaining token time. ";
            logger.error(msg + body);
            throw new InternalServerException(msg, null);
        }
    }

    @Override
    public String getTokenUsername(String token) throws InternalServerException
    {
        String restUrl = tokenUsernameUrl;

        Response response = makeResource()
                .path(restUrl)
                .queryParam("token", token)
                .request(MediaType.TEXT_PLAIN_TYPE)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting token username.");
        // The body is returned as sent, with no trimming and no check for an empty value.
        return response.readEntity(String.class);
    }

    @Override
    public void resetUserPassword(String username) 
            throws AuthorizationException, NotFoundException, ForbiddenException, GSClientException
    {
        logger.info("Reset password for " + username);
        String restUrl = resetPasswordUrl.replace(USERNAME_TOKEN, username);

        // The reset is a PUT with an empty JSON object body and no Accept type; only the status is
        // checked.
        Response response = makeResource()
                .path(restUrl)
                .request()
                .put(Entity.json(new JSONObject()), Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while reseting password.");
        response.close();
    }

    @Override
    public void deleteUser(String username) throws AuthorizationException, InternalServerException
    {
        String restUrl = userUrl.replace(USERNAME_TOKEN, username);

        Response response = makeResource()
                .path(restUrl)
                .request()
                .delete(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while deleting user.");
        response.close();
    }

    /**
     * Each call builds a fresh target from the base service URI. path and queryParam return new
     * targets, so requests never share state through it.
     */
    private WebTarget makeResource()
    {
        return getWebClient().target(getBaseServiceUrl());
    }
    
    /** 
     * Get all user profiles of the given user. 
     * 
     * @param username -- The name of the user whose profiles are fetched.
     * @param optionalAttributes -- A map holding optional parameters for filtering the results of the method
     * @return A collection of UserProfile objects
     * @throws AuthorizationException -- The calling user is not authorized to perform the requested operation
     * @throws InternalServerException -- Represents an error encountered in the operation of the service
     * @throws ForbiddenException -- The operation is forbidden
     */
    @Override
    public Collection<UserProfile> findProfiles(String username, Map<String, String> optionalAttributes)
							throws AuthorizationException, InternalServerException, ForbiddenException
    {
    	// A null username is refused before any request is made. optionalAttributes may be null,
    	// in which case no query parameters are added.
    	if (username == null)
    		throw new InternalServerException("username must not be null");
    	
    	Collection<UserProfile> list = new ArrayList<UserProfile>();
        String restUrl = userProfilesUrl.replace(USERNAME_TOKEN, username);
        
        WebTarget target = makeResource().path(restUrl);
        // add the optional parameters
        if (optionalAttributes != null)
        {
        	for (String key : optionalAttributes.keySet())
        	{
        		List<Object> paramValues = new ArrayList<Object>();
        		String value = optionalAttributes.get(key);
        		if (value != null)
        			paramValues.add(value);
        		// A null value is left out of the array rather than passed as a null element, so
        		// the key goes out with no values. The category fetch takes this path, because its
        		// filter map holds a null dataIdentifier.
        		target = target.queryParam(key, paramValues.toArray());
        	}
        }
        
        Response response = target.request(MediaType.APPLICATION_JSON).get(Response.class);
        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + 
				     " while getting user profiles.");
        String body = response.readEntity(String.class);
        try
        {
        	// Every entry of "profiles" must be a JSON object that UserProfile accepts. Any parse
        	// failure ends the whole call and discards the profiles already collected.
        	JSONObject jobj = new JSONObject(body);
        	JSONArray jarray = jobj.getJSONArray("profiles"); 
        	for (int i = 0; i < jarray.length(); i++)
        	{
        		UserProfile up = new UserProfile(jarray.getJSONObject(i));
        		list.add(up);
        	}
        	return list;
        }
        catch (JSONException e)
        {
            throw new InternalServerException("Unexpected JSON returned from " + restUrl);
        }
    }
    
    /**
     * Fetch a user profile from the service using it's unique identifier.
     * 
     * @param username The username whose profile is optionally being fetched
     * @param profileId The unique identifier for a user profile
     * @return The fetched profile
     * @throws InternalServerException Thrown if the specified id is NULL, or if the response does not contain
     * 			the expected JSON
     */
    @Override
    public UserProfile findProfile(String username, String profileId)
							throws AuthorizationException, InternalServerException, ForbiddenException
    {
    	if (profileId == null)
    		throw new InternalServerException("profileId must not be null");

    	String restUrl =  profileUrl + profileId;
        Response response = makeResource()
                .path(restUrl)
                .request(MediaType.APPLICATION_JSON)
                .get(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while getting user profile.");
        String body = response.readEntity(String.class);

        try
        {
        	JSONObject jobj = new JSONObject(body);
        	return new UserProfile(jobj);
        }
        catch (JSONException e)
        {
            throw new InternalServerException("Unexpected JSON returned from " + restUrl);
        }
    }
    
    /**
     * Create and persist a new user profile using the information present in the UserProfile object.
     * The method returns the <code>uuid</code> for the created profile.
     * 
     * @param userProfile The content of the user profile to be created
     * @return The assigned unique identifier for the created profile
     * @throws InternalServerException Thrown if the location URI is missing or the uuid
     * 			can't be found in the returned location URI
     */
    @Override
    public String createProfile(UserProfile userProfile)
						throws AuthorizationException, InternalServerException,ForbiddenException
    {
        // The profile is sent as the JSON form of its toMap() entries.
        JSONObject jobj = new JSONObject(userProfile.toMap());

        String restUrl = profileUrl;
        Response response = null;
        try
        {
        	response = makeResource()
        				.path(restUrl)
        				.request(MediaType.APPLICATION_JSON)
        				.post(Entity.json(jobj), Response.class);
        }
        finally
        {
        	// The response is closed here on every path, before its status is checked. After this
        	// point only its status and Location header are used, never its entity.
        	if (response != null)
        		response.close();
        }
        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while creating user profile.");
        URI uri = response.getLocation();
        if (uri == null)
            throw new InternalServerException("Null location URI returned from REST create user profile");
        String path = uri.getPath();
        int idx = path.lastIndexOf('/');
        // The id is whatever follows the last '/' in the Location path, and it must be exactly 36
        // characters long. For "/selfmanagement/profile/" followed by a 36-character id, the path
        // length is 60, idx is 23, and 60 - 23 - 1 = 36. A trailing slash leaves 0 characters and
        // is rejected.
        if (idx < 0 || path.length() - idx - 1 != UUID_LENGTH)
            throw new InternalServerException("Unexpected location URI returned from REST create user profile: " + path);
        return path.substring(idx + 1);
    }
    
    /**
     * Update the persisted data for the specified user profile with the given data.
     * 
     * @param userProfile The user profile to be updated
     * @throws InternalServerException If the update does not complete successfully
     */
    @Override
    public void updateProfile(UserProfile userProfile)
							throws AuthorizationException, InternalServerException, ForbiddenException
    {
        JSONObject jobj = new JSONObject(userProfile.toMap());

        String restUrl = profileUrl;
        Response response = makeResource()
							.path(restUrl)
							.request(MediaType.APPLICATION_JSON)
							.put(Entity.json(jobj), Response.class);
        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while updating user profile.");
        response.close();
    }
    
    /**
     * Delete the user profile resource for the given profile id.
     * 
     * @param username -- The name of the user that is deleting the profile.
     * @param profileId -- The id identifying the profile.
     * 
     * @throws AuthorizationException
     * @throws InternalServerException
     * @throws ForbiddenException
     */
    @Override
    public void deleteProfile(String username, String profileId)
						throws AuthorizationException, InternalServerException, ForbiddenException
    {
    	if (profileId == null)
    		throw new InternalServerException("profileId must not be null");

        String restUrl = profileUrl + profileId;

        Response response = makeResource()
                .path(restUrl)
                .request()
                .delete(Response.class);

        throwIfFailStatusWithCleanup(response, "Server returned status " + response.getStatus() + " while deleting user profile.");
        response.close();
    }
    
    /**
     * Save a list to a user profile.  If a profile already exists with the exact matching module, dataCategory, and dataIdentifier,
     * the profile is updated, otherwise a new profile is created.  The module and dataCategory must be non-empty; a NULL
     * list identifier is treated as an empty one.
     * 
     * @param username -- The name of the user whose profile is being created or modified
     * @param classname -- The full class name of the software module for which the list is being saved
     * @param listType -- The type of the list, which is used to categorize lists (e.g. from the same software module)
     * @param listIdentifier -- The unique identifier for the list, expected to be unique within a software module / listType
     * @param list -- The list content to be saved to the profile
     * @throws GSClientException -- Represents an error that occurred within the client code
     * @throws AuthorizationException -- Represents an error with user authorization
     * @throws InternalServerException -- Represents an error occurred when sending the request to the service
     */
    @Override
    public void saveListToProfiles(String username, String classname, String listType, String listIdentifier, List<String> list)
    		throws GSClientException, AuthorizationException, InternalServerException
    {
    	// A null listIdentifier becomes "", so save and delete filter on an empty identifier. The
    	// category fetch instead leaves the identifier without a value.
    	Map<String, String> attrs = makeMapFromAttrs(classname, listType, listIdentifier != null ? listIdentifier : "");
    	validateListAttributes(attrs, false);
    	
    	// check first if a profile already exists for the specified module/type/id
        UserProfile profile = null;
    	try
    	{
        	// A NotFoundException from this lookup is taken to mean no matching profile exists,
        	// and execution falls through to the create branch. The lookup and the later create or
        	// update are separate requests. More than one match is refused rather than picking
        	// one.
        	Collection<UserProfile> existing = findProfiles(username, attrs);
        	if (existing.size() > 1)
        		throw new GSClientException(
        			"Found multiple user profiles for user " + username + " having type " + listType + " and identifier " + listIdentifier);
        	// if there is one already, updated the profile in place
        	if (existing.size() == 1)
        		profile = existing.iterator().next();
    	}
    	catch (NotFoundException e)
    	{
    		// this indicates that no profiles exist yet for the specified configuration
    	}
    	
    	// convert the list to a json string to be saved to the profile
    	JSONArray jarray = new JSONArray(list);
    	// The list is stored as the JSON text of an array of strings, the same form that
    	// fetchListFromProfiles parses back.
    	String value = jarray.toString();

    	// if there is an existing profile, update it, otherwise create a new one
    	if (profile != null)
    	{
    		// Only the value is replaced. The fetched profile keeps the attributes it came back
    		// with when it is sent as the update.
    		profile.setValue(value);
    		updateProfile(profile);
    	}
    	else
    	{
    		// The new profile carries the same module, dataCategory and dataIdentifier map that
    		// was used as the lookup filter, so its attributes match that filter.
    		profile = new UserProfile();
    		profile.setUsername(username);
    		profile.setValue(value);
    		profile.setOptionalAttributes(attrs);
    		createProfile(profile);
    	}
    	
    }

    /**
     * Fetch all lists under the specified category.
     * 
     * @param username  The name of the user whose profile is being fetched
     * @param classname -- The full class name of the software module for which the list is being fetched
     * @param listType  The type of the list used to categorize the list being fetched
     * @return A  map of <dataIdentifier, list strings> for the given (username, module, category) triplet
     * @throws GSClientException -- Represents an error that occurred within the client code
     * @throws AuthorizationException -- Represents an error with user authorization
     * @throws InternalServerException -- Indicates an unexpected error occurred on the server/service side
     * @throws ForbiddenException -- A request that fails the authorization policy
     */
    @Override
    public Map<String, List<String>> fetchListFromProfiles(String username, String classname, String listType)
    		throws GSClientException, AuthorizationException, InternalServerException, ForbiddenException
    {	
    	Map<String, String> attrs = makeMapFromAttrs(classname, listType, null);
    	// A null dataIdentifier is allowed here, so the lookup filters only on module and
    	// dataCategory. The result can then hold one entry per identifier in that category.
    	validateListAttributes(attrs, true);
    	return fetchListFromProfiles(username, attrs);
    }

    /**
     * Fetch a list from the specified user profile.  The method returns the list of strings having the exact
     * matching module, dataCategory, and dataIdentifier attributes.  If no list was found having those attributes,
     * an empty list is returned.
     * 
     * @param username -- The name of the user whose profile is being fetched
     * @param classname -- The full class name of the software module for which the list is being saved
     * @param listType -- The type of the list, which is used to categorize lists (e.g. from the same software module)
     * @param listIdentifier -- The unique identifier for the list, expected to be unique within a software module / listType
     * @return The list of strings stored within the profile having from the given module, dataCategory, and dataIdentifier
     * @throws GSClientException - When the list identifier is missing or multiple lists are found with the same criteria
     */
    @Override
    public List<String> fetchListFromProfiles(String username, String classname, String listType, String listIdentifier)
    		throws GSClientException, AuthorizationException, InternalServerException, ForbiddenException
    {	
    	// Unlike save and delete, this method rejects a null or empty identifier outright, so the
    	// ternary below always keeps listIdentifier.
    	if (listIdentifier == null || listIdentifier.length() == 0)
    		throw new GSClientException("Must specify the list identifier.");
    	Map<String, String> attrs = makeMapFromAttrs(classname, listType, listIdentifier != null ? listIdentifier : "");
    	validateListAttributes(attrs, false);
    	Map<String, List<String>> map = fetchListFromProfiles(username, attrs);
		// Profiles with the same identifier are refused while the map is built, so the default
		// branch only fires when the results carry different identifiers. Case 1 returns null when
		// that single profile has no value.
		switch (map.size())
		{
			case 0: return Collections.emptyList();
			case 1: return map.values().iterator().next();
			default: throw new GSClientException(
						"Found multiple user profiles for user " + username + " having type " + listType + " and identifier " + listIdentifier);
		}
    }

    /**
     * Fetch one or more lists from the specified user profiles with the given attributes.  The method returns a map of (dataIdentifier, list)
     * entries, with each entry representing one list of strings taken from the profile of that dataIdentifier. 
     * 
     * @param username -- The name of the user whose profile is being fetched
     * @param attrs -- The group of optional attributes for a user profile, which especially includes the attributes for a list,
     * 					including its module, dataCategory, and dataIdentifier
     * 
     * @return The map of (dataIdentifier, list) entries
     * @throws GSClientException
     * @throws AuthorizationException
     * @throws InternalServerException
     * @throws ForbiddenException
     */
    private Map<String, List<String>> fetchListFromProfiles(String username, Map<String, String> attrs)
    		throws GSClientException, AuthorizationException, InternalServerException, ForbiddenException 
    {	
    	
    	Collection<UserProfile> existing = findProfiles(username, attrs);
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (UserProfile profile : existing)
		{
			String value = profile.getValue();
			
			// get the dataIdentifier for the profile, which will be used as the key to the returned map
			String dataIdentifier = profile.getOptionalAttributes().get("dataIdentifier");
			// A null and an empty dataIdentifier both become "", so the two forms cannot be told
			// apart in the returned map.
			if (dataIdentifier == null || dataIdentifier.length() == 0)
				dataIdentifier = "";
			// Profiles that share a dataIdentifier would land on the same key, as would profiles
			// whose identifiers are null or empty, so a second one is refused.
			if (map.containsKey(dataIdentifier))
				throw new GSClientException(
					"Found multiple user profiles for user " + username + " having identifier " + dataIdentifier);
			// A profile with no value maps to a null list rather than an empty one, so callers
			// must handle null entries.
			if (value != null)
			{
		        try
		        {
		        	JSONArray jarray = new JSONArray(value); 
		        	List<String> list = new ArrayList<String>();
		        	for (int i = 0; i < jarray.length(); i++)
		        		list.add(jarray.getString(i));
		        	map.put(dataIdentifier, list);
		        }
		        catch (JSONException e)
		        {
		        	// log only the beginning of the offending value
					final int MAX_OUTPUT_LENGTH = 100;
					String outputString = value;
					// Only the first 100 characters are logged. A 250-character value appears as
					// 100 characters plus "...", 103 in all.
					if (value.length() > MAX_OUTPUT_LENGTH)
						outputString = value.substring(0, MAX_OUTPUT_LENGTH) + "...";
		        	logger.error("Cannot unmarshall this user profile json to a list of strings: " + outputString);
		            throw new InternalServerException("Found unexpected json format in user profile " + profile.getUuid());
		        }
			}
			else
				map.put(dataIdentifier, null);
		}
		return map;
    }
    
    /**
     * Delete a list from the specified user profile.  The method deletes every profile having the exact
     * matching module, dataCategory, and dataIdentifier attributes.
     * 
     * @param username -- The name of the user whose profile is being deleted
     * @param classname -- The full class name of the software module for which the list is being saved
     * @param listType -- The type of the list, which is used to categorize lists (e.g. from the same software module)
     * @param listIdentifier -- The unique identifier for the list, expected to be unique within a software module / listType
     * @throws GSClientException - When the list attributes are incomplete
     * @throws AuthorizationException
     * @throws InternalServerException
     */
    @Override
    public void deleteListFromProfiles(String username, String classname, String listType, String listIdentifier)
    		throws GSClientException, AuthorizationException, InternalServerException
    {
    	
    	Map<String, String> attrs = makeMapFromAttrs(classname, listType, listIdentifier != null ? listIdentifier : "");
    	validateListAttributes(attrs, false);
    	
    	// Unlike saveListToProfiles, a NotFoundException from this lookup is not caught and
    	// reaches the caller. Each match is deleted by its own request, so a failure part way
    	// through leaves the earlier ones already deleted.
    	Collection<UserProfile> existing = findProfiles(username, attrs);
    	for (UserProfile profile : existing)
    	{
    		String profileId = profile.getUuid();
    		deleteProfile(username, profileId);
    	}
    	
    }
    
    /**
     * Make a map for the given list criteria, so as to use a list as an optional user profile attribute.
     * 
     * @param module -- The full class name of the software module for which the list is being created
     * @param type -- The type of the list
     * @param id -- The identifier of the list
     * @return The map of optional attributes including module, dataCategory, and dataIdentifier
     * @throws GSClientException
     */
    private Map<String, String> makeMapFromAttrs(String module, String type, String id)
    		throws GSClientException
    {
    	Map<String, String> attrs = new HashMap<String, String>();
    	attrs.put("module", module);
    	// The list type is stored under the attribute name "dataCategory" and the list identifier
    	// under "dataIdentifier". The same names are used as query keys when filtering profiles.
    	attrs.put("dataCategory", type);
    	attrs.put("dataIdentifier", id);
    	return attrs;
    }
    
    /**
     * Determine if the list attributes are completely specified, and throw an exception to alert the caller if
     * they are not.
     * 
     * @param attrs -- a map of list attributes including module, dataCategory, and dataIdentifier
     * @param allowNullId -- whether a missing dataIdentifier is accepted
     * @throws GSClientException
     */
    private void validateListAttributes(Map<String, String> attrs, boolean allowNullId) throws GSClientException
    {
    	String module = attrs.get("module");
    	String type = attrs.get("dataCategory");
    	String id = attrs.get("dataIdentifier");
    	if (module == null || module.length() == 0)
    		throw new GSClientException("Client defined profile has missing module attribute.");
    	if (type == null || type.length() == 0)
    		throw new GSClientException("Client defined profile has mising category attribute.");
    	// Only a null identifier is checked, and only when allowNullId is false. An empty string
    	// passes, which is how save and delete accept a missing identifier.
    	if (id == null)
    	{
    		if (!allowNullId)
    			throw new GSClientException("Client defined profile has missing dataIdentifier attribute.");
    		else
    			return;
    	}
    }
    
    public void throwIfFailStatusWithCleanup(Response response, String message)
    {
        // Only a GSClientException triggers the close, and the same exception is rethrown. On
        // success the response stays open so the caller can still read its entity.
        try
        {
            throwIfFailStatus(response, message);
        }
        catch (GSClientException e)
        {
            response.close();
            throw e;
        }
    }
    
}
