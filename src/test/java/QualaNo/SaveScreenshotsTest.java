/*
 * Checks that SaveScreenshots.getimage, pointed by data.properties at a local HTTP server on a
 * free port, saves an artifact with a plain file name into the report's Screenshots folder and
 * writes nothing for a name that climbs out with "../".
 */
package QualaNo;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.testng.annotations.Test;

import com.sun.net.httpserver.HttpServer;

import setup.TestBase;

public class SaveScreenshotsTest {

	@Test
	public void getimageSkipsNamesThatAreNotPlainFileNames() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path ending in /artifacts gets a JSON object whose keys are the two artifact
			// names; every other request, such as a file download, gets the body "png".
			byte[] body = (exchange.getRequestURI().getPath().endsWith("/artifacts")
					? "{\n \"../imageToSave-out.png\": {\n },\n \"imageToSave-in.png\": {\n }\n}" : "png").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Files.write(new File("data.properties").toPath(), ("server=http://127.0.0.1:" + server.getAddress().getPort()).getBytes());
			TestBase.reportFolder = "HtmlReport_getimage";
			SaveScreenshots.resultid = "/1";
			SaveScreenshots.getimage();
		} finally {
			server.stop(0);
		}
		assertTrue(new File("ReportGenerator/HtmlReport_getimage/Screenshots/imageToSave-in.png").isFile());
		assertFalse(new File("ReportGenerator/HtmlReport_getimage/imageToSave-out.png").exists());
	}
}
