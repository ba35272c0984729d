/*
 * Bound service that owns the single Sinch client used for voice and video calls. onCreate
 * connects at once if registration is complete, and clients drive it through LocalBinder to start
 * it, reconnect, place calls, get controllers and relay push payloads. SinchListener reports start
 * and failure to the one registered VoIpCallback, and a failed client is thrown away so the next
 * connect builds a fresh one. Incoming calls open IncomingCallActivity, and a missing camera
 * permission is reported back through the Messenger passed at bind time.
 */
package com.cyvevo.ondjoss.service.voip;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.NotificationResult;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoController;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.user.User;
import com.cyvevo.ondjoss.permissions.PermissionHelper;
import com.cyvevo.ondjoss.ui.voip.incoming.IncomingCallActivity;
import com.cyvevo.ondjoss.utils.CipherUtils;
import com.cyvevo.ondjoss.utils.FastLog;

import java.util.Map;

/**
 * VoIP Service who is responsible to manage connection to sinch server.
 */
public class VoIpService extends Service  {

    /**
     * Key and secret for the client builder, read once when the class is loaded and shared by
     * every client this service builds.
     */
    private static final String appKey = CipherUtils.appVKey();
    private static final String appSecret = CipherUtils.appVSecret();

    private LocalBinder binder = new LocalBinder();
    private  VoIpCallback callback;
    private SinchClient sinchClient;
    /**
     * Set on each bind from the intent's "MESSENGER" extra. It stays null when the binding intent
     * carries none, and then permission problems are only logged.
     */
    private Messenger messenger;

