/*
 * Boxed Longs, so that an absent count stays null instead of reading as 0.
 */
package com.wellaren.data.forum;

/**
 * A forum's counts; each is null when the server leaves it out.
 */
public class ForumStatisticsData {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
