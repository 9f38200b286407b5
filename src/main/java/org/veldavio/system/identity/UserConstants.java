package org.veldavio.system.identity;

import java.text.SimpleDateFormat;

public class UserConstants
{
	/**
	 * HH is the 24-hour clock and 'at' is quoted so it prints as literal text. A SimpleDateFormat is
	 * not safe for threads to share, so each thread gets its own instance.
	 */
	public static final ThreadLocal<SimpleDateFormat> registrationDateSDF =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE, MMM d, yyyy 'at' HH:mm:ss"));
	public static final int MAX_USERNAME_LENGTH=40;
	public static final int MAX_PASSWORD_LENGTH=40;


	//Attribute keys
	public static final String USER_PASSWORD = "password";
	public static final String USER_EXPIRATION = "tokenExpiration";
	public static final String USER_EMAIL = "email";
	public static final String USER_SALT = "salt";
	public static final String USER_TOKEN = "token";
	public static final String USER_VERSION = "version";
	public static final String USER_ROLES = "roles";
	public static final String USERNAME = "username";
	public static final String USERNAME_LOWERCASE = "usernameLowercase";
	public static final String USER_REGISTRATION_DATE = "registrationDate";
	public static final String USER_REGISTRATION_TIMESTAMP = "registrationTimestamp";
	public static final String USER_TEMP_PASSWORD = "tempPassword";
	public static final String USER_SYSID = "sysid";

	// group keys
	public static final String GROUP_ID = "id";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_NAME_LOWERCASE = "nameLowercase";
	public static final String GROUP_DESCRIPTION = "description";
	public static final String GROUP_SELF_ADMINISTER = "self-administered";
	public static final String GROUP_NONMEMBER_READABLE = "non-member-readable";

	// group member keys
	public static final String GROUP_MEMBER_GROUP_ID = "groupid";
	/**
	 * Same string as USERNAME, so user and group-member records use the same attribute name for
	 * the user.
	 */
	public static final String GROUP_MEMBER_USERNAME = "username";
	public static final String GROUP_MEMBER_ADMIN = "is-admin";

	// well known groups
	public static final String PUBLIC_GROUP_ID = "gs-public";
	/**
	 * The public group's name is its id, so looking it up by either gives the same string.
	 */
	public static final String PUBLIC_GROUP_NAME = PUBLIC_GROUP_ID;

	// profile keys
	public static final String PROFILE_UUID = "uuid";
	public static final String PROFILE_TIMESTAMP = "timestamp";
	public static final String PROFILE_VALUE = "value";
	public static final String PROFILE_MODULE = "module";
	public static final String PROFILE_DATA_CATEGORY = "dataCategory";
	public static final String PROFILE_DATA_IDENTIFIER = "dataIdentifier";
	public static final String PROFILE_CHUNK_PREFIX = "__chunk__";

	// AWS client config file name
	public static final String IDENTITY_MGR_FACTORY_PARAMS_FILENAME = "awsProperties";
}
