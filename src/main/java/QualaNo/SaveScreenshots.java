/*
 * Downloads one result's artifacts from the server named by the "server" property into
 * ReportGenerator/<reportFolder>/Screenshots. getScreenshots stores the result id in the shared
 * static resultid, then getimage reads the artifact listing and copies each PNG it names, and
 * getvdeo copies the recording as video<j>.webm and advances j. Because resultid and j are static,
 * results must be handled one at a time, and j matches a caller's loop index only when
 * getScreenshots runs once per result starting from zero.
 */
package QualaNo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import setup.TestBase;

public class SaveScreenshots extends TestBase {

	
	/**
	 * Number of videos saved so far; starts at 0 as a static int and goes up only after a copy
	 * finishes.
	 */
	public static int j;
	/**
	 * Set by getScreenshots before getimage and getvdeo build their URLs from it.
	 */
	public static String resultid;
	
	public static void getimage() throws IOException
	{
		
			URL url = null;
			try {
				url = new URL(getPropertyValue("server")+"/api/v1/result"+resultid+"/artifacts");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			File files = new File("ReportGenerator/"+reportFolder+"/Screenshots");
			// Creates the whole path, including missing parents; the result is ignored when the
			// folder already exists.
			files.mkdirs();
			
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					url.openStream(), "UTF-8"))) {
			    // The listing is scanned line by line, so a file name is picked up only when it
			    // shares a line with "imageToSave" and ".png".
			    for (String line; (line = br.readLine()) != null;) {
			    	
			    	if(line.contains("imageToSave") && line.contains(".png"))
			    	{
			    		// strip quotes, colons and braces to get the bare file name
			    		String imgname = line.replaceAll("(\"|:|\\{)","").trim();
			    		// Skips any name that could place the file outside the Screenshots folder.
			    		if(!isPlainFileName(imgname))
			    		{
			    			continue;
			    		}
			    		File imgfile = new File("ReportGenerator/"+reportFolder+"/Screenshots/"+imgname);
			    		
			    		URL images = new URL(getPropertyValue("server")+"/api/v1/result"+resultid+"/artifacts/"+imgname);
			    		try (InputStream inputimg = images.openStream();
			            OutputStream outputimg = new FileOutputStream(imgfile)) {
			            // Only length bytes are written because the last read can fill part of the
			            // 2048-byte buffer.
			            byte[] b = new byte[2048];
			            int length;
			            while ((length = inputimg.read(b)) != -1) {
			                outputimg.write(b, 0, length);
			            }
			            }
			    		
			    	}
			    }
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
			
	}
	
public static void getvdeo() throws IOException
	{
		
		File videofile = new File("ReportGenerator/"+reportFolder+"/Screenshots/video"+j+".webm");
		
		URL video = new URL(getPropertyValue("server")+"/api/v1/result"+resultid+"/artifacts/video.webm");
		try (InputStream input = video.openStream();
        OutputStream output = new FileOutputStream(videofile)) {
		byte[] bytes = new byte[2048];
        int length;
        while ((length = input.read(bytes)) != -1) {
            output.write(bytes, 0, length);
        }
		}
		// Incremented after the copy, so the first call writes video0.webm and the next writes
		// video1.webm.
		j++;
	}
	
	/**
	 * Accepts only a bare name: "shot.png" passes, while "", ".", "..", "a/shot.png" and
	 * "a\\shot.png" fail, as does anything File.getName would shorten.
	 */
	private static boolean isPlainFileName(String name)
	{
		return !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	
	public static void getScreenshots(String result_id) throws UnsupportedEncodingException, IOException, InterruptedException {
		resultid = result_id;
		getimage();
		getvdeo();
		
	}
	
	

}
