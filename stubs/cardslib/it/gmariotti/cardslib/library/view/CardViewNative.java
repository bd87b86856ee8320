/*
 * Stand-in for the card library, which no registry here serves: a small working replacement written from
 * the forum screens' calls, with only the members they call.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/** Shows a card: its header layout, then one row layout a list object; a row click calls the object's listener. */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // Any card other than a CardWithList leaves the view empty in this stub, unlike the
        // library, which draws any card.
        if (!(card instanceof CardWithList))
            return;
        CardWithList list = (CardWithList) card;
        setClickable(list.clickable);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(list.header.layoutId, this, false);
        list.header.setupInnerViewElements(header);
        addView(header);
        for (final CardWithList.ListObject object : list.objects) {
            View row = list.setupChildView(object, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (object.getOnItemClickListener() != null)
                        object.getOnItemClickListener().onItemClick(object);
                }
            });
            addView(row);
        }
    }

    /** Puts a new card in place of the one shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
