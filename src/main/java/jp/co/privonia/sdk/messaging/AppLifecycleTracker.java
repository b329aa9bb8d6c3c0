/*
 * Counts activities that are started but not yet stopped, to tell whether the app is in the
 * foreground, and copies that result into the stored viewer info. A start that raises the count
 * from zero counts as an app launch. It does not when the orientation differs from the one last
 * seen in onActivityResumed, because that start is an activity being recreated for rotation. A
 * launch either resumes a paused messaging core or, in the background, registers if needed and
 * logs a LAUNCH event.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities started but not yet stopped. It is seeded from the stored foreground
     * flag, so a tracker created while the app is visible starts at 1.
     */
    private int startedCount;
    /**
     * Starts undefined, so the first start after construction is never taken for a rotation.
     */
    private int lastOrientation;

    public AppLifecycleTracker() {
        lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        UserStore viewerInfo = MessagingCore.getViewerInfo();
        startedCount = viewerInfo.isInForeground() ? 1 : 0;
    }

    private int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    private void maybeSendLaunchEvent() {
        // A paused core, as left by a notification tap that already logged its own launch, is only
        // resumed here, so one launch is not logged twice.
        if (MessagingCore.isPaused()) {
            //復帰
            MessagingCore.resume();
        } else {
            MessagingCore.TaskRunner.runAsyncWithTimeout(new PendingAction() {
                @Override
                public void execute() {
                    //まだ未登録の場合は登録にいく
                    if(RegistrationUtil.shouldRegister()){
                        MessagingCore.dispatchAction(new RegistrationChecker());
                    }
                    Map<String, Object> logAttribs = RegistrationUtil.buildLaunchParams();
                    MessagingCore.dispatchLogEvent(new EventSender(EventSender.EventType.LAUNCH, logAttribs));
                }
            }, 100);
        }
    }

    public boolean isInBackground() {
        return startedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastOrientation = getOrientation(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        int orientation = getOrientation(activity);
        // Example: the app is resumed in portrait and then rotated. The old activity stops (count
        // 0) and the new one starts in landscape, so no launch is sent.
        boolean rotated = (lastOrientation != orientation) && (lastOrientation != Configuration.ORIENTATION_UNDEFINED);
        if (startedCount <= 0 && !rotated) {
            //加算前のカウントが0で、回転でない場合のみ起動とみなす。
            maybeSendLaunchEvent();
        }
        ++startedCount;
        MessagingCore.getViewerInfo().setInForeground(startedCount > 0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --startedCount;
        MessagingCore.getViewerInfo().setInForeground(startedCount > 0);
    }
}
