/*
 * Serves as a ListActivity base with the same lifecycle reporting as RADActivity. Resume and pause
 * are forwarded to RegisterService's UI engine when both the service and its engine are present.
 * Start and stop are reported to the New Relic ApplicationStateMonitor.
 */
package com.belneza.RADialer;

import android.app.ListActivity;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class RADListActivity extends ListActivity implements TraceFieldInterface {

	private Trace _nr_trace;

	// Receives the current trace from the New Relic agent.
	@Override
	public void _nr_setTrace(Trace trace) {
		_nr_trace = trace;
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// getService() is looked up again for each call. The null checks only skip the
		// notification; they do not hold a reference.
		if (RegisterService.getService() != null &&
				RegisterService.getService().getUIEngine() != null) {
			RegisterService.getService().getUIEngine().onActivityResume(this);		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (RegisterService.getService() != null &&
				RegisterService.getService().getUIEngine() != null) {
			RegisterService.getService().getUIEngine().onActivityPause(this);		
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so the monitor's count of started activities
		// stays balanced.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
