package com.taldavo.android.member.entities.chat;

import java.util.List;

/**
 * The chat history returned after a chat message was added to an engagement.
 */
public class ChatItems {

    private List<ChatItem> chatItems;

    public List<ChatItem> getChatItems() {
        return chatItems;
    }
}
