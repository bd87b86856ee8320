/*
 * Stand-in for the card library, which no registry here serves: a small working replacement written from
 * the forum screens' calls, with only the members they call.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card of a header and one row per list object; init() sets it up from the subclass's parts. */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> objects;
    public boolean clickable = true;

    public CardWithList(Context context) {
        super(context);
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    /**
     * Its constructor ignores the card, which the library's list object keeps as its parent card.
     */
    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /** The list object of a row of the given card. */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    /** The header. */
    protected abstract CardHeader initCardHeader();

    /** Card setup. */
    protected abstract void initCard();

    /** The list objects, one a row. */
    protected abstract List<ListObject> initChildren();

    /** Fills one row's inflated layout. */
    public abstract View setupChildView(ListObject object, View view);

    /** The row layout id. */
    public abstract int getChildLayoutId();

    /** Whether the card as a whole takes clicks, beside its rows. */
    protected void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void init() {
        header = initCardHeader();
        initCard();
        objects = initChildren();
    }
}
