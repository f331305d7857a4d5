package com.mop.qa.testrunner;

import java.util.Arrays;
import java.util.List;

import org.testng.TestNG;

import QualaNo.TestRun;

/**
 * Starts the program. The arguments are the test case names: runTest selects each of them on the
 * page, and clickRun sends the list as test_cases.
 */
public class TestRunner {

	public static List<String> testname;

	public static void main(String[] args) {
		testname = Arrays.asList(args);
		TestNG testng = new TestNG();
		testng.setTestClasses(new Class[] { TestRun.class });
		testng.run();
	}
}
