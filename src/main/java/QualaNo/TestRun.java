/*
 * TestNG entry point whose single test calls runTest after executeSuite's setup.
 */
package QualaNo;

import java.io.IOException;

import org.testng.annotations.Test;

import setup.TestBase;

public class TestRun extends TestBase {
	
@Test
public void run() throws InterruptedException, IOException
{
runTest();
}

}
