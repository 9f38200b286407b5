package org.veldavio.client;

/**
 * These values are compile-time constants. Running the tests against another server or account
 * means editing them here, and the user name and password must match an account on the
 * authentication URL.
 */
public interface ClientTestConstants {

    /**
     * A constant with the user name for a user who can successfully authenticate
     */
    public static final String TEST_USER_NAME = "test";
    
    /**
     * A constant with the password for the test user
     */
    public static final String TEST_USER_PWD = "password";
    
    /**
     * A constant with the URL for the data manager test server
     */
    public static final String TEST_DATAMANAGER_SERVER_URL = "https://auth.example/datamanager";
    
	/**
	 * The name of the local files to use in data manager tests.
	 */
    public static final String LOCAL_TEST_FILE_NAME = "datamanagerTestFile.txt";
    
    /**
     * The name of the remote file to use in the ATM tests
     */
    public static final String ATM_TEST_FILE_NAME = "/users/test/atm-test/atm_test.gct";
    
    
    /**
     * A constant with the URL for GS authentication
     */
    public static final String TEST_AUTHENTICATION_URL = "https://auth.example/identityServer/basic";
}
