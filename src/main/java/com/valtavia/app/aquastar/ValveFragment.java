/*
 * Shows the valves of the currently selected sprinkler as a RecyclerView list and lets the user
 * rename a valve or change its picture through chained dialogs. The list comes from the
 * SprinklerManager sprinkler whose MAC address matches, built in onCreateView and rebuilt in
 * update(). Each edit is written through SprinklerManager.updateValves and then the adapter is
 * told to redraw. A photo change asks for a runtime permission, then starts a camera or
 * content-picker activity whose answer returns in onActivityResult; mSelectedValve carries the
 * target valve across that round trip and goes into the saved instance state. While the fragment
 * is resumed, a two-second timer keeps redrawing the list until it pauses.
 */
package com.valtavia.app.aquastar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.FileUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.trello.rxlifecycle4.android.FragmentEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The adapter reports row taps through ValveInteractionListener. The host must implement
 * OnListFragmentInteractionListener, or onAttach throws. It must also be a MainActivity, because
 * several methods cast getActivity() to it.
 */
public class ValveFragment extends MyBaseFragment implements ValveRecyclerViewAdapter.ValveInteractionListener {
    private static final String TAG = "ValveFragment";

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Read from the arguments in onCreate. Values of 1 or less give a linear list and larger
     * values a grid. Once a sprinkler matches, both are replaced by MyLayoutManager, so the count
     * only shapes the empty page.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach. onDetailClick and the rename confirmation
     * dereference it without a null check, so they rely on the fragment being attached.
     */
    private OnListFragmentInteractionListener mListener;
    private SprinklerManager mSprinklerManager;

    /**
     * Starts as an empty list, so the rename loop can iterate it even when no sprinkler matched.
     * Once a sprinkler matches, it is replaced by that sprinkler's getValves() result.
     */
    List<ValveContent.ValveItem> mValves = new ArrayList<>();
    RecyclerView recyclerView;
    private ValveRecyclerViewAdapter mAdapter;
    private AquaStarDBHelper mDbHelper;
    /**
     * FileProvider content URI passed to the camera app as EXTRA_OUTPUT, the place where it writes
     * the picture.
     */
    Uri photoURI;
    /**
     * Valve whose picture is being replaced. It is set just before the camera or picker starts and
     * read back in onActivityResult. onSaveInstanceState stores it by MAC address and id, and
     * onCreate restores it.
     */
    ValveContent.ValveItem mSelectedValve;
    @Override
    protected void update () {
        Log.d(TAG, "update");
        // Takes the sprinkler from the static MainActivity.mConnectedDevice, whereas onCreateView
        // uses getCurrentMacAddress(). A new adapter is created on every call, so rows show the
        // list as it stands after sorting.
        mSprinklerManager = SprinklerManager.Companion.getInstance(getActivity());
        MainActivity activity = (MainActivity) getActivity();

        SprinklerContent.Sprinkler matchedSprinkler = mSprinklerManager.getSprinklerByMacAddress(MainActivity.mConnectedDevice);
        if (matchedSprinkler != null) {
            // Sorts the returned valve list in place by ascending id, so ids 3, 1, 2 end up as 1,
            // 2, 3. The onCreateView path does not sort.
            matchedSprinkler.getValves().sort(new CustomComparator());

            mValves = matchedSprinkler.getValves();

            mAdapter = new ValveRecyclerViewAdapter(getContext(), mValves, this);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setLayoutManager(new MyLayoutManager(getContext()));
        }
    }

