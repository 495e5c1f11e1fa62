package com.valtavia.app.aquastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * One row per sprinkler known to SprinklerManager: picture, name, battery and signal from the
 * last scan, and a lock icon. The rows are read from the manager's list at every bind, so a
 * notifyDataSetChanged shows the current list.
 */
public class SprinklerRecyclerViewAdapter extends RecyclerView.Adapter<SprinklerRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "SprinklerRecyclerViewAdapter";

    private final SprinklerInteractionListener mListener;
    private final SprinklerManager mSprinklerManager;

    private final DisplayImageOptions mImageOptions;
    private final ImageLoadingListener mAnimateFirstListener = new AnimateFirstDisplayListener();

    public SprinklerRecyclerViewAdapter(SprinklerInteractionListener listener, Context context) {
        mListener = listener;
        mSprinklerManager = SprinklerManager.Companion.getInstance(context);

        mImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sprinkler_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getList().get(position);
        // The click listeners read the MAC from the holder, so they report the row bound at the
        // moment of the click.
        holder.mMacAddress = sprinkler.macAddress;

        holder.mName.setText(sprinkler.name);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // A recycled row may still have a load running for the previous sprinkler's picture.
        imageLoader.cancelDisplayTask(holder.mPic);
        if (TextUtils.isEmpty(sprinkler.getPic())) {
            holder.mPic.setImageResource(R.drawable.sprinkler_default);
        } else {
            imageLoader.displayImage(sprinkler.getPic(), holder.mPic, mImageOptions, mAnimateFirstListener);
        }

        holder.mBattery.setText(sprinkler.getBleScanBattValue());
        holder.mBattery.setCompoundDrawablesWithIntrinsicBounds(sprinkler.getBleScanBattResId(), 0, 0, 0);
        holder.mSignal.setImageResource(sprinkler.getBleScanRssiResId());

        // As in the drawer, the lock is shown for locked sprinklers other than the connected one.
        boolean connected = sprinkler.macAddress.equals(mListener.getConnectedDevice());
        holder.mLock.setVisibility(sprinkler.isLock() && !connected ? View.VISIBLE : View.INVISIBLE);

        holder.mEdit.setOnClickListener(v -> mListener.onEditClick(holder.mMacAddress));
        holder.itemView.setOnClickListener(v -> mListener.onDetailClick(holder.mMacAddress));
    }

    @Override
    public int getItemCount() {
        return mSprinklerManager.getList().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mPic;
        public final TextView mName;
        public final TextView mBattery;
        public final ImageView mSignal;
        public final ImageView mLock;
        public final View mEdit;
        public String mMacAddress;

        public ViewHolder(View view) {
            super(view);
            mPic = view.findViewById(R.id.item_pic);
            mName = view.findViewById(R.id.device_name);
            mBattery = view.findViewById(R.id.bt);
            mSignal = view.findViewById(R.id.ble_signal);
            mLock = view.findViewById(R.id.lock);
            mEdit = view.findViewById(R.id.edit_btn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }

    /**
     * Implemented by the fragment that shows the list.
     */
    public interface SprinklerInteractionListener {
        void onEditClick(String mac);

        void onDetailClick(String mac);

        /**
         * The MAC address of the connected sprinkler, "" when none.
         */
        String getConnectedDevice();
    }
}
