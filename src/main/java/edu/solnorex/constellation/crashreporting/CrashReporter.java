/*
 * Registers the activity with the HockeyApp crash manager under the configured crash reporter id,
 * and reports both outcomes, sent or not sent, to an optional listener as one completion callback.
 * Activity and config are injected fields, so register works only after injection.
 */
package edu.solnorex.constellation.crashreporting;

import android.app.Activity;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.Config;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class CrashReporter
{
  @Inject private Activity activity;
  @Inject private Config config;

  public CrashReporter()
  {
  }
 
  /** Register and check for crash reports */
  public void register()
  {
    register(null);
  }
  
  public void register(final ICrashReporterListener listener)
  { 
    CrashManager.register(
        activity, 
        config.getCrashReporterId(),
        new CrashManagerListener()
        {
          @Override
          public boolean onCrashesFound() 
          {
            return true;
          }
          
          @Override
          public void onCrashesSent()
          {
            // A null listener, as passed by the no-argument register, makes both outcomes no-ops.
            if(listener != null)
            {
              listener.onCrashReportCompleted();
            }
          }
          
          @Override
          public void onCrashesNotSent()
          {
            if(listener != null)
            {
              listener.onCrashReportCompleted();
            }
          }
          
        });
  }
}
