/*
 * Shows a chat history as a list of stored messages, kept in ascending order of archived time. The
 * constructor, replaceStory and addRecord swap in or extend the list while holding the list's
 * monitor, then sort it in place. getView builds or recycles a row, and initChatView fills it by
 * message direction. Sent messages get the user's own avatar and a fixed label. Received messages
 * take their name and avatar from the contact manager or from group guest data. Messages from the
 * system user id show only a system text view. A long press copies the raw message text, which
 * initChatView stores in the message view's tag.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class XMPPChatHistoryAdapter extends BaseAdapter {

    /**
     * Sorted in place by sort(), so the list object the caller passed in is reordered too.
     * replaceStory replaces the whole list.
     */
    private List<DBMessage> messages;
    private LayoutInflater layoutInflater;
    private final Context context;
    private final SmileyImageGetter smileyImageGetter;
    private boolean isGroupChat;
    /**
     * Used only to look up guest names in group chats. It stays null until setChatBean is called.
     */
    private ChatBean chatBean;

    public XMPPChatHistoryAdapter(Context context, List<DBMessage> messages, boolean isGroupChat) {
        this.context = context;
        this.isGroupChat = isGroupChat;
        smileyImageGetter = new SmileyImageGetter(context);
        synchronized (messages) {
            this.messages = messages;
            sort();
        }
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setChatBean(ChatBean chatBean) {
        this.chatBean = chatBean;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DBMessage item = (DBMessage) getItem(position);
        Holder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chat_message_item, parent, false);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.chat_participant_name);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_time);
            holder.messageTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_content);
            holder.layout = (LinearLayout) convertView;
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.chat_messageitem_layout);
            holder.systemMessageView = (TextView) convertView.findViewById(R.id.system_message_view);
            convertView.setTag(holder);
            // The listener is attached once, when the row is inflated. It reads the holder from
            // the pressed view's tag, so it copies whichever message the recycled row shows at
            // that moment.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View convertView) {

                    Holder h = (Holder) convertView.getTag();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The tag holds the unconverted message text set in initChatView, not the
                    // rendered HTML.
                    String raw = (String) h.messageTextView.getTag();
                    clipboard.setText(raw);
                    Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        } else {
            holder = (Holder) convertView.getTag();
        }
        initChatView(holder, item);
        return convertView;
    }

    private void initChatView(Holder holder, DBMessage item) {
        Log.d("XMPPChatHistory", "[simple] initViewData");
        String raw = item.getMessage();
        // The text is converted to HTML with smiley markup, and &nbsp; entities are turned back
        // into plain spaces. Html.fromHtml then renders it, with smileyImageGetter supplying the
        // images.
        raw = SmileyHelper.strToHtml(raw);
        raw = raw.replace("&nbsp;", " ");
        holder.messageTextView.setText(Html.fromHtml(raw, smileyImageGetter, null));
        holder.messageTextView.setTag(item.getMessage());
        // Clears any compound drawables a recycled row may still carry on its time view.
        holder.timeTextView.setCompoundDrawables(null, null, null, null);
        Date date = new Date(item.getArchivedTime());
        long days = DateUtils.daysDiffFromCurrentDate(date);
        StringBuilder sb = new StringBuilder();
        // A message that is not received was sent by the user, so it gets the user's own avatar
        // and the fixed sender name.
        if (!item.isReceived()) {
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.systemMessageView.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);
            ClientCommonApplication.getInstance().getOwnAvatarManager().setOwnAvatar(holder.avatar);
            holder.nameTextView.setText(R.string.chat_name_sender);
        } else {
            String fromUserId = item.getUserId();
            // System messages show only the system view. The method returns here, before the
            // timestamp text is set.
            if (fromUserId.equals(ChatBean.SYSTEM_MESSAGES_USER_ID)) {
                holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);
                holder.messageLayout.setVisibility(View.GONE);
                holder.systemMessageView.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(Html.fromHtml(item.getMessage()));
                return;
            }
            holder.layout.setBackgroundResource(R.color.chat_outgoing_background_color);
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.systemMessageView.setVisibility(View.GONE);
            // With XMPP enabled, the sender is looked up by user id. A found contact supplies the
            // URI, which is stored as the avatar tag before displayImage loads the picture, and
            // also the display name.
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                XMPPContact receivedContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(fromUserId);
                if (null != receivedContact) {
                    String receivedContactUri = receivedContact.getUri();
                    holder.avatar.setTag(receivedContactUri);
                    ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(receivedContactUri, holder.avatar);
                    holder.nameTextView.setText(receivedContact.getDisplayName() + " ");
                } else {
                    holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                    // detect if it is guest
                    if (isGroupChat && chatBean != null && chatBean instanceof GroupChatBean && ((GroupChatBean) chatBean).isGuestOccupant(fromUserId)
                            && ((GroupChatBean) chatBean).hasGuestData(fromUserId)) {
                        holder.nameTextView.setText(((GroupChatBean) chatBean).getGuestOccupant(fromUserId) + " ");
                    } else {
                        holder.nameTextView.setText(fromUserId + " ");
                    }
                }
            } else {
                holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                holder.nameTextView.setText(fromUserId + " ");
            }
        }
        // If the message is from today (days is 0), only the time is shown, such as "3:15:00 PM".
        // Otherwise the default-locale date, a space, then the time are shown.
        if (days == 0) {
            sb.append(DateFormat.getTimeInstance().format(date));
        } else {

            sb.append(DateFormat.getDateInstance().format(date));
            sb.append(' ');
            sb.append(DateFormat.getTimeInstance().format(date));
        }
        holder.timeTextView.setText(sb.toString());
    }

    /**
     * Locks the old list, swaps in newRecords and sorts them in place. A concurrent addRecord
     * locks whichever list object is current at that moment.
     */
    public void replaceStory(List<DBMessage> newRecords, boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
        synchronized (messages) {
            messages = newRecords;
            sort();
        }
    }

    public void clearRecords() {
        // Empties the current list object in place, which also empties the list the caller handed
        // in.
        messages.clear();
    }

    /**
     * Appends the record and re-sorts the whole list, so an older message moves to its place by
     * time rather than staying at the end.
     */
    public void addRecord(DBMessage newRecord) {
        synchronized (messages) {
            messages.add(newRecord);
            sort();
        }
    }

    /**
     * Orders messages by archived time, ascending. Equal times compare as 0, and the comparator
     * returns -1 whenever either message is null.
     */
    private void sort() {
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage o1, DBMessage o2) {
                if (o1 != null && o2 != null) {
                    return o1.getArchivedTime() > o2.getArchivedTime() ? 1 : (o1.getArchivedTime() < o2.getArchivedTime() ? -1 : 0);
                }
                return -1;
            }
        });
    }

    static class Holder {
        TextView timeTextView;
        TextView nameTextView;
        ImageView avatar;
        TextView messageTextView;
        LinearLayout layout;
        LinearLayout messageLayout;
        TextView systemMessageView;
    }

}
