/*
 * Drives a test run through a web page and an HTTP API, then builds an HTML report. TestNG calls
 * executeSuite first: it names a timestamped report folder, creates the ExtentReports instance,
 * pushes the local repository, opens the browser chosen by the "browser" property and loads the
 * automated page. runTest then selects the branch, tests and remote control, starts the job
 * through clickRun, waits for the Stop button to vanish and passes the job id to
 * testreport3.createReport. afterTest flushes the report and closes the browser. Every setting is
 * reread from data.properties by getPropertyValue.
 */
package setup;

import QualaNo.testreport3;

import com.mop.qa.testrunner.TestRunner;
import com.relevantcodes.extentreports.ExtentReports;
import com.relevantcodes.extentreports.ExtentTest;
import com.relevantcodes.extentreports.LogStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Shared static state for the whole suite. executeSuite sets it once, and the QualaNo classes
 * read it.
 */
public class TestBase {
	
	/**
	 * Stays null when the browser property is not chrome, firefox or IE; the timeout call after
	 * the branches then throws, and the catch in executeSuite prints it.
	 */
	public static WebDriver driver;
	/**
	 * Built with a 5000 timeout, which Selenium's WebDriverWait counts in seconds.
	 */
	public static WebDriverWait wait;
	public static String browser;
	public String fireFoxDriverPath = null;
	public String IEDriverPath = null;
	/**
	 * "HtmlReport_" plus the start time as yyyy-MM-dd-HH-mm-ss; the report and the Screenshots
	 * folder both live under ReportGenerator/<reportFolder>.
	 */
	public static String reportFolder;
	/**
	 * Filled by runTest from the selected branch text and sent by clickRun as test_pack_revision.
	 */
	public static String commitSha;
	/**
	 * The report entry currently being written, shared with testreport3.
	 */
	public static ExtentTest test;
	public static ExtentReports extent;

