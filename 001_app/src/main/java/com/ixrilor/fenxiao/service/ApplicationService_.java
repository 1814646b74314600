/*
 * Extends AppState with a service whose inherited background work is handed to the
 * AndroidAnnotations BackgroundExecutor rather than run on the calling thread. The nested builder
 * and the static intent factory build an intent that targets this class, and callers start the
 * service through them.
 */
package com.ixrilor.fenxiao.service;

import android.content.Context;

import app.shared.core.service.AppState;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ApplicationService_ extends AppState {

    public static class ApplicationServiceBuilder extends ServiceIntentBuilder<ApplicationServiceBuilder> {

        public ApplicationServiceBuilder(Context context) {
            super(context, ApplicationService_.class);
        }

    }

    // Runs the parent's work in the background after a delay of 1000 ms
    @Override
    public void doBackgroundWork() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    ApplicationService_.super.doBackgroundWork();
                } catch (Throwable e) {
                    // Failures from the inherited work go to the default uncaught-exception
                    // handler, so they are reported as on any other thread instead of being lost
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }

        );
    }

    public static ApplicationServiceBuilder intent(Context context) {
        return new ApplicationServiceBuilder(context);
    }

}
