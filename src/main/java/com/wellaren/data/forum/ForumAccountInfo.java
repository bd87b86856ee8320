/*
 * Per-module account record that the service fills from the server and that screens query. The
 * feature checks all treat a missing config as false, so before the config loads, or after its
 * load fails, every optional feature reads as off.
 */
package com.wellaren.data.forum;

/**
 * One forum module's account: the forum's config and the signed-in user, or none for a guest.
 */
public class ForumAccountInfo {
    /**
     * Fixed at creation; CredentialStore uses it to key the stored credentials.
     */
    public final long moduleId;
    public ForumConfig forumConfig;
    public ForumUser user;

    public ForumAccountInfo(long moduleId) {
        this.moduleId = moduleId;
    }

    /** The forum's settings, each flag "1" or "0" as the server sends it. */
    public static class ForumConfig {
        public String allowSignUp;
        public String guestMemberList;
        public String guestSearch;
        public String memberListHidden;
        public String messageEnabled;
        public String conversationEnabled;
    }

    public static class ForumUser {
        public long userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        // A null, or any value other than exactly "1" (for example "true"), counts as off.
        return forumConfig != null && "1".equals(forumConfig.guestSearch);
    }

    public boolean isMemberListHidden() {
        return forumConfig != null && "1".equals(forumConfig.memberListHidden);
    }

    public boolean isMessageEnabled() {
        return forumConfig != null && "1".equals(forumConfig.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && "1".equals(forumConfig.conversationEnabled);
    }
}
