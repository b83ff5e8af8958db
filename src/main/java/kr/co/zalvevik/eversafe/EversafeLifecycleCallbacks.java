/*
 * Links the Eversafe context to the activity lifecycle. When auto start is on, any activity that
 * resumes starts the background service and any that pauses stops it. After a system exit,
 * activities that stop or are destroyed are ended through killMySelf. The other callbacks,
 * including the memory and configuration ones, do nothing.
 */
package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import kr.co.zalvevik.eversafe.log.EversafeLog;

/**
 * EversafeLifecycleCallbacks.java
 *
 * 시스템 Activity, application 등의 여러 life cycle 이벤트에 대한 callback 구현체 객체.
 *
 */
final class EversafeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = EversafeLifecycleCallbacks.class.getSimpleName();

    /**
     * Every callback calls into this without a null check, so it must be non-null while the
     * callbacks are registered.
     */
    private EversafeContext eversafeContext;

    EversafeLifecycleCallbacks(EversafeContext eversafeContext) {
        this.eversafeContext = eversafeContext;
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // The flag is read on every resume and pause, so a change to the auto-start option takes
        // effect at the next one.
        if(eversafeContext.getEversafeAdditionalMap().getAutoStart()) {
            eversafeContext.start();
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {

        if(eversafeContext.getEversafeAdditionalMap().getAutoStart()) {
            eversafeContext.stop();
        }

    }

    /**
     * Activity Stop to finish
     * systemExit 이 호출된 상태에서 finishing 중이 아닌 Activity 라면 직접 종료시킨다.
     */
    @Override
    public void onActivityStopped(Activity activity) {

        EversafeLog.i(TAG, "onActivityStopped");

        // Without a system exit, a stopped activity is left alone.
        if(!eversafeContext.isSystemExited())
            return;

        if(activity.isFinishing()) {
            EversafeLog.i(TAG, "auto finishing");
        } else {
            eversafeContext.killMySelf(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        EversafeLog.i(TAG, "onActivityDestroyed");

        // This also runs for an activity already passed to killMySelf in onActivityStopped, so one
        // activity can reach killMySelf twice.
        if(eversafeContext.isSystemExited())
            eversafeContext.killMySelf(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {

    }
}
