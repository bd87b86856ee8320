/*
 * Stand-in for the card library, which no registry here serves: a small working replacement written from
 * the forum screens' calls, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/** A card's header: its layout, inflated by the card view, and its title. */
public class CardHeader {
    public String mTitle;
    public final int layoutId;

    /**
     * This stub drops the context, which the library's header keeps.
     */
    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Fills the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }
}