	@BeforeTest
	public void executeSuite(){

		try {


			// Second resolution, so two runs started in the same second share one report folder.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			Date date = new Date();
			String dateStr = dateFormat.format(date);

			reportFolder = "HtmlReport_"+dateStr;

			File filename = new File("ReportGenerator/"+reportFolder+"/TestReport.html");
			String Report_Path = filename.getPath();


			// The true flag makes ExtentReports replace any report already at this path.
			extent = new ExtentReports(Report_Path, true);
			extent.addSystemInfo("Selenium Version", "2.46");
			extent.addSystemInfo("Environment","Production");

			extent.assignProject("STBT-ROKU");

			
			extent.loadConfig(new File("extent-config.xml"));
			
			System.out.println("Committing changes to Git server");
			
			
			extent.setTestRunnerOutput("Committing changes to Git server");
			
			// If the push throws, the catch skips all the browser setup below, leaving driver
			// null.
			gitpush.pushtoRemote();
			
			extent.setTestRunnerOutput("Committed changes to Git server");

			System.out.println("Opening browser");

			extent.setTestRunnerOutput("Opening browser");
			

			browser=getPropertyValue("browser");

			// A missing browser key makes getPropertyValue return null, and this call then throws
			// into the catch.
			if(browser.equalsIgnoreCase("chrome")){

				System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
				ChromeOptions options = new ChromeOptions();
				options.addArguments("--disable-extensions");
				options.addArguments("--test-type");
				options.addArguments("start-maximized");
				
				driver = new ChromeDriver(options);
			}
			else if(browser.equalsIgnoreCase("firefox")){
				fireFoxDriverPath=getPropertyValue("fireFoxDriverPath");
				FirefoxBinary firefoxBinary = new FirefoxBinary(new File(fireFoxDriverPath));
				driver= new FirefoxDriver(firefoxBinary,null);
				driver.manage().window().maximize();
				
			}else if(browser.equalsIgnoreCase("IE")){

				DesiredCapabilities ieCapabilities=DesiredCapabilities.internetExplorer();
				ieCapabilities.setCapability("ie.ensureCleanSession", true);
				ieCapabilities.setCapability("ignoreProtectedModeSettings",true);
				ieCapabilities.setCapability("enableElementCacheCleanup", true);
				IEDriverPath=getPropertyValue("IEDriverPath");
				System.setProperty("webdriver.ie.driver", IEDriverPath);
				driver= new InternetExplorerDriver();
				driver.manage().window().maximize();

			}
			// The 20-second implicit wait applies to every findElement made later through this
			// driver.
			driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
			driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
			driver.get(getPropertyValue("server")+"/app/#/automated");
			wait = new WebDriverWait(driver,5000);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Catches every failure, so the TestNG test still passes; the error instead appears in the
	 * report under a test named STBT-Test, and the report is flushed at once.
	 */
	public void runTest(){
		try {
			String jobid = "";
		// Clicks the first option whose label contains the project property.
		driver.findElement(By.xpath("//select[@id='branch-selector']/option[contains(@label,'"+getPropertyValue("project")+"')]")).click();
		Thread.sleep(3000);
		Select branchDrpdwn = new Select(driver.findElement(By.xpath("//select[@id='branch-selector']")));
		String branch = branchDrpdwn.getFirstSelectedOption().getText();
		
		// option text is "<project> (<commit>)"
		commitSha = branch.replace(getPropertyValue("project")+" (", "").replace(")", "");
		
        extent.setTestRunnerOutput("Branch Selected");
	
		Select testname = new Select(driver.findElement(By.name("tests")));

		// Each selectByValue adds one test to the multi-select; a value with no matching option
		// throws into the catch.
		for(String testcase : TestRunner.testname)
		{
			System.out.println("testname-----"+testcase);
			testname.selectByValue(testcase);
		}
		
		extent.setTestRunnerOutput("Testcase names selected");
	
		// Cleared first so the project name replaces the field's text instead of being appended to
		// it.
		driver.findElement(By.name("category")).clear();
		driver.findElement(By.name("category")).sendKeys(getPropertyValue("project"));
			
		
		Select remotecontrol = new Select(driver.findElement(By.name("remote-controls")));
		remotecontrol.selectByValue(getPropertyValue("remote_control"));
		
		extent.setTestRunnerOutput("Remote Control "+getPropertyValue("remote_control")+"  Selected");

		// The job is started by the POST in clickRun; no submit button is clicked in the page.
		jobid =	clickRun();
		
		extent.setTestRunnerOutput("Clicked on Submit Button");
		
		Thread.sleep(4000);
		
		// Blocks until no Stop button is visible, for up to the wait's timeout; if Stop never
		// appeared the condition holds at once.
		wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//button[contains(.,'Stop')]")));
		
		extent.setTestRunnerOutput("Generating Report");
		
		testreport3.createReport(jobid);
		
		extent.setTestRunnerOutput("Report Generated");
		
		System.out.println("Report generated");
		} catch (Exception ex) {
			System.out.println(ex);
			extent.setTestRunnerOutput("Exception :   "+ex);
			test = extent.startTest("STBT-Test");
			extent.endTest(test);
			test.log(LogStatus.ERROR,"Exception "+ex);
			extent.flush();
			
		}

	}

	/**
	 * Needs both extent and driver from executeSuite; if either is null, this method throws.
	 */
	@AfterTest
	public void afterTest() throws IOException{
		extent.flush();
		driver.close();
	}

	/**
	 * Opens data.properties on every call; returns null for a missing key and "" when the file
	 * cannot be read, after printing the error.
	 */
	public static String getPropertyValue(String key) throws IOException
	{
		FileInputStream fis;
		String value = "";
		try {
			fis = new FileInputStream("data.properties");
			Properties prop = new Properties();
			prop.load(fis);
			value=prop.getProperty(key);
			fis.close();
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		return value;	  
	}
	
	/**
	 * Sends the commit, the test list and the remote_control property. Returns job_uid; a failed
	 * request, or a reply without job_uid, throws to runTest, which logs it in the report.
	 */
	public static String clickRun() throws JSONException, IOException
	{
		String jobid = "";
		JSONObject object = new JSONObject();
		// commitSha must already be set by runTest, or null is sent as the revision.
		object.put("test_pack_revision", commitSha);
		object.put("test_cases", TestRunner.testname);
		object.put("remote_control", getPropertyValue("remote_control"));
		StringEntity params=null;
		try 
		{
			params = new StringEntity(object.toString());
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(getPropertyValue("server")+"/api/v1/run_tests");
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(params);
		try {
			response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			String jobid_resultjson = EntityUtils.toString(responseEntity);
			JSONObject jobidjson = new JSONObject(jobid_resultjson);
			jobid = jobidjson.getString("job_uid");
			System.out.println(jobid);
		} catch (Exception e1) {
			System.out.println(e1);
			throw new IOException(e1);
		}
		return jobid;
	}

}
