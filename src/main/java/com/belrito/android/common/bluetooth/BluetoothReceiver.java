package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.belrito.android.utils.Log;

/**
 * Receives headset, media-button, SCO audio and headset connection broadcasts and forwards them to
 * the BluetoothHandler as integer action codes or audio states.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    private BluetoothHandler handler;

    @TargetApi(11)
    public static IntentFilter createIntentFilter() {
        /* Set up the Intent Filter we will use to see the headset button changes */
        IntentFilter btIntentFilter = new IntentFilter();
        // An intent that carries any category not listed here will not match this filter.
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.138");

        btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return btIntentFilter;
    }

    public BluetoothReceiver(BluetoothHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context intentContext, final Intent intent) {
        // An ordered broadcast can be aborted only before onReceive returns, so a media button key
        // of any code is kept from later receivers here, not on the thread below.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || Intent.EXTRA_KEY_EVENT.equals(intent.getAction()))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            abortBroadcast();
        }
        // onReceive must return quickly, so the intent is handled on a separate thread
        new Thread() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        }.start();
    }

    private void handleIntent(Intent intent) {
        String intentAction = intent.getAction();
        Log.d(TAG, "[bluetoothDevice] intentAction " + intentAction);
        // If the event can't be parsed, no later branch matches this action, so the final else
        // sends ACTION_UNKNOWN.
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
            // vendor specific headset event; falls through to the generic handling if it can't be parsed
            PlantronicsReceiver pr = new PlantronicsReceiver();
            PlantronicsXEventMessage message = pr.generateMessageFromEvent(intent);
            if (message != null) {
                sendMessage(message.toActionCode());
                return;
            }
        }

        // Stays ACTION_UNKNOWN when the action or connection state below isn't recognized, and is
        // still sent.
        int handlerActionCode = BluetoothHandler.ACTION_UNKNOWN;
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)
                || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + key);
            if (key != null) {
                int action = key.getAction();
                int keyCode = key.getKeyCode();
                switch(keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                     // Key down sends CALL_DOWN and key up sends CALL_UP; any other key action sends nothing.
                     if (action == KeyEvent.ACTION_DOWN) {
                         sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_DOWN);
                     } else if (action == KeyEvent.ACTION_UP) {
                         sendMessage(BluetoothHandler.ACTION_BUTTON_CALL_UP);
                     }
                    break;
                default:
                     break;
                }
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intentAction)
                || AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
            // A missing state extra is treated as disconnected.
            int state =
                    intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                                       AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            handler.onAudioStateChanged(state);
        } else {
            // Regular ACL connect/disconnect
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
                handlerActionCode = BluetoothHandler.ACTION_HEADSET_CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
                handlerActionCode = BluetoothHandler.ACTION_HEADSET_DISCONNECTED;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
                int currentConnState =
                        intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (currentConnState == BluetoothHeadset.STATE_CONNECTED) {
                    handlerActionCode = BluetoothHandler.ACTION_HEADSET_CONNECTED;
                } else if (currentConnState == BluetoothHeadset.STATE_DISCONNECTED) {
                    handlerActionCode = BluetoothHandler.ACTION_HEADSET_DISCONNECTED;
                }
            }
            sendMessage(handlerActionCode);
        }
    }

    private void sendMessage(int actionCode) {
        handler.handleMessage(actionCode);
    }

}
