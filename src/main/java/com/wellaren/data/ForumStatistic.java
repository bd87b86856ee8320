/*
 * A label and value pair, both plain strings, for one displayed line.
 */
package com.wellaren.data;

/**
 * One row of the statistics card.
 */
public class ForumStatistic {
    public String label;
    public String value;
}
