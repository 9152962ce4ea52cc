/*
 * Callback fired once crash-report handling ends, whether the reports were sent or not.
 */
package edu.solnorex.constellation.crashreporting;

public interface ICrashReporterListener 
{
  void onCrashReportCompleted();
}
