package com.lordalor.ui.adapters;

import android.support.v7.widget.RecyclerView;

import com.lordalor.interfaces.OnItemSelectedListener;

/**
 * Base class of the app's list adapters: holds the listener their rows report clicks to
 */
public abstract class BaseRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    protected OnItemSelectedListener mOnItemSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        mOnItemSelectedListener = listener;
    }
}