    //------------------------------------------------------------------------------
    // Usual Service methods
    //------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        messenger = intent.getParcelableExtra("MESSENGER");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Connecting here means a registered user gets a running client as soon as anything starts
        // or binds the service.
        connectIfRegistered();
    }

    @Override
    public void onDestroy() {

        FastLog.a("service destroyed");
        if (sinchClient != null && sinchClient.isStarted()) {
            // Only a started client is terminated. A client that was built but never started, such
            // as one made just to relay a push, is left alone.
            sinchClient.terminateGracefully();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts or binds it again.
        return Service.START_NOT_STICKY;
    }

    //------------------------------------------------------------------------------
    // private service methods
    //------------------------------------------------------------------------------

    private void connectIfRegistered(){

        if( isClientStarted()) return;

        User currentUser = DataManager.getInstance().getCurrentUser();

        // The user id is read only when registration is complete, and its decimal string becomes
        // the Sinch user id, so 42 becomes "42".
        if(DataManager.getInstance().isRegistrationComplete())
            startClient(String.valueOf(currentUser.getId()));
    }

    /**
     * Builds the client and attaches its listeners but does not start it. startClient and
     * relayPushPayload call it only when sinchClient is null, so each client gets one
     * SinchListener and one IncomingCallListener.
     */
    private void createClient(String userName){
        sinchClient = Sinch.getSinchClientBuilder()
                .context(AppShell.e().getApplicationContext())
                .applicationKey(appKey)
                .applicationSecret(appSecret)
                .environmentHost(getString(R.string.senv))
                .userId(userName)
                .build();

        sinchClient.setSupportCalling(true);
        try {
            // Managed push support may throw, so the error is caught and logged, and the client is
            // still used with calling only.
            sinchClient.setSupportManagedPush(true);
        }catch (Throwable e){
            e.printStackTrace();
        }
        sinchClient.startListeningOnActiveConnection();
        sinchClient.addSinchClientListener(new SinchListener());
        sinchClient.getCallClient().addCallClientListener(new IncomingCallListener());

        // Native calls are respected only when READ_PHONE_STATE is already granted at build time.
        // A later grant takes effect only after the client is rebuilt.
        if(PermissionHelper.hasPermission(this,Manifest.permission.READ_PHONE_STATE)) {
            sinchClient.getCallClient().setRespectNativeCalls(true);
        }

    }

    private boolean isClientStarted() {
        return sinchClient != null && sinchClient.isStarted();
    }

    private void startClient(String userName){

        if( isClientStarted()) return;
        // userName is used only when a new client is built, so an existing unstarted client keeps
        // the user id it was built with.
        if(sinchClient == null)
            createClient(userName);

        boolean canStart = true;
        try {
            // Without the camera permission the client is not started at all, even for audio
            // calls. The local throw and catch turns the check into the required-permission name
            // to report.
            if(getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException(Manifest.permission.CAMERA);
            }
        } catch (MissingPermissionException e) {

            canStart = false;
            FastLog.c("Exception raised " + e.getRequiredPermission() +  " messenger : " + messenger);
            if(messenger != null){

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("REQUIRED_PESMISSION", e.getRequiredPermission());
                msg.setData(bundle);
                // The bound component receives what = 1 with the permission name under
                // "REQUIRED_PESMISSION". A RemoteException from a dead receiver is only logged.
                msg.what = 1;
                try {
                    messenger.send(msg);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if(canStart){
            sinchClient.start();
        }

    }
    //------------------------------------------------------------------------------
    // Service Public Methods
    //------------------------------------------------------------------------------

    public void setCallback(VoIpCallback callback){

        this.callback = callback;
    }

    //------------------------------------------------------------------------------
    // Incoming Private Classes
    //------------------------------------------------------------------------------

    private class SinchListener implements SinchClientListener {

        @Override
        public void onClientFailed(SinchClient sinchClient, SinchError error) {
            FastLog.c(error.getMessage());

            if(callback != null) callback.onFailed(error);

            // The field client is terminated and cleared, so isClientStarted turns false and the
            // next startClient or connectIfRegistered builds a new client.
            VoIpService.this.sinchClient.terminate();
            VoIpService.this.sinchClient = null;
        }

        @Override
        public void onClientStarted(SinchClient sinchClient) {
            FastLog.a("Client started");

            if(callback != null) callback.onStarted();
        }

        @Override
        public void onClientStopped(SinchClient sinchClient) {
            FastLog.a("client stopped");

        }

        @Override
        public void onLogMessage(int level, String tag, String message) {
            // Sinch log lines are mapped onto android.util.Log by level. A level outside these
            // five cases is dropped.
            switch (level) {
                case Log.DEBUG:
                    Log.d(tag, message);
                    break;
                case Log.ERROR:
                    Log.e(tag, message);
                    break;
                case Log.INFO:
                    Log.i(tag, message);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, message);
                    break;
                case Log.WARN:
                    Log.w(tag, message);
                    break;
            }
        }

        @Override
        public void onRegistrationCredentialsRequired(SinchClient sinchClient, ClientRegistration clientRegistration) {
            FastLog.a("yppp");
        }
    }

    private class IncomingCallListener implements CallClientListener {

        @Override
        public void onIncomingCall(CallClient callClient, Call call) {

            // The call id is passed under EXTRA_TEXT so the activity can look the call up again,
            // for example through getCall2.
            Intent intent = new Intent(VoIpService.this, IncomingCallActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, call.getCallId());
            // NEW_TASK is needed because the activity is launched from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    //------------------------------------------------------------------------------
    // VoIp Service Classes And Interface
    //------------------------------------------------------------------------------
    public class LocalBinder extends Binder {

        public void setCallback(VoIpCallback callback){
            VoIpService.this.setCallback(callback);
        }

        public void startClientFor(long userId){

            FastLog.a("Client started " + userId);
            startClient(String.valueOf(userId));
        }

        public void reconnect(){

            connectIfRegistered();
        }

        public boolean isClientStarted(){

            return VoIpService.this.isClientStarted();
        }

        /**
         * Reads sinchClient without a null check, so it may only be called while a client exists.
         */
        public Call getCall2(String callId) {
            return sinchClient.getCallClient().getCall(callId);
        }

        public Call callUser2(long id){

            // When no client is running, this kicks off a connect and returns null, so the caller
            // must retry after VoIpCallback.onStarted. The callee id is the remote user's numeric
            // id as a string.
            if(sinchClient == null || !sinchClient.isStarted()) {
                connectIfRegistered();
                return null;
            }
            return sinchClient.getCallClient().callUser(String.valueOf(id));
        }

        public Call callUserVideo2(long id){

            if(sinchClient == null || !sinchClient.isStarted()) {
                connectIfRegistered();
                return null;
            }
            return sinchClient.getCallClient().callUserVideo(String.valueOf(id));
        }

        public AudioController getAudioController() {

            if (!isClientStarted()) return null;
            return sinchClient.getAudioController();
        }

        public VideoController getVideoController(){
            if (isClientStarted())
                return sinchClient.getVideoController();
            return null;
        }

        public NotificationResult relayPushPayload(Map<String, String> helperHashMap) {
            User currentUser = DataManager.getInstance().getCurrentUser();
            if(currentUser == null) return null;
            // A client is built but not started just to relay the payload. It returns null, and
            // relays nothing, when there is no current user.
            if(sinchClient == null)
                createClient(String.valueOf(currentUser.getId()));
            NotificationResult result = sinchClient.relayRemotePushNotificationPayload(helperHashMap);
            return result;
        }
    }

    /**
     * One callback is held at a time, and setting a new one replaces the old. onFailed fires just
     * before the failed client is discarded.
     */
    public interface VoIpCallback {
        void onStarted();
        void onFailed(SinchError error);
    }
}
