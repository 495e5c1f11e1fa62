/*
 * Shows the sprinklers held by the shared SprinklerManager in a list and lets the user edit one
 * through a chain of dialogs: a settings menu leads to name, password, photo, about or delete
 * actions. The host activity must implement OnListFragmentInteractionListener and is also cast to
 * MainActivity for the connected MAC address and for BLE writes. To change a photo, the fragment
 * requests a permission, then launches the camera or a picker with startActivityForResult. The
 * target MAC is kept in mSelectSprinkler, which survives recreation through the saved state, so
 * onActivityResult can store the new Pic and Data values. While the fragment is resumed, a
 * 2-second timer redraws the list and toggles the scanning indicator. A BLE scan starts after the
 * location check finishes or after the enable-Bluetooth request returns.
 */
package com.valtavia.app.aquastar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.FileUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.trello.rxlifecycle4.android.FragmentEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SprinklerFragment extends MyBaseFragment implements SprinklerRecyclerViewAdapter.SprinklerInteractionListener, BleScanMgr.IScanResult {
    /**
     * Gates the Log.d calls in the edit-click path; other log lines in the file are written
     * without checking it.
     */
    private static final Boolean DEBUG = true;
    private static final String TAG = "SprinklerFragment";

    /**
     * Bundle key written by newInstance and read in onCreate; without arguments mColumnCount keeps
     * its default of 1.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private SprinklerRecyclerViewAdapter mAdapter;
    /**
     * Handle of the periodic refresh; monitor disposes any previous one before subscribing, so
     * repeated resumes don't stack timers.
     */
    private Disposable listRefresh;
    private RecyclerView recyclerView;
    private View progress;

    private AquaStarDBHelper mDbHelper;
    /**
     * MAC of the sprinkler whose photo is being replaced; set just before the camera or picker is
     * launched and read back in onActivityResult.
     */
    String mSelectSprinkler;

    private SprinklerManager mSprinklerManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SprinklerFragment() {
    }

    @SuppressWarnings("unused")
    public static SprinklerFragment newInstance(int columnCount) {
        SprinklerFragment fragment = new SprinklerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If arguments exist but lack the key, getInt returns 0, which the view setup treats
            // like a single column.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // Shared singleton, so changes made here are seen by every other user of the manager.
        mSprinklerManager =  SprinklerManager.Companion.getInstance(getContext());
        // Opened here and closed in onDestroy, so its lifetime matches the fragment, not the view.
        mDbHelper = new AquaStarDBHelper(getContext());
        // The sprinkler a picture is being taken or picked for, kept while the fragment is
        // recreated behind the camera or picker
        if (savedInstanceState != null) {
            mSelectSprinkler = savedInstanceState.getString("select_sprinkler");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no photo flow is in progress; onCreate then restores null.
        outState.putString("select_sprinkler", mSelectSprinkler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sprinkler_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        // One column or fewer gives a vertical list; e.g. 3 gives a 3-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        mAdapter = new SprinklerRecyclerViewAdapter(this, context);
        recyclerView.setAdapter(mAdapter);
        // Replaces the layout manager chosen just above, so the list is finally laid out by
        // MyLayoutManager.
        recyclerView.setLayoutManager(new MyLayoutManager(getContext()));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Change animations are turned off; the list is redrawn with notifyDataSetChanged every 2
        // seconds, and a crossfade on each redraw would show.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        progress = view.findViewById(R.id.progress);

        ProgressBar progressView = view.findViewById(R.id.marker_progress);
        // SRC_IN tints the indeterminate spinner with the green colour resource while keeping its
        // shape.
        progressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host can't receive the list callbacks.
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
        mListener = null;
    }

    @Override
    public void onEditClick(String macAddress) {
        if (DEBUG) Log.d(TAG, "onEditClick: " + macAddress);
        // Does not open the dialog directly; the activity receives a callback that shows it and
        // decides when to run it.
        mListener.onEditClick(macAddress, () -> showSprinklerEditDialog(macAddress));
    }

    @Override
    public void onDetailClick(String macAddress) {
        mListener.onSprinklerItemClicked(macAddress);
    }

    private void showSprinklerEditDialog(String sprinkler_mac_address) {
        if (DEBUG) Log.d(TAG, "showSprinklerEditDialog: " + sprinkler_mac_address);
        // The sprinkler is used here only for its name in the dialog title.
        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(sprinkler_mac_address);

        // These labels also act as identifiers: the confirm handler compares the chosen item
        // against the same string resources.
        ArrayList<String> leftItem = new ArrayList<>();

        leftItem.add(getString(R.string.change_photo));
        leftItem.add(getString(R.string.change_name));
        leftItem.add(getString(R.string.change_password));
        leftItem.add(getString(R.string.about));
        leftItem.add(getString(R.string.delete_device));

        // The title is the profile_edit format string filled with the sprinkler name.
        SettingDialog dialog = SettingDialog.newInstance(leftItem, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String item) {

            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment f, ArrayList<Boolean> enable) {

                // A null or empty selection leaves the dialog open; any other item dismisses it,
                // even one that matches no branch.
                if (item != null && !item.isEmpty()) {
                    if (item.equals(getString(R.string.change_name))) {
                        showUserNameDialog(sprinkler_mac_address);

                    } else if (item.equals(getString(R.string.change_password))) {
                        showPwdDialog(sprinkler_mac_address);

                    } else if (item.equals(getString(R.string.change_photo))){
                        showChangePhotoDialog(sprinkler_mac_address);

                    } else if (item.equals(getString(R.string.about))) {
                        mListener.onShowAbout(sprinkler_mac_address);

                    } else if (item.equals(getString(R.string.delete_device))) {
                        mListener.onClickDelete(sprinkler_mac_address);
                    }

                    f.dismiss();
                }
            }

            @Override
            public void OnCancel(DialogFragment f, int current) {
            }
        }).setTitle(String.format(getString(R.string.profile_edit), sprinkler.name));

        dialog.show(getFragmentManager(), "SettingDialog");

    }


    private void showUserNameDialog(String macAddress) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.name));

        EditDialog pwDialog = EditDialog.newInstance(getString(R.string.change_name), list, new EditDialog.OnItemSelectedListener() {
            @Override
            public void OnConfirm(DialogFragment f, HashMap<String, String> text) {

                // EditDialog returns its fields keyed by their label, so the lookup uses the same
                // resource string that was added to the list.
                String name = text.get(getString(R.string.name));
                // An empty name closes the dialog without changing anything.
                if (TextUtils.isEmpty((name))) {
                    f.dismiss();
                } else {
                    // After the update, both the local adapter and the activity are told, so other
                    // views that show the name refresh too.
                    mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Name, name);
                    mAdapter.notifyDataSetChanged();
                    mListener.onDataSetChanged();
                    f.dismiss();
                }
            }

            @Override
            public void OnCancel() { }
        });

        pwDialog.show(getFragmentManager(), "SettingDialog");
    }

    private void showPwdDialog(String macAddress) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.current_password));
        list.add(getString(R.string.new_password));
        EditDialog pwDialog = EditDialog.newInstance(getString(R.string.change_password), list, new EditDialog.OnItemSelectedListener() {
            @Override
            public void OnConfirm(DialogFragment f, HashMap<String, String> text) {
                String newPassword = text.get(getString(R.string.new_password));
                // Only a new password of exactly four characters is accepted: "1234" passes, while
                // "123" or "" return early and leave the dialog open.
                if (TextUtils.isEmpty(newPassword) || newPassword.length() != 4) {
                    return;
                }

                // The value is stored in the manager first; the activity is then asked to write
                // the PW property to the device.
                mSprinklerManager.updateSprinkler(macAddress, SprinklerManager.SprinklerProperty.Pw, newPassword);

                ((MainActivity)getActivity()).write(Constants.BleUUID.Property.PW);
                f.dismiss();
            }

            @Override
            public void OnCancel() { }
        });
        // Fills the current-password field from the stored value of this sprinkler.
        pwDialog.setCurrentPw(mSprinklerManager.getSprinklerByMacAddress(macAddress).getPwInString());
        pwDialog.show(getFragmentManager(), "SettingDialog");
    }

    private void showChangePhotoDialog(String mac_address) {
        ArrayList <String> leftItem = new ArrayList<String>();

        leftItem.add(getString(R.string.camera));
        leftItem.add(getString(R.string.albums));
        // The third option has no branch of its own; the else branch below handles it by clearing
        // the picture.
        leftItem.add(getString(R.string.pre_set_photo));

        SettingDialog dialog =  SettingDialog.newInstance(leftItem, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(String item) {

            }

            @Override
            public void OnItemSelectionConfirm(String item, DialogFragment f, ArrayList<Boolean> enable) {
                if (item != null && !item.isEmpty()) {
                    if (item.equals(getString(R.string.camera))) {
                        // Permission is requested on every tap; the camera opens only when it is
                        // granted, and a denial does nothing.
                        RxPermissions permissions = new RxPermissions(SprinklerFragment.this);
                        permissions
                                .request(Manifest.permission.CAMERA)
                                .subscribe(granted -> {
                                    if (granted) {
                                        dispatchTakePictureIntent(mac_address);
                                    }
                                });

                    } else if (item.equals(getString(R.string.albums))) {
                        RxPermissions permissions = new RxPermissions(SprinklerFragment.this);

                        // From Android 13 (TIRAMISU), image access uses READ_MEDIA_IMAGES; older
                        // versions use READ_EXTERNAL_STORAGE.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions
                                    .request(Manifest.permission.READ_MEDIA_IMAGES)
                                    .subscribe(granted -> {
                                        if (granted) {
                                            dispatchSelectPhotoIntent(mac_address);
                                        }
                                    });
                        } else {
                            permissions
                                    .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .subscribe(granted -> {
                                        if (granted) {
                                            dispatchSelectPhotoIntent(mac_address);
                                        }
                                    });
                        }
                    } else {
                        // Any other item, including the preset photo option, clears Pic to an
                        // empty string; Data is not rewritten here.
                        mSprinklerManager.updateSprinkler(mac_address, SprinklerManager.SprinklerProperty.Pic, "");
                        mAdapter.notifyDataSetChanged();
                    }
                    // The menu closes at once, before the permission result or the launched
                    // activity returns.
                    f.dismiss();
                }
            }

            @Override
            public void OnCancel(DialogFragment f, int current) {

            }
        }).setTitle(getString(R.string.change_photo));

        dialog.show(getFragmentManager(), "SettingDialog");
    }

    /**
     * Request codes that tell onActivityResult which flow a result belongs to.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int PICK_IMAGE = 2;
    static final int REQUEST_ENABLE_BT = 3;
    /**
     * Content URI handed to the camera app as the output target for the captured photo.
     */
    Uri photoURI;
    private void dispatchTakePictureIntent(String mac_address) {
        // Stored before launching, so the result can be tied to this sprinkler even if the
        // fragment is recreated in between.
        mSelectSprinkler = mac_address;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file can't be created, photoFile stays null and no camera is launched.
            try {
                photoFile = FileUtils.createImageFile(getContext());
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "e:" + ex.getMessage());
            }
            // Continue only if the File was successfully created
            Log.d(TAG, "file path:" + FileUtils.getCurrentPhotoPath());

            if (photoFile != null) {
                // The file is exposed through a FileProvider content URI so the external camera
                // app can write into it.
                photoURI = FileProvider.getUriForFile(getContext(),
                        FileUtils.getAuthStr(getContext()), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void dispatchSelectPhotoIntent(String mac_address) {
        mSelectSprinkler = mac_address;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to images that can be opened as a stream.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onDestroy() {
        // The helper is closed before super.onDestroy so the database is released while the
        // fragment is being torn down.
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            String imgURL = "file://" + FileUtils.getCurrentPhotoPath();
            mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Pic, imgURL);
            // Order matters: Pic is updated first, so the sprinkler JSON saved as Data already
            // holds the new image URL.
            mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Data, mSprinklerManager.getSprinklerByMacAddress(mSelectSprinkler).toJson());
            mAdapter.notifyDataSetChanged();

        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            String path = null;
            Uri uri = intent.getData();
            // The picker returns a content URI, which FileUtils.getPath turns into a file path; if
            // it gives null, the picture stays unchanged.
            path = FileUtils.getPath(getContext(), uri);
            if (path != null) {
                mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Pic, "file://" + path);
                mSprinklerManager.updateSprinkler(mSelectSprinkler, SprinklerManager.SprinklerProperty.Data, mSprinklerManager.getSprinklerByMacAddress(mSelectSprinkler).toJson());
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // The scan restarts whatever the resultCode was, so it also runs when the user refused
            // to enable Bluetooth.
            BleScanMgr.getInstance(getContext()).startScan(this, this);
        }
    }

    /**
     * Asks the media scanner to index the file at filePath by broadcasting its file URI.
     */
    private void galleryAddPic(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The refresh timer stops at PAUSE, so it has to be started again on every resume.
        monitor();
    }

    @Override
    public String getConnectedDevice() {
        // Relies on the host being MainActivity; any other host would fail with a
        // ClassCastException.
        return ((MainActivity) getActivity()).getCurrentMacAddress();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void monitor() {

        // The new timer is bound to the PAUSE lifecycle event and delivers its ticks on the main
        // thread, so the views can be changed in onNext.
        if (listRefresh != null) {
            listRefresh.dispose();
        }

        // Every 2 seconds, refresh the list and show the scanning indicator when no usable device is found
        listRefresh = Observable.interval(2000, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                // Ticks that arrive before onCreateView has built the adapter are skipped.
                if (mAdapter == null) {
                    return;
                }
                // A device counts as usable if its scan result is valid, or if the result is
                // invalid but the device is the one currently connected.
                boolean hasValidDevice = false;
                for (SprinklerContent.Sprinkler item : mSprinklerManager.getList()) {
                    if (item.getScanResult() != null && item.getScanResult().isValid()) {
                        hasValidDevice = true;
                        break;
                    } else if (item.getScanResult() != null && !item.getScanResult().isValid() && item.macAddress.equals(SprinklerFragment.this.getConnectedDevice())) {
                        hasValidDevice = true;
                        break;
                    }
                }

                // The indicator shows when no device is usable and either no ProgressDialog exists
                // or the existing one is hidden; a visible ProgressDialog or a usable device hides
                // it.
                if (!hasValidDevice && ProgressDialog.getCurInstance() != null && !ProgressDialog.getCurInstance().isVisible()) {
                    progress.setVisibility(View.VISIBLE);
                } else if (!hasValidDevice && ProgressDialog.getCurInstance() == null) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                }

                // Redraws every row on each tick so scan state changes appear without a scan
                // callback.
                mAdapter.notifyDataSetChanged();
            }

            // Errors are ignored, so after an error the timer stays stopped until the next resume
            // calls monitor again.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void OnNewDevice() {
        // A new device changes the list size, so the whole list is redrawn and the activity is
        // told.
        mAdapter.notifyDataSetChanged();
        mListener.onDataSetChanged();
    }

    @Override
    public void OnScanStop() {

    }

    @Override
    public void OldDevice(int pos) {
        // A known device only changed, so only its row at pos is redrawn.
        mAdapter.notifyItemChanged(pos);
    }

    @Override
    protected void updateData(ReadResult result) {

    }

    @Override
    protected void updateRssi(int rssi) {

    }

    @Override
    public void onCheckingLocationServiceDone() {
        Log.d(TAG, "onCheckingLocationServiceDone");
        // Scanning starts only after the location service check has finished.
        BleScanMgr.getInstance(getContext()).startScan(this, this);
    }

    @Override
    public void update() {

    }


    /**
     * Callbacks the host activity must provide; onAttach rejects any context that lacks them.
     */
    public interface OnListFragmentInteractionListener {
        void onSprinklerItemClicked(String mac_address);
        /**
         * The callback lets the activity run the fragment's edit dialog once it allows editing.
         */
        void onEditClick(String mac_address, MainActivity.MyCallback callback);
        void onShowAbout(String mac_address);
        void onDataSetChanged();
        void onClickDelete(String mac_address);

        void notifyItemChanged(int pos);
    }
}
