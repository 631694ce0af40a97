package com.belneza.RADialer.ui.mergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list made of pieces shown one after another: whole adapters and single views, in the order
 * they were added. A piece can be switched off with setActive, and then takes no rows.
 *
 * A single view is one row that is not enabled, so it gives no item clicks; it handles its own
 * clicks. It is never recycled. A change in any adapter piece is passed on as a change of the
 * whole list.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<Piece> mPieces = new ArrayList<Piece>();

    private final DataSetObserver mPieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // One piece losing its data does not end the others, so the list is only redrawn.
            notifyDataSetChanged();
        }
    };

    private static class Piece {
        final ListAdapter adapter;
        final View view;
        /** First view type of this piece in the merged numbering. */
        int typeOffset;
        boolean active = true;

        Piece(ListAdapter adapter, View view) {
            this.adapter = adapter;
            this.view = view;
        }

        int getCount() {
            if (!active) {
                return 0;
            }
            return (adapter != null) ? adapter.getCount() : 1;
        }
    }

    public MergeAdapter() {
    }

    /**
     * Adds every row of adapter after the pieces already added. Pieces must be added before the
     * adapter is set on a list, since the list reads the view type count once.
     */
    public void addAdapter(ListAdapter adapter) {
        Piece piece = new Piece(adapter, null);
        piece.typeOffset = countViewTypes();
        mPieces.add(piece);
        adapter.registerDataSetObserver(mPieceObserver);
        notifyDataSetChanged();
    }

    /**
     * Adds view as one row after the pieces already added.
     */
    public void addView(View view) {
        mPieces.add(new Piece(null, view));
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the piece holding view (a view added with addView).
     */
    public void setActive(View view, boolean active) {
        for (Piece piece : mPieces) {
            if (piece.view == view) {
                if (piece.active != active) {
                    piece.active = active;
                    notifyDataSetChanged();
                }
                return;
            }
        }
    }

    /**
     * Returns the piece that holds position and turns position into a row of that piece, in
     * outPosition[0]. Returns null past the end.
     */
    private Piece findPiece(int position, int[] outPosition) {
        for (Piece piece : mPieces) {
            int count = piece.getCount();
            if (position < count) {
                outPosition[0] = position;
                return piece;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Piece piece = findPiece(position, local);
        if (piece == null) {
            return null;
        }
        return (piece.adapter != null) ? piece.adapter.getItem(local[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Piece piece = findPiece(position, local);
        if (piece != null && piece.adapter != null) {
            return piece.adapter.getItemId(local[0]);
        }
        return position;
    }

    private int countViewTypes() {
        int count = 0;
        for (Piece piece : mPieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs at least one type.
        return Math.max(countViewTypes(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        Piece piece = findPiece(position, local);
        if (piece == null || piece.adapter == null) {
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
        int type = piece.adapter.getItemViewType(local[0]);
        if (type < 0) {
            return type;
        }
        return piece.typeOffset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (Piece piece : mPieces) {
            if (piece.adapter == null || !piece.adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Piece piece = findPiece(position, local);
        if (piece == null || piece.adapter == null) {
            return false;
        }
        return piece.adapter.isEnabled(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Piece piece = findPiece(position, local);
        if (piece == null) {
            throw new IndexOutOfBoundsException("MergeAdapter has no row " + position);
        }
        if (piece.adapter == null) {
            return piece.view;
        }
        return piece.adapter.getView(local[0], convertView, parent);
    }
}
