package com.taldavo.android.member.entities.user;

/**
 * Kind of user who wrote a chat message, as the server names it.
 */
public enum UserType {
    MEMBER,
    PROVIDER
}
