/*
 * Runs the program's jobs end to end against a Python HTTP server started from stubs/server.py:
 * pushing the Stbt-Project clone into a bare repository, and running named test cases in an
 * HtmlUnit browser whose recordings become an HTML report. startStandIn rebuilds every directory,
 * writes the recordings and data.properties and waits for the port before any test;
 * logLinesBecomeStepsByTheirMarks reads the report that runReportsEachTestCaseWithItsFiles saved
 * in a field, hence its dependency.
 */
package setup;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FileUtils;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import QualaNo.SaveScreenshots;
import QualaNo.TestRun;

import com.mop.qa.testrunner.TestRunner;

/**
 * The program's jobs against the stand-in (stubs/server.py), run from target/test-run with a
 * bare repository, a Stbt-Project clone and recordings of its own.
 */
public class JobsTest {

	/**
	 * Every log line starts with this fixed timestamp and two spaces, while the report assertions
	 * expect step names without it.
	 */
	static final String PREFIX = "2026-01-01 10:00:00.000000+00:00  ";
	Process standIn;
	String report;

	@BeforeClass
	public void startStandIn() throws Exception {
		// Leftovers from an earlier run are deleted first so no old commits, clones or reports are
		// seen; SKIP_MISSING lets the very first run pass when none exist.
		for (String name : new String[] { "pack.git", "Stbt-Project", "recordings", "ReportGenerator" })
			FileUtils.delete(new File(name), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
		Git.init().setBare(true).setInitialBranch("master").setDirectory(new File("pack.git")).call().close();
		Git.cloneRepository().setURI(new File("pack.git").toURI().toString()).setDirectory(new File("Stbt-Project")).call().close();
		write("Stbt-Project/tests/home.py", "press('KEY_HOME')\n");
		// Recording a covers each mark with and without a " :imageToSave-a.png" suffix, plus a
		// blank line and an unmarked line, for logLinesBecomeStepsByTheirMarks.
		write("recordings/a/stdout.log", PREFIX + "Pass/ shown screenshot :imageToSave-a.png\n" + PREFIX + "Pass/ plain pass\n\n" + PREFIX + "Pass/ took screenshot\n"
				+ PREFIX + "Fail/ broken screenshot :imageToSave-a.png\n" + PREFIX + "Fail/ plain fail\n"
				+ PREFIX + "Info/ look screenshot :imageToSave-a.png\n" + PREFIX + "Info/ plain info\n" + PREFIX + "runner only\n");
		write("recordings/a/imageToSave-a.png", "png");
		write("recordings/b/stdout.log", PREFIX + "Pass/ b done\n");
		// no_video has a log but no video.webm, the case failuresAreReportedAsErrors expects to be
		// reported as a FileNotFoundException.
		write("recordings/no_video/stdout.log", PREFIX + "Pass/ started\n");
		for (String name : new String[] { "a", "b" })
			write("recordings/" + name + "/video.webm", "webm");
		Files.copy(new File(System.getProperty("basedir"), "extent-config.xml").toPath(), new File("extent-config.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		int port;
		// Binding port 0 and then closing the socket yields a free port number to hand to the
		// server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		standIn = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/server.py", "--port", "" + port,
				"--repo", "pack.git", "--recordings", "recordings", "--remote-control", "apple-tv", "--seconds", "1")
				.redirectErrorStream(true).redirectOutput(new File("stand-in.log")).start();
		write("data.properties", "browser=htmlunit\nproject=master\nremote_control=apple-tv\nserver=http://127.0.0.1:" + port + "\n");
		// Polls up to 50 times at 100 ms, about five seconds, until the server accepts a
		// connection; if it never does, setup ends without an error.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass(alwaysRun = true)
	public void stopStandIn() {
		standIn.destroy();
	}

	static void write(String path, String text) throws Exception {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes());
	}

	/** What the program does for these test case names, on an HtmlUnit browser. */
	static String runWith(String... testNames) throws Exception {
		TestRun run = new TestRun();
		// The order here is a fresh HtmlUnit driver with JavaScript on, then executeSuite, then
		// the wait and the test names, all before run.
		TestBase.driver = new HtmlUnitDriver(true);
		run.executeSuite();
		TestBase.wait = new WebDriverWait(TestBase.driver, 60);
		TestRunner.testname = Arrays.asList(testNames);
		// Set back to 0 because the static value would otherwise carry over from the previous call
		// in this JVM.
		SaveScreenshots.j = 0;
		run.run();
		run.afterTest();
		return new String(Files.readAllBytes(new File("ReportGenerator/" + TestBase.reportFolder + "/TestReport.html").toPath()));
	}

	@Test
	public void pushCommitsTheTestPack() throws Exception {
		write("Stbt-Project/tests/new_case.py", "press('KEY_OK')\n");
		gitpush.pushtoRemote();
		try (Repository pack = Git.open(new File("pack.git")).getRepository(); RevWalk walk = new RevWalk(pack)) {
			RevCommit head = walk.parseCommit(pack.resolve("refs/heads/master"));
			assertEquals(head.getFullMessage(), "Test Commit");
			assertNotNull(TreeWalk.forPath(pack, "tests/new_case.py", head.getTree()));
		}
	}

	@Test
	public void runReportsEachTestCaseWithItsFiles() throws Exception {
		report = runWith("a", "b");
		assertTrue(report.contains("test-name'>a <") && report.contains("test-name'>b <"), report);
		// Every featherlight link must name a file that exists relative to the working directory;
		// the first find also requires at least one link.
		Matcher link = Pattern.compile("<a href='([^']*)' data-featherlight").matcher(report);
		assertTrue(link.find());
		do {
			assertTrue(new File(link.group(1)).isFile(), link.group(1));
		} while (link.find());
		for (String video : new String[] { "video0.webm", "video1.webm" })
			assertTrue(new File("ReportGenerator/" + TestBase.reportFolder + "/Screenshots/" + video).isFile(), video);
	}

	static void assertStep(String report, String status, String name, boolean screenshot) {
		// The pattern needs a row whose status class, timestamp cell and step name match, followed
		// by either a link into Screenshots to imageToSave-a.png or an empty details cell; for
		// example pass/shown needs the link and pass/plain pass needs the bare </td>.
		String step = "(?s).*status " + status + "'[^\\n]*\\n\\s*<td class='timestamp'>[^<]*</td>\\s*<td class='step-name'>" + name
				+ "</td>\\s*<td class='step-details'>" + (screenshot ? "<a href='[^']*/Screenshots/imageToSave-a.png'" : "</td>") + ".*";
		assertTrue(report.matches(step), status + " " + name);
	}

	@Test(dependsOnMethods = "runReportsEachTestCaseWithItsFiles")
	public void logLinesBecomeStepsByTheirMarks() {
		assertStep(report, "pass", "shown", true);
		assertStep(report, "pass", "plain pass", false);
		// "took screenshot" has no " :" file suffix, so it must get no link.
		assertStep(report, "pass", "took screenshot", false);
		assertStep(report, "fail", "broken", true);
		assertStep(report, "fail", "plain fail", false);
		assertStep(report, "info", "look", true);
		assertStep(report, "info", "plain info", false);
		assertTrue(report.contains("<p>runner only</p>"));
		assertFalse(report.contains("step-name'>runner only"));
	}

	@Test
	public void failuresAreReportedAsErrors() throws Exception {
		String report = runWith("not_recorded");
		// A name with no recording is reported under STBT-Test, with a NoSuchElementException as
		// its error.
		assertTrue(report.contains("test-name'>STBT-Test <"), report);
		assertTrue(report.matches("(?s).*status error'.*Exception org.openqa.selenium.NoSuchElementException.*"), report);
		report = runWith("no_video");
		assertTrue(report.matches("(?s).*status error'.*Exception java.io.IOException: java.io.FileNotFoundException.*"), report);
	}
}