    public class CustomComparator implements Comparator<ValveContent.ValveItem> {
        @Override
        public int compare(ValveContent.ValveItem o1, ValveContent.ValveItem o2) {
            // Plain subtraction gives the ascending order: ids 2 and 5 give -3, so 2 comes first.
            // Equal ids give 0.
            return o1.id - o2.id;
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ValveFragment() {
    }

    @SuppressWarnings("unused")
    public static ValveFragment newInstance(int columnCount) {
        ValveFragment fragment = new ValveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        mDbHelper = new AquaStarDBHelper(getContext());
        mSprinklerManager = SprinklerManager.Companion.getInstance(getActivity());
        // The valve a picture is being taken or picked for, kept while the fragment is recreated
        // behind the camera or picker
        if (savedInstanceState != null && savedInstanceState.getString("selected_valve_mac") != null) {
            // Looks the valve up again in SprinklerManager by the stored MAC address and id. This
            // gives onActivityResult a target after the fragment has been recreated.
            mSelectedValve = mSprinklerManager.getValveByValvePosition(savedInstanceState.getString("selected_valve_mac"),
                    savedInstanceState.getInt("selected_valve_id"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no picture change is pending. onCreate only restores when the MAC
        // key is present, so a saved id is never read on its own.
        if (mSelectedValve != null) {
            outState.putString("selected_valve_mac", mSelectedValve.sprinklerMacAddress);
            outState.putInt("selected_valve_id", mSelectedValve.id);
        }
    }

    private void onConnectionFailure(Throwable monitoringError) {
        Log.d(TAG, "Connection error: " + monitoringError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valve_list, container, false);
        recyclerView = view.findViewById(R.id.list);

        // With change animations off, a notifyItemChanged or notifyDataSetChanged redraws rows in
        // place. The repeating refresh in monitor() would otherwise cross-fade every row every two
        // seconds.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Set the layout manager
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), mColumnCount));
        }

        // Without a current MAC address the view is returned with no adapter. mAdapter then stays
        // null until update() finds a sprinkler, which is why the refresh and data callbacks check
        // it for null.
        if (TextUtils.isEmpty(((MainActivity)getActivity()).getCurrentMacAddress()))
            return view;

        String macAddress = ((MainActivity)getActivity()).getCurrentMacAddress();
        if (macAddress != null) {
            SprinklerContent.Sprinkler matchedSprinkler = mSprinklerManager.getSprinklerByMacAddress(macAddress);
            if (matchedSprinkler != null) {
                // This path keeps the manager's own order and skips the id sort done in update().
                mValves = matchedSprinkler.getValves();

                mAdapter = new ValveRecyclerViewAdapter(getContext(), mValves, this);
                recyclerView.setAdapter(mAdapter);
                recyclerView.setLayoutManager(new MyLayoutManager(getContext()));
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "onAttach");
        // Fails fast at attach time, so later mListener calls do not have to handle a host of the
        // wrong type.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "onDetach");
        mListener = null;
    }

    @Override
    public void onEditClick(ValveContent.ValveItem item) {
        showEditDialog(item);
    }

    @Override
    public void onDetailClick(ValveContent.ValveItem item) {
        // Hands the tapped valve to the host activity, which decides what detail screen to show.
        mListener.onListFragmentInteraction(item);
    }

    /**
     * Offers two actions. The choice comes back as the displayed text, so each option is matched
     * by comparing it with the same string resource.
     */
    public void showEditDialog(ValveContent.ValveItem item) {
        ArrayList<String> mList = new ArrayList<>();
        mList.add(getString(R.string.change_photo));
        mList.add(getString(R.string.change_name));

        SettingDialog.newInstance(
                mList,
                new SettingDialog.OnItemSelectedListener() {
                    @Override
                    public void OnItemSelectionConfirm(String selectedString, DialogFragment dialog, ArrayList<Boolean> selectedItemIds) {
                        // An empty selection returns without dismissing, which leaves the dialog
                        // open.
                        if (selectedString == null || selectedString.isEmpty()) {
                            return;
                        }

                        if (selectedString.equals(getString(R.string.change_name))) {
                            showUserNameDialog(item);
                        }
                        else if (selectedString.equals(getString(R.string.change_photo))) {
                            showChangePhotoDialog(item);
                        }

                        // Dismissed only after the follow-up dialog has been shown for the chosen
                        // action.
                        dialog.dismiss();
                    }

                    @Override
                    public void OnCancel(DialogFragment dialog, int errorCode) {

                    }
                    public void OnItemSelected(String index){};
                }
        )
                .setTitle(String.format(getString(R.string.profile_edit), getString(R.string.my_valve)))
                .show(getFragmentManager(), "SettingDialog");
    }
    /**
     * Offers the camera, the albums and the pre-set photo. The first two each need a permission
     * before their activity starts.
     */
    private void showChangePhotoDialog(ValveContent.ValveItem item) {
        ArrayList<String> mList = new ArrayList<>();
        mList.add(getString(R.string.camera));
        mList.add(getString(R.string.albums));
        mList.add(getString(R.string.pre_set_photo));

        SettingDialog.newInstance(
                mList,
                new SettingDialog.OnItemSelectedListener() {
                    @Override
                    public void OnItemSelectionConfirm(String selectedString, DialogFragment dialog, ArrayList<Boolean> selectedItemIds) {
                        if (selectedString == null || selectedString.isEmpty()) {
                            return;
                        }

                        if (selectedString.equals(getString(R.string.camera))) {
                            // RxPermissions is bound to this fragment. The grant arrives
                            // asynchronously, after the dismiss call below has already closed the
                            // dialog. A denial does nothing.
                            RxPermissions rxPermissions = new RxPermissions(ValveFragment.this);
                            rxPermissions
                                    .request(Manifest.permission.CAMERA)
                                    .subscribe(granted -> {
                                        if (granted) { // Always true pre-M
                                            dispatchTakePictureIntent (item);
                                        } else {
                                            // Oups permission denied
                                        }
                                    });
                        }
                        else if (selectedString.equals(getString(R.string.albums))) {
                            RxPermissions rxPermissions = new RxPermissions(ValveFragment.this);
                            // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; older
                            // releases use READ_EXTERNAL_STORAGE. Both lead to the same picker.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                rxPermissions
                                        .request(Manifest.permission.READ_MEDIA_IMAGES)
                                        .subscribe(granted -> {
                                            if (granted) { // Always true pre-M
                                                dispatchSelectPhotoIntent (item);
                                            } else {
                                                // Oups permission denied
                                            }
                                        });
                            } else {
                                rxPermissions
                                        .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .subscribe(granted -> {
                                            if (granted) { // Always true pre-M
                                                dispatchSelectPhotoIntent (item);
                                            } else {
                                                // Oups permission denied
                                            }
                                        });
                            }
                        }
                        else {
                            // Any other choice, which means the pre-set photo, clears the stored
                            // picture value on the item and in the manager, then redraws.
                            item.pic = "";
                            mSprinklerManager.updateValves(item.id, item.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, "");
                            mAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }

                    @Override
                    public void OnCancel(DialogFragment dialog, int errorCode) {

                    }
                    public void OnItemSelected(String index){};
                }
        )
                .setTitle(getString(R.string.change_photo))
                .show(getFragmentManager(), "SettingDialog");
    }

    private void showUserNameDialog(ValveContent.ValveItem item) {
        ArrayList<String> mList = new ArrayList<>();
        mList.add(getString(R.string.name));

        EditDialog dialog = EditDialog.newInstance (
                getString(R.string.change_name),
                mList,
                new EditDialog.OnItemSelectedListener() {
                    @Override
                    public void OnConfirm(DialogFragment dialog, HashMap<String, String> hashMapValue) {
                        String strValue = hashMapValue.get(getString(R.string.name));
                        // An empty or unchanged name closes the dialog without writing anything.
                        if (TextUtils.isEmpty(strValue) || strValue.equals(item.getName())) {
                            dialog.dismiss();
                            return;
                        }

                        Log.d(TAG, "updateValves item=" + item.toString());
                        Log.d(TAG, "updateValves sprinklerMacAddress=" + item.sprinklerMacAddress);
                        Log.d(TAG, "updateValves ValveProperty.Name=" + SprinklerManager.ValveProperty.Name);
                        Log.d(TAG, "updateValves Name=" + strValue);

                        // Writes the name to the manager first, then copies it into the matching
                        // mValves item by id. The loop stops at the first match and compares only
                        // the id, which is enough because the list holds one sprinkler's valves.
                        mSprinklerManager.updateValves(item.id, item.sprinklerMacAddress, SprinklerManager.ValveProperty.Name, strValue);

                        for (ValveContent.ValveItem i: mValves) {
                            if (i.id == item.id)
                            {
                                i.setName(strValue);
                                break;
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        // Lets the host refresh other views that show valve names.
                        mListener.onDataSetChanged();

                        dialog.dismiss();
                    }

                    @Override
                    public void OnCancel() {

                    }
                }
        );

        dialog.show(getFragmentManager(), "SettingDialog");
    }

    private void dispatchTakePictureIntent(ValveContent.ValveItem item) {
        // Records the target before anything can fail, so onActivityResult knows which valve the
        // camera result belongs to.
        mSelectedValve = item;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = FileUtils.createImageFile(getContext());
            } catch (IOException ex) {
                // If the image file cannot be created, the error is logged and no camera starts,
                // because photoFile stays null.
                Log.e(TAG, "e:" + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(getContext(),
                        FileUtils.getAuthStr(getContext()),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The request code is shared with SprinklerFragment, and onActivityResult matches
                // on it.
                startActivityForResult(takePictureIntent, SprinklerFragment.REQUEST_TAKE_PHOTO);
            }
        }
    }
    private void dispatchSelectPhotoIntent(ValveContent.ValveItem item) {
        mSelectedValve = item;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, SprinklerFragment.PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK, such as a cancel, change nothing. The camera wrote to
        // the EXTRA_OUTPUT file, so the path is read back from FileUtils rather than from the
        // Intent.
        if (requestCode == SprinklerFragment.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String strPhotoPath = FileUtils.getCurrentPhotoPath();
            mSelectedValve.pic = "file://" + strPhotoPath;
            mSprinklerManager.updateValves(mSelectedValve.id, mSelectedValve.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, mSelectedValve.pic);
            // A page recreated behind the camera has no list until a sprinkler is connected again
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
        else if (requestCode == SprinklerFragment.PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            // Resolves the content URI to a file path. When FileUtils returns null, the valve
            // keeps its old picture.
            String path = FileUtils.getPath(getContext(), selectedImage);
            if (path != null) {
                mSelectedValve.pic = "file://" + path;
                mSprinklerManager.updateValves(mSelectedValve.id, mSelectedValve.sprinklerMacAddress, SprinklerManager.ValveProperty.Pic, mSelectedValve.pic);
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void monitor() {
        // Emits every 2000 ms and is disposed at PAUSE by bindUntilEvent. Because onResume starts
        // a new timer, only one runs per resumed period.
        Observable
                .interval(2000, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onComplete() {
                        Log.d(TAG, "list refresh onComplete");
                    }

                    @Override
                    public void onError(Throwable ex) {
                        Log.e(TAG, "list refresh onError", ex);
                    }

                    @Override
                    public void onNext(Long sequence) {
                        if (mAdapter != null) {
                            // A full redraw on each tick, so rows pick up valve changes made
                            // elsewhere. It does nothing until an adapter exists.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        monitor();
    }

    protected void updateSensor(){

    }

    @Override
    protected void updateRssi(int rssi) {
        // Redraws only the first row, and only once an adapter exists.
        if (null != mAdapter) {
            mAdapter.notifyItemChanged(0);
        }
    }

    @Override
    public String getCurrentDevice() {
        // Reports the MAC address that MainActivity currently selects, which is the same one
        // onCreateView used to find the sprinkler.
        return ((MainActivity)getActivity()).getCurrentMacAddress();
    }

    @Override
    protected void updateData(ReadResult result) {
        // Like updateRssi, this refreshes only row 0 when new read data arrives.
        if (null != mAdapter) {
            mAdapter.notifyItemChanged(0);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called from onDetailClick with the tapped valve.
         */
        void onListFragmentInteraction(ValveContent.ValveItem item);
        /**
         * Called after a successful rename, once the adapter has been refreshed.
         */
        void onDataSetChanged();
        void onBleDataChanged();
    }
}
