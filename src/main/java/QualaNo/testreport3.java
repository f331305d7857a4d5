package QualaNo;

import com.relevantcodes.extentreports.LogStatus;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import setup.TestBase;

public class testreport3 extends TestBase{
	
	public static String commitSha;

	public static void createReport(String job_id) throws IOException 
	{
		HttpResponse response = null;
		HttpResponse response1 = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpClient httpClient1 = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(getPropertyValue("server")+"/api/v1/jobs"+job_id+"/results");
		httpGet.setHeader("Content-Type", "application/json");
		try {
			response = httpClient.execute(httpGet);
			HttpEntity responseEntity = response.getEntity();
			String resultsBody = EntityUtils.toString(responseEntity);
			// The body must be a JSON array with one object per result, each holding test_case and
			// result_id.
			JSONArray resultJson = new JSONArray(resultsBody);
			System.out.println("resultJson======"+resultJson.length());
			
			
			for (int i = 0 ; i < resultJson.length() ; i++ )
			{
				
				JSONObject logObject = resultJson.getJSONObject(i);
				String testname_value = logObject.getString("test_case");
				String resultid=logObject.getString("result_id");
				
				// Downloads come before logging so that the screenshot files and video<i>.webm
				// exist when linked. This call also advances the video counter once per result.
				SaveScreenshots.getScreenshots(resultid);
				
				 test = extent.startTest(testname_value);
				 
					HttpGet httpGet1 = new HttpGet(getPropertyValue("server")+"/api/v1/result"+resultid+"/artifacts/stdout.log");
					httpGet1.setHeader("Content-Type", "application/json");
					response1 = httpClient1.execute(httpGet1);
					HttpEntity responseEntity1 = response1.getEntity();
					String logfile = EntityUtils.toString(responseEntity1);
					// Every line is assumed to carry a fixed 34-character prefix. A shorter line, such
					// as a blank one, holds no message and is skipped.
					String[] lines = logfile.split("\n");
					for(String line:lines){
	        		
	        		if(line.length() < 34){
	        			continue;
	        		}
	        		// the message starts after the first 34 characters of each log line
	        		extent.setTestRunnerOutput(line.substring(34, line.length()));
	        		
	        		// Checked in the order Pass, Fail, Info; a line matching none goes only to
	        		// runner output. With "screenshot :", the text before it is the message and
	        		// the text after it is the file name. For example, "Pass/ Home shown
	        		// screenshot :home.png" logs "Home shown" with home.png. A line containing
	        		// "screenshot" without " :" is logged whole, like a line without "screenshot".
	        		if(line.substring(34, line.length()).contains("Pass/ ")){
	        			if(line.substring(34, line.length()).contains("screenshot :")){
	        				test.log(LogStatus.PASS,line.substring(34, line.length()).replaceFirst("Pass/ ","").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34, line.length()).replaceFirst("Pass/ ","").split("screenshot :")[1]).getAbsolutePath()));
	        			}else{
	        				test.log(LogStatus.PASS, line.substring(34, line.length()).replaceFirst("Pass/ ",""), "");
	        			}
	        		}else if(line.substring(34, line.length()).contains("Fail/ ")){
	        			if(line.substring(34, line.length()).contains("screenshot :")){
	        				test.log(LogStatus.FAIL, line.substring(34, line.length()).replaceFirst("Fail/ ","").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34, line.length()).replaceFirst("Fail/ ","").split("screenshot :")[1]).getAbsolutePath()));
	        			}else{
	        				test.log(LogStatus.FAIL, line.substring(34, line.length()).replaceFirst("Fail/ ",""), "");
	        			}
	        		}else if(line.substring(34, line.length()).contains("Info/ ")){
	        			if(line.substring(34, line.length()).contains("screenshot :")){
	        				test.log(LogStatus.INFO,line.substring(34, line.length()).replaceFirst("Info/ ","").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34, line.length()).replaceFirst("Info/ ","").split("screenshot :")[1]).getAbsolutePath()));
	        			}else{
	        				test.log(LogStatus.INFO, line.substring(34, line.length()).replaceFirst("Info/ ",""), "");
	        			}
	        		}
	        		
				}
					
					// The index i must equal the counter getvdeo used for this same result.
					test.log(LogStatus.INFO,"Execution Recording below: "+test.addScreencast(new File("ReportGenerator/"+reportFolder+"/Screenshots/video"+i+".webm").getAbsolutePath()));
					
				extent.endTest(test);
			}
			
			
			
		} catch (Exception e) {
			System.out.println(e);
			// Ends the test started for this result, if any, and hands the failure to runTest,
			// which logs it in the report.
			extent.endTest(test);
			throw new IOException(e);
		}
	}
	

}
