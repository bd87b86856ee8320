/*
 * Stand-in for the card library, which no registry here serves: a small working replacement written from
 * the forum screens' calls, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card shown by a CardViewNative. */
public class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }
}
