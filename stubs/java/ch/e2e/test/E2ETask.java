/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a test that only acts.
 */
package ch.e2e.test;

/**
 * A test that performs an action (clean, wait, ...) and checks nothing but its own success.
 */
public abstract class E2ETask extends E2ETest {
}
