/*
 * Lets callers pass this package's listener types to the drag-and-drop list. The setters overload
 * the base setters rather than override them, because the parameter types differ, so a
 * ui.DrapNDrop listener can still be handed to the base setter directly.
 */
package com.belneza.RADialer.ui.DnDListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.belneza.RADialer.ui.DrapNDrop.DragNDropListView;

/**
 * The drag-and-drop list of DragNDropListView, taking this package's DragListener and
 * DropListener. Each listener is wrapped into its ui.DrapNDrop counterpart, so both packages'
 * listeners see the same calls.
 */
public class DnDListView extends DragNDropListView {

	public DnDListView(Context context) {
		super(context);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DnDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null clears the base list's listener, because a wrapper around null would throw
	 * NullPointerException on the first drag event.
	 */
	public void setDragListener(final DragListener listener) {
		if (listener == null) {
			super.setDragListener((com.belneza.RADialer.ui.DrapNDrop.DragListener) null);
			return;
		}
		super.setDragListener(new com.belneza.RADialer.ui.DrapNDrop.DragListener() {
			@Override
			public void onDrag(int x, int y, ListView listView) {
				listener.onDrag(x, y, listView);
			}

			@Override
			public void onStartDrag(View itemView) {
				listener.onStartDrag(itemView);
			}

			@Override
			public void onStopDrag(View itemView) {
				listener.onStopDrag(itemView);
			}
		});
	}

	public void setDropListener(final DropListener listener) {
		if (listener == null) {
			super.setDropListener((com.belneza.RADialer.ui.DrapNDrop.DropListener) null);
			return;
		}
		super.setDropListener(new com.belneza.RADialer.ui.DrapNDrop.DropListener() {
			@Override
			public void onDrop(int from, int to) {
				// from is the picked-up row and to is the row under the release point. Releasing
				// off the side of the list goes to the RemoveListener, which is not wrapped here.
				listener.onDrop(from, to);
			}
		});
	}
}
