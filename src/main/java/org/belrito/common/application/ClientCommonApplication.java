package org.belrito.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.GSMCallStateHandler;
import com.belrito.android.common.module.FeatureAccessCodes;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.module.DeviceTypeIntentManager;
import com.belrito.android.common.module.IdleStateManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.HashMap;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;

import org.belrito.android.R;

/**
 * The application object: loads the native SIP stack, holds the configuration that the login
 * builds and gives every part of the app its managers.
 */
public class ClientCommonApplication extends Application {

    private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

    /** Name of the native SIP stack library. */
    private static final String SIP_LIBRARY = "tpjni";

    private static ClientCommonApplication instance;

    private static boolean libsLoaded;

    private UCConfiguration ucConfiguration;

    private int resumedActivities;

    private boolean activityInFront;

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    /**
     * True when the native SIP library loaded; without it the app can't run.
     */
    public static boolean areLibsLoaded() {
        return libsLoaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loadLibs();
        registerActivityLifecycleCallbacks(new ActivityCounter());
        createCallManagers();
        // On the main thread, whose looper its handler takes, after the SIP managers its
        // constructor reads and before any call can arrive.
        callControllerBusinessLogic = new CallControllerBusinessLogic(this);
    }

    /**
     * Loads the native SIP stack once per process, before any native call.
     */
    private static synchronized void loadLibs() {
        if (libsLoaded) {
            return;
        }
        try {
            System.loadLibrary(SIP_LIBRARY);
            libsLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "native SIP library not loaded", e);
        }
    }

    /**
     * The configuration that the login built, or null before login.
     */
    public UCConfiguration getUCConfiguration() {
        return ucConfiguration;
    }

    /**
     * Set by the login; null signs the user out.
     */
    public void setUCConfiguration(UCConfiguration ucConfiguration) {
        this.ucConfiguration = ucConfiguration;
    }

    public boolean isLoggedIn() {
        return ucConfiguration != null;
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Called by the activities when they resume or stop; re-reads, once the life-cycle step has
     * passed, whether an activity of the app is in front.
     */
    public void notifyActivityStateChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activityInFront = resumedActivities > 0;
            }
        });
    }

    private XsiRequestManager xsiRequestManager;

    private ConnectionManager connectionManager;

    /**
     * The Xsi library's request manager, which reaches the user's BroadWorks services.
     */
    public synchronized XsiRequestManager getXsiRequestManager() {
        if (xsiRequestManager == null) {
            xsiRequestManager = new XsiRequestManager();
        }
        return xsiRequestManager;
    }

    public synchronized ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    /**
     * True when the configuration carries a SIP account, so VoIP calls can be made.
     */
    public boolean isSipEnabled() {
        return ucConfiguration != null && ucConfiguration.hasSipCredentials();
    }

    private TPJniManager tpJniManager;

    private SipCallManager sipCallManager;

    private WakeLockManager wakeLockManager;

    private CallInfoLoader callInfoLoader;

    private final SecurityClassificationManager securityClassificationManager = new SecurityClassificationManager();

    private final PaniHeaderInfoProvider paniHeaderInfoProvider = new PaniHeaderInfoProvider();

    private volatile int vmCount;

    private int videoWidth;

    private int videoHeight;

    /**
     * Builds the call managers in the order their constructors need: SipCallManager takes the
     * TPJniManager from here. Following the mobile calls starts on the main thread.
     */
    private void createCallManagers() {
        tpJniManager = new TPJniManager();
        sipCallManager = new SipCallManager();
        wakeLockManager = new WakeLockManager(this);
        callInfoLoader = new CallInfoLoader();
        GSMCallStateHandler.getInstance();
    }

    /**
     * The bridge to the native SIP stack.
     */
    public TPJniManager getTPJniManager() {
        return tpJniManager;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    public WakeLockManager getWakeLockManager() {
        return wakeLockManager;
    }

    /**
     * Finds the names of the remote parties of calls.
     */
    public CallInfoLoader getCallInfoLoader() {
        return callInfoLoader;
    }

    public SecurityClassificationManager getSecurityClassificationManager() {
        return securityClassificationManager;
    }

    public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
        return paniHeaderInfoProvider;
    }

    /**
     * True while the SIP registration stands.
     */
    public boolean isSipConnected() {
        return getConnectionManager().isSipConnected();
    }

    /**
     * The number of waiting voice messages, as the SIP server last reported it.
     */
    public int getVMCount() {
        return vmCount;
    }

    /**
     * Takes the waiting-message count of the SIP server's message-waiting notification and
     * hands it to the notifications and the screens.
     */
    public void subscriptionNotify(int count) {
        vmCount = count;
        getAppNotificationManager().showVoicemailNotification(count);
    }

    /**
     * The server ended the session (e.g. the account signed in elsewhere): calls end and the
     * login form signs the user out as the menu's Sign out does, closing the screens under it.
     */
    public void onForceLogout() {
        Log.d(TAG, "forced logout");
        sipCallManager.onSipConnectionLost();
        startActivity(IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class)
                .setAction(LoginActivity.ACTION_LOGOUT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public boolean hasBluetoothHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Set by the video call screen once it knows the size of its video area.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * True once the video call screen has told the size of its video area.
     */
    public boolean isVideoFragmentMeasured() {
        return videoWidth > 0 && videoHeight > 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Counts the resumed activities of the app.
     */
    private class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivities++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private XmppManager xmppManager;
    private XMPPContactManager xmppContactManager;
    private OwnPresenceManager ownPresenceManager;
    private OwnAvatarManager ownAvatarManager;
    private XmppAvatarManager xmppAvatarManager;
    private ApplicationNotificationManager appNotificationManager;
    private BackgroundEventManager backgroundEventManager;

    /**
     * The XMPP session; there is one even when XMPP is off.
     */
    public synchronized XmppManager getXmppManager() {
        if (xmppManager == null) {
            xmppManager = new XmppManager(this);
        }
        return xmppManager;
    }

    public synchronized XMPPContactManager getXmppContactManager() {
        if (xmppContactManager == null) {
            xmppContactManager = new XMPPContactManager();
        }
        return xmppContactManager;
    }

    public synchronized OwnPresenceManager getOwnPresenceManager() {
        if (ownPresenceManager == null) {
            ownPresenceManager = new OwnPresenceManager();
        }
        return ownPresenceManager;
    }

    public synchronized OwnAvatarManager getOwnAvatarManager() {
        if (ownAvatarManager == null) {
            ownAvatarManager = new OwnAvatarManager();
        }
        return ownAvatarManager;
    }

    /**
     * The avatars of the XMPP buddies.
     */
    public synchronized XmppAvatarManager getXmppAvatarManager() {
        if (xmppAvatarManager == null) {
            xmppAvatarManager = new XmppAvatarManager();
        }
        return xmppAvatarManager;
    }

    public synchronized ApplicationNotificationManager getAppNotificationManager() {
        if (appNotificationManager == null) {
            appNotificationManager = new ApplicationNotificationManager(this);
        }
        return appNotificationManager;
    }

    /**
     * The waiting subscription requests and room invites.
     */
    public synchronized BackgroundEventManager getBackgroundEventManager() {
        if (backgroundEventManager == null) {
            backgroundEventManager = new BackgroundEventManager();
        }
        return backgroundEventManager;
    }

    /**
     * True when the user is logged in with an XMPP account and chat over XMPP is on.
     */
    public boolean isXmppEnabled() {
        UCConfiguration config = ucConfiguration;
        return config != null && config.isChatEnabled() && "xmpp".equals(config.getChatType())
                && config.hasXmppCredentials();
    }

    /**
     * True while the XMPP session is logged in.
     */
    public boolean isXmppConnected() {
        return getXmppManager().isConnected();
    }

    private final IdleStateManager idleStateManager = new IdleStateManager();
    private FeatureAccessCodes featureAccessCodes;
    private volatile UserProfileData userProfileData;

    /**
     * Keeps the time of the user's last touch or key press.
     */
    public IdleStateManager getIdleStateManager() {
        return idleStateManager;
    }

    /**
     * Keeps the user's own MeetMe room bridge (getMyRoomBridgeData): the call settings hold it.
     */
    public CallSettings getMyRoomDataManager() {
        return CallSettings.getInstance();
    }

    /**
     * The signed-in user's profile, or null before login.
     */
    public UserProfileData getUserProfileData() {
        return userProfileData;
    }

    /**
     * Set by the login; null at logout.
     */
    public void setUserProfileData(UserProfileData userProfileData) {
        this.userProfileData = userProfileData;
    }

    /**
     * The feature access codes of the user's services, fetched from the Xsi server on first use
     * (it blocks then); none while the server can't be reached.
     */
    public synchronized FeatureAccessCodes getFeatureAccessCodes() {
        if (featureAccessCodes == null) {
            try {
                featureAccessCodes = new FeatureAccessCodes(getXsiRequestManager().getFeatureAccessCodesRequest());
            } catch (XsiException e) {
                Log.e(TAG, "feature access codes not fetched", e);
                return new FeatureAccessCodes(new HashMap<String, FeatureAccessCode>());
            }
        }
        return featureAccessCodes;
    }

    /**
     * The calls missed since the user last looked at them.
     */
    public int getNewMissedCallsCount() {
        return getAppNotificationManager().getMissedCallsCount();
    }

    private ContactAvatarManager contactAvatarManager;

    /**
     * The photos of the phone-book contacts.
     */
    public synchronized ContactAvatarManager getContactAvatarManager() {
        if (contactAvatarManager == null) {
            contactAvatarManager = new ContactAvatarManager(this);
        }
        return contactAvatarManager;
    }

    private CallControllerBusinessLogic callControllerBusinessLogic;
    private DeviceTypeIntentManager deviceTypeIntentManager;

    /**
     * The call controller between the SIP call manager and the call screens.
     */
    public CallControllerBusinessLogic getCallControllerBusinessLogic() {
        return callControllerBusinessLogic;
    }

    /**
     * Opens the call screen that fits the device: the main screen on a tablet, the call screen on
     * a phone.
     */
    public synchronized DeviceTypeIntentManager getDeviceTypeIntentManager() {
        if (deviceTypeIntentManager == null) {
            deviceTypeIntentManager = new DeviceTypeIntentManager(this, isTablet());
        }
        return deviceTypeIntentManager;
    }
}
