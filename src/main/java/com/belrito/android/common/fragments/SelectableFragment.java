package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Provides base methods for handling contact selection.
 * The contact information is passed to parent activity.
 *
 * @see SelectionListener
 */
public abstract class SelectableFragment
    extends BaseFragment {

    /**
     * Stays null until setSelectionListener is called. Every forwarding method checks for null, so
     * events are dropped silently when no listener is set.
     */
    private SelectionListener mListener;

    /**
     * Registers selection listener.
     * @param listener for selection events.
     */
    public void setSelectionListener ( SelectionListener listener ) {
        // Passing null stops all forwarding. Only one listener is held, and a later call replaces
        // the earlier one.
        mListener = listener;
    }

    /**
     * Is called when contact is selected.
     * Forward's contact data to parent activity.
     * @param contact
     */
    public void onSelectContact ( AbstractContact contact ) {
        // listener may be null if activity doesn't have implemented selection interface
        if ( mListener != null ) {
            mListener.onSelectContact ( contact );
        }
    }

    /**
     * Is called when contact is selected.
     * Forward's contact data to parent activity.
     * @param contactInfo
     */
    public void onSelectContact ( ContactInfo contactInfo ) {
        // listener may be null if activity doesn't have implemented selection interface
        if ( mListener != null ) {
            mListener.onSelectContact ( contactInfo );
        }
    }

    /**
     * Is called when chat is selected.
     * Forward's chat data to parent activity.
     * @param chatBean
     */
    public void onSelectChat ( ChatBean chatBean ) {
        // listener may be null if activity doesn't have implemented selection interface
        if ( mListener != null ) {
            mListener.onSelectChat ( chatBean );
        }
    }

    /**
     * Is called when call log is selected.
     * Forward's call log data to parent activity.
     * @param callLogInfo
     */
    public void onSelectCallLog ( CallLogInfo callLogInfo ) {
        // listener may be null if activity doesn't have implemented selection interface
        if ( mListener != null ) {
            mListener.onSelectCallLog ( callLogInfo );
        }
    }

    /**
     * Forward's 'remove contact' event to parent listener.
     */
    public void onRemoveContactSelection () {
        // Same null rule as the selection callbacks: without a listener, the event is ignored.
        if ( mListener != null ) {
            mListener.onRemoveContactSelection ();
        }
    }

    /**
     * Forward's 'remove call log' event to parent listener.
     */
    public void onRemoveCallLogSelection () {
        if ( mListener != null ) {
            mListener.onRemoveCallLogSelection ();
        }
    }

    /**
     * Forward's 'remove chat' event to parent listener.
     */
    public void onRemoveChatSelection () {
        if ( mListener != null ) {
            mListener.onRemoveChatSelection ();
        }
    }

}
