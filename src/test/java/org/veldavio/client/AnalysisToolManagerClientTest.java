/*
 * Exercises AnalysisToolManagerClient through a GsSession signed in as a new user for each test:
 * listing web tools with their parameters, building a launch URL that hands a tool an uploaded
 * file, refusing a null or unknown tool, and JSONConverter rejecting JSON that is not an array of
 * tools. The tests expect exactly two tools, ConvertLineEndings first and TextViewer second.
 */
package org.veldavio.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.veldavio.client.StandInFixture.PASSWORD;
import static org.veldavio.client.StandInFixture.newUser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.datamanager.core.GSFileMetadata;
import org.veldavio.model.ProtocolException;
import org.veldavio.model.descriptors.tool.DataSourceParameter;
import org.veldavio.model.descriptors.tool.WebToolDescriptor;
import org.veldavio.model.rep.json.JSONConverter;

import com.sun.jersey.api.client.UniformInterfaceException;

public class AnalysisToolManagerClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so newUser runs again and every test signs in as
     * its own user.
     */
    private final String username = newUser();
    private GsSession session;
    private AnalysisToolManagerClient tools;

    @Before
    public void login() {
        session = new GsSession();
        session.login(username, PASSWORD);
        tools = session.getAnalysisToolManagerClient();
    }

    @Test
    public void webToolsAreTheToolsOfTheDataFileWithTheirParameters() {
        List<WebToolDescriptor> webTools = tools.getWebTools();
        assertEquals(2, webTools.size());
        WebToolDescriptor convert = webTools.get(0);
        assertEquals("ConvertLineEndings", convert.getToolName());
        assertEquals("input.filename", convert.getParams().get(0).getParameterName());
        // Only a parameter marked dataSource becomes a DataSourceParameter, so this checks that
        // the first parameter is marked and the second is not.
        assertTrue(convert.getParams().get(0) instanceof DataSourceParameter);
        assertEquals("output.file", convert.getParams().get(1).getParameterName());
        assertFalse(convert.getParams().get(1) instanceof DataSourceParameter);
        assertEquals("TextViewer", webTools.get(1).getToolName());
    }

    @Test
    public void theLaunchUrlCarriesTheFilesTemporaryDownloadUrl() throws Exception {
        File local = folder.newFile("input.txt");
        // Text with CRLF endings; the test only checks that the download gives these exact bytes
        // back, not any conversion.
        byte[] text = "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), text);
        GSFileMetadata file = session.getDataManagerClient().uploadFile(local, "/users/" + username, "input.txt");
        WebToolDescriptor convert = tools.getWebTools().get(0);
        // Pairs the tool's data-source parameter with the uploaded file, so the launch URL can
        // carry that file.
        FileParameterWrapper input = new FileParameterWrapper((DataSourceParameter) convert.getParams().get(0), file);

        URL launch = tools.getWebToolLaunchUrl(convert, Collections.singletonList(input));
        // The regex drops everything from the first question mark on, so only the base of the
        // launch URL is compared.
        assertEquals("https://tools.example/convertlineendings/launch", launch.toString().replaceFirst("\\?.*", ""));
        assertTrue(launch.getQuery().startsWith("input.filename="));
        // The query value is the URL-encoded temporary download URL; decoding it and opening it
        // with no credentials shows the link works by itself and serves the uploaded bytes.
        URL download = new URL(URLDecoder.decode(launch.getQuery().substring("input.filename=".length()), StandardCharsets.UTF_8));
        try (InputStream in = download.openStream()) {
            assertArrayEquals(text, in.readAllBytes());
        }
    }

    @Test
    public void aNullToolIsRefusedAndAnUnknownToolIsNotFound() {
        try {
            // A null tool is refused with GSClientException, while an unknown tool surfaces the
            // server's 404 as Jersey's UniformInterfaceException rather than as a client
            // exception.
            tools.getWebToolLaunchUrl(null, null);
            fail("launched no tool");
        } catch (GSClientException expected) {
        }
        try {
            tools.getWebToolLaunchUrl(new WebToolDescriptor("NoSuchTool", Collections.emptyList()), null);
            fail("launched an unknown tool");
        } catch (UniformInterfaceException e) {
            assertEquals(404, e.getResponse().getStatus());
        }
    }

    @Test(expected = ProtocolException.class)
    public void jsonThatHoldsNoToolsIsAProtocolError() throws Exception {
        // A JSON object where an array is expected makes new JSONArray throw JSONException, which
        // unmarshall wraps in ProtocolException.
        new JSONConverter().unmarshall(new ByteArrayInputStream("{\"toolName\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
    }
}
