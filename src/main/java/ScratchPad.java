import java.io.File;

import org.veldavio.client.DataManagerClient;
import org.veldavio.client.GsSession;
import org.veldavio.datamanager.core.GSDirectoryListing;
import org.veldavio.datamanager.core.GSFileMetadata;

public class ScratchPad {

    public static void main( String[] args ) throws Exception {
        System.out.println("Test in veldavio-cdk");

        GsSession gsSession = new GsSession();
        gsSession.login("testuser", "<password>");

        DataManagerClient dmClient = gsSession.getDataManagerClient();
                
        /* get files under the root directory... */
        GSDirectoryListing rootDir = dmClient.listDefaultDirectory();
        
        /* upload a file to the above listed directory */
        File f = new File("/Users/exampleuser/signature.txt");
        // The third argument becomes the file's name in the remote directory; the local file name
        // is not used.
        dmClient.uploadFile(f, rootDir.getDirectory().getPath(), "uploadTestInNewCDK.txt");
        
        
        /* display the files under the default directory */
        System.out.println(" in default dir ");
        // This iterates the listing fetched before the upload, so it shows the directory as it was
        // at that point.
        for (GSFileMetadata aFile : rootDir.findFiles()) {
            System.out.println(" file= " + aFile.getName());
        }

        /* release the session's clients */
        gsSession.logout();
    }
    
}
