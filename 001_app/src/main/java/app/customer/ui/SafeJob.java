/*
 * Background task that calls SystemSettingsFragment.downloadTopStamp for its owner, with the given
 * task name and initial delay.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;

public class SafeJob extends BackgroundExecutor.Task {
    public final SystemSettingsFragment owner;

    public SafeJob(SystemSettingsFragment fragment, String name, long initialDelay, String decrypt) {
        super(name, initialDelay, decrypt);
        owner = fragment;
    }

    @Override
    public void execute() {
        try {
            SystemSettingsFragment.downloadTopStamp(owner);
        } catch (Throwable e) {
            // Anything thrown goes to the default uncaught-exception handler instead of leaving
            // execute.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }
}
