/*
 * Keeps an in-memory list of sprinklers keyed by MAC address. The list is loaded from the local
 * SQLite sprinkler and valve tables at construction, and those tables are updated as names,
 * pictures and passwords change. Scan results come in through onReceivedDevice, which adds unknown
 * devices and, for new or battery-reset units, opens a BLE connection to write setup values. A new
 * device goes through initTimerModes, then initTimerManualAndReadAll, then readAll, which reads
 * characteristics one at a time, then each valve's gateway mode and cycles, and finally saves the
 * sprinkler as JSON. The connection disposable, progress dialog, read flags and valve queue are
 * shared fields, and each init step returns at once while the shared subscription is still live.
 */
package com.valtavia.app.aquastar.data

import android.content.ContentValues
import android.content.Context
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.valtavia.app.aquastar.MainActivity
import com.valtavia.app.aquastar.MyApplication
import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.controller.DataStoreManager
import com.valtavia.app.aquastar.data.Constants.BleUUID
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property.*
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler
import com.valtavia.app.aquastar.data.ValveContent.ValveItem
import com.valtavia.app.aquastar.db.AquaStarDBHelper
import com.valtavia.app.aquastar.utils.DateUtils
import com.valtavia.app.aquastar.utils.ModelHelper
import com.valtavia.app.aquastar.view.ProgressDialog
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.scan.ScanResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The constructor is private; the companion hands it to SingletonHolder, and the init block
 * further down opens the database helper and fills mSprinklers from the database.
 */
class SprinklerManager private constructor(val context: Context) {
    private val TAG = "SprinklerManager"
    /**
     * Kept sorted by MAC address: rows load in mac_address ASC order and onReceivedDevice re-sorts
     * after each addition, so positions can shift when a device is added.
     */
    private var mSprinklers: MutableList<Sprinkler> = mutableListOf()
    private val mDbHelper: AquaStarDBHelper
    /**
     * Mapped to sprinkler table columns in updateSprinkler: Name to name, Pic to pic, Pw to
     * password and Data to data; ValveCount has no column there and is rejected with a log line.
     */
    enum class SprinklerProperty {
        Name,
        Pic,
        Pw,
        ValveCount,
        Data,
    }

    /**
     * Valve fields that updateValves can change; they match the valve table's name and pic
     * columns.
     */
    enum class ValveProperty {
        Name,
        Pic,
    }

    /**
     * Orders by plain string comparison of MAC addresses, the same order initFromDb loads rows in.
     */
    private val SORTING_COMPARATOR = Comparator<Sprinkler> { lhs, rhs ->
        lhs.macAddress.compareTo(rhs.macAddress)
    }

    fun getSize(): Int {
        return mSprinklers.size
    }
    /**
     * Returns the backing list itself, so a caller holding it sees later additions and re-sorts.
     */
    val list: List<Sprinkler>
        get() = mSprinklers

    /**
     * Removes only the first cached match; the break also leaves the loop before its iterator sees
     * the changed list, which would throw ConcurrentModificationException. The database delete
     * runs even when nothing was cached, and its row count is returned.
     */
    fun deleteSprinklerByMacAddress(macAddress: String): Int {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                mSprinklers.remove(sprinkler)
                break
            }
        }
        return delete(macAddress)
    }

    private fun delete(macAddress: String): Int {
        val db = mDbHelper.readableDatabase
        val sql = "mac_address = ?"
        return db.delete("sprinkler", sql, arrayOf(macAddress))
    }

    /**
     * key is used directly as the column name. Returns how many rows matched the address, which is
     * 0 when the sprinkler has no row yet.
     */
    private fun update(macAddress: String, key: String, value: String): Int {
        val db = mDbHelper.readableDatabase
        val values = ContentValues()
        values.put(key, value)
        val sqlWhere = "mac_address = ?"
        return db.update("sprinkler", values, sqlWhere, arrayOf(macAddress))
    }

    /**
     * Changes the cached field first, then writes value to the matching column. If no row was
     * updated, the whole sprinkler is inserted along with each of its valves, so the first write
     * for a device known only from a scan creates its rows. Data changes the column only, not the
     * cached object; readAllCycles passes toJson() here. An address that is not cached does
     * nothing.
     */
    fun updateSprinkler(sprinkler_mac_address: String, key: SprinklerProperty, value: String) {
        var kkey = ""
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == sprinkler_mac_address) {
                when (key) {
                    SprinklerProperty.Pic -> {
                        kkey = "pic"
                        sprinkler.setPic(value)
                    }

                    SprinklerProperty.Name -> {
                        kkey = "name"
                        sprinkler.name = value
                    }

                    SprinklerProperty.Pw -> {
                        kkey = "password"
                        sprinkler.setPw(value)
                    }

                    SprinklerProperty.Data -> kkey = "data"
                    else -> {
                        Log.e(TAG, "unknown key!!")
                        return
                    }
                }
                val i = update(sprinkler_mac_address, kkey, value)
                if (i == 0) {
                    Log.d(TAG, "insert $sprinkler")
                    insertSprinkler(sprinkler)
                    for (item in sprinkler.valves) {
                        insertValve(item)
                    }
                }
                break
            }
        }
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the data column holds the
     * sprinkler's JSON form.
     */
    private fun insertSprinkler(sprinkler: Sprinkler): Long {
        Log.d(TAG, "insertSprinkler a sparinkler " + sprinkler.macAddress)
        val db = mDbHelper.writableDatabase // 取得具有寫入權限的資料庫
        val values = ContentValues() // 建立 ContentValues 物件
        values.put("name", sprinkler.name) // 新增資料
        values.put("pic", sprinkler.getPic())
        values.put("password", sprinkler.getPwInString().toString())
        values.put("mac_address", sprinkler.macAddress)
        values.put("data", sprinkler.toJson())
        val result = db.insert("sprinkler", null, values)
        Log.d(TAG, "insertSprinkler a sparinkler $result")
        return result
    }

    /**
     * Linear scan of the cache that returns null when the address is unknown. Most setters below
     * apply !! to its result, so they throw for unknown addresses.
     */
    fun getSprinklerByMacAddress(macAddress: String): Sprinkler? {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                return sprinkler
            }
        }
        return null
    }

    /**
     * Valves come back ordered by valve id, the list position the rest of the code indexes by.
     */
    private fun getValvesByMacAddress(macAddress: String): List<ValveContent.ValveItem> {
        val db = mDbHelper.readableDatabase
        val cols = arrayOf<String?>("name", "pic", "valve_id", "mac_address")
        val sqlw = "mac_address=?"
        val sortOrder: String = "valve_id ASC"

        val cursor = db.query("valve", cols, sqlw, arrayOf(macAddress), null, null, sortOrder)
        val valveList = mutableListOf<ValveContent.ValveItem>()
        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name")) // 取得名稱
            val pic = cursor.getString(cursor.getColumnIndexOrThrow("pic")) // 取得圖案 resource id
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("valve_id")) // 取得 ID
            valveList.add(
                ValveContent.ValveItem(id, name, pic, macAddress)
            )
        }
        cursor.close()
        Log.d(TAG, "getValvesByMacAddress macAddress:" + macAddress + ", valve size=" + valveList.size)
        return valveList
    }

    /**
     * position indexes the valves list directly, so it must lie within that list's size. Returns
     * null only when no cached sprinkler has this address.
     */
    fun getValveByValvePosition(mac: String, position: Int): ValveContent.ValveItem? {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == mac) {
                return sprinkler.valves[position]
            }
        }
        return null
    }

    /**
     * Answers from the cache alone, without a query: true when a cached sprinkler with this
     * address has non-null update-time bytes.
     */
    fun isSprinklerInDb(macAddress: String): Boolean {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                return sprinkler.getUpdateTimeInByte() != null
            }
        }
        return false
    }

    /**
     * At most one dialog is held at a time; showProgressDialog dismisses the previous one before
     * creating another.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Shared by initTimer, initTimerModes and initTimerManualAndReadAll; each returns at once
     * while this holds a live subscription, and the read chain disposes it when it finishes or
     * fails.
     */
    private var connectionSubscription: Disposable? = null

    /**
     * The title is set twice: the factory chain sets R.string.progress, and setTitle then replaces
     * it with stringResId.
     */
    private fun showProgressDialog(stringResId: Int, fm: FragmentManager) {
        if (progressDialog != null) {
            progressDialog?.dismiss()
        }
        progressDialog = ProgressDialog.newInstance().setTitle(R.string.progress)
        progressDialog?.setTitle(stringResId)
        progressDialog?.show(fm, "progress")
    }

    private fun dismissProgressDialog() {
        Log.d(TAG, "dismissProgressDialog")
        progressDialog?.dismiss()
    }

    /**
     * Writes the current time to the update-time characteristic over a fresh connection; on
     * success or failure the connection is disposed and the dialog dismissed. onReceivedDevice
     * calls it for a known device reporting a battery reset.
     */
    private fun initTimer(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isDisposed) {
                return
            }
        }
        showProgressDialog(R.string.progress, fm)
        // The time bytes are taken once, before connecting, so the value written is the time of
        // the call.
        val bs = DateUtils.getCurTimeInBytes()
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false) // <-- autoConnect flag
            .flatMap { rxBleConnection: RxBleConnection ->
                rxBleConnection.writeCharacteristic(
                    BleUUID.DEVICE_UPDATE_TIME_UUID,
                    bs
                ).toObservable()
            }
            // On the main thread, where connectionSubscription has been assigned
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { characteristicValue: ByteArray? ->
                    connectionSubscription!!.dispose()
                    dismissProgressDialog()
                },
                { throwable: Throwable ->
                    Log.e(
                        TAG,
                        "initTimer error:" + throwable.localizedMessage
                    )
                    connectionSubscription!!.dispose()
                    dismissProgressDialog()
                }
            )
    }

    /**
     * Counts write acknowledgements from the concatenated writes, so the subscriber knows when the
     * last one has arrived.
     */
    private var initDataCount: Int = 0
    /**
     * Writes gatewayData to the four gateway mode characteristics, each followed by a current-time
     * write, for eight writes in order. initDataCount goes 0 to 7 over the first seven emissions,
     * so the eighth sees 7 and hands over to initTimerManualAndReadAll. An error only logs and
     * dismisses the dialog.
     */
    private fun initTimerModes(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isDisposed) {
                return
            }
        }
        showProgressDialog(R.string.progress, fm)
        val gatewayData = byteArrayOf(1, 1, -1, 7, 0, 0, 20, 0)
        val bsA = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false)
            .flatMap { connection: RxBleConnection ->
                val list = mutableListOf<Observable<ByteArray?>>()
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.GATEWAY_A_MODE_UUID,
                        gatewayData
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.DEVICE_UPDATE_TIME_UUID,
                        bsA
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.GATEWAY_B_MODE_UUID,
                        gatewayData
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.DEVICE_UPDATE_TIME_UUID,
                        bsA
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.GATEWAY_C_MODE_UUID,
                        gatewayData
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.DEVICE_UPDATE_TIME_UUID,
                        bsA
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.GATEWAY_D_MODE_UUID,
                        gatewayData
                    ).toObservable()
                )
                list.add(
                    connection.writeCharacteristic(
                        BleUUID.DEVICE_UPDATE_TIME_UUID,
                        bsA
                    ).toObservable()
                )
                // concat subscribes to each write only after the previous one completes, so the
                // writes go out in list order rather than together.
                Observable.concat(list)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bytes: ByteArray? ->
                    if (initDataCount == 7) {
                        // Dispose first, because initTimerManualAndReadAll returns at once while
                        // this subscription is still live. The progress dialog stays up and is
                        // dismissed only when the cycle read finishes or fails.
                        connectionSubscription!!.dispose()
                        initTimerManualAndReadAll(macAddress)
                    } else {
                        initDataCount++
                    }
                },
                { throwable: Throwable ->
                    Log.e(
                        TAG,
                        "initTimerModes error:" + throwable.localizedMessage
                    )
                    dismissProgressDialog()
                }
            )
    }

    /**
     * Writes gatewayManual to the four gateway modes, then the stored user name, then the current
     * time, for six writes in order. The connection stays open and is kept in mRxBleConnection
     * because readAll reads over it. On the sixth acknowledgement, when initDataCount is 5, the
     * time just written is stored in the cache as UPDATE_TIME and readAll starts.
     */
    private fun initTimerManualAndReadAll(macAddress: String) {
        if (connectionSubscription != null) {
            if (!connectionSubscription!!.isDisposed) {
                return
            }
        }
        val gatewayManual = byteArrayOf(0, 0, 0, 98, 112, 0, 20, 24)
        val updateTimeInByte = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false) // <-- autoConnect flag
            .doOnNext { connection: RxBleConnection ->
                mRxBleConnection = connection
            }
            .flatMap { connection: RxBleConnection ->
                val list = mutableListOf<Observable<ByteArray?>>()
                list.add(connection.writeCharacteristic(BleUUID.GATEWAY_A_MODE_UUID, gatewayManual)
                    .toObservable())
                list.add(connection.writeCharacteristic(BleUUID.GATEWAY_B_MODE_UUID, gatewayManual)
                    .toObservable())
                list.add(connection.writeCharacteristic(BleUUID.GATEWAY_C_MODE_UUID, gatewayManual)
                    .toObservable())
                list.add(connection.writeCharacteristic(BleUUID.GATEWAY_D_MODE_UUID, gatewayManual)
                    .toObservable())
                list.add(connection.writeCharacteristic(
                    BleUUID.DEVICE_USER_NAME_UUID,
                    DataStoreManager.instance(context).userNameInBytes)
                    .toObservable())
                list.add(connection.writeCharacteristic(
                    BleUUID.DEVICE_UPDATE_TIME_UUID,
                    updateTimeInByte)
                    .toObservable())
                Observable.concat(list)
            }
            .subscribe(
                { bytes: ByteArray? ->
                    if (initDataCount == 5) {
                        setSprinklerProperty(
                            macAddress,
                            UPDATE_TIME,
                            updateTimeInByte
                        )
                        readAll(macAddress)
                    } else {
                        initDataCount++
                    }
                },
                { throwable: Throwable ->
                    Log.e(
                        TAG,
                        "initTimerManualAndReadAll error:" + throwable.localizedMessage
                    )
                    dismissProgressDialog()
                }
            )
    }
    /**
     * Holds a read flag for each property in BleUUID.uuidMap; readLoop reads the first false entry
     * in map order and sets it to true once the value has been stored.
     */
    private var mCurUuidStats = mutableMapOf<BleUUID.Property, Boolean>()
    /**
     * Set in initTimerManualAndReadAll's doOnNext, and readAll reads over it, so readAll has to
     * follow that connection.
     */
    private var mRxBleConnection: RxBleConnection? = null
    private fun readAll(macAddress: String) {
        // Reset every flag to false so that readLoop reads each characteristic in uuidMap again,
        // and drop the valve queue a failed run may have left.
        mCurUuidStats.clear()
        valvesNeedToRead = null
        for (e in BleUUID.uuidMap) {
            mCurUuidStats[e.key] = false
        }
        // Starts with no callback, so at the end of this run readAllCycles only saves, disposes
        // and dismisses.
        readLoop(mRxBleConnection, macAddress, BleUUID.uuidMap, null)
    }

    /**
     * Returns the position of a sprinkler that was already cached, after attaching the new scan
     * result, or -1 when the device has just been added. A new device starts initTimerModes;
     * otherwise a battery reset starts initTimer. A scanned password of "0000" is saved for known
     * devices only.
     */
    fun onReceivedDevice(scanResult: ScanResult, fm: FragmentManager): Int {
        val macAddress = scanResult.bleDevice.macAddress
        val thisScanResult = MyScanResult(context, scanResult)
        for (i in 0 until mSprinklers.size) {
            if (mSprinklers[i].macAddress == macAddress) {
                mSprinklers[i].setScanResult(thisScanResult)
                if (thisScanResult.isNewDevice()) {
                    initTimerModes(macAddress, fm)
                } else if (thisScanResult.isBatteryReset())
                    initTimer(macAddress, fm)
                if (thisScanResult.getPw() == "0000") {
                    updateSprinkler(macAddress, SprinklerProperty.Pw, "0000")
                }
                return i
            }
        }
        val modelId = thisScanResult.modelId
        val modelName = ModelHelper.getInstance(context).getModelName(modelId)
        // A new entry takes its name from the scan's model id and a default valve name from
        // resources. This method writes no database row; updateSprinkler inserts one the first
        // time it finds none.
        mSprinklers.add(
            Sprinkler(
                modelName, context.getString(R.string.valve_),
                thisScanResult
            )
        )
        // Because the list is re-sorted after the add, indices returned by earlier calls may now
        // point at other sprinklers.
        mSprinklers.sortWith(SORTING_COMPARATOR)

        if (thisScanResult.isNewDevice()) {
            initTimerModes(macAddress, fm)
        } else if (thisScanResult.isBatteryReset()) {
            initTimer(macAddress, fm)
        }
        return -1
    }

    /**
     * Sets the field on the matching cached valve, then updates its row by valve_id and MAC. If no
     * row changed, the cached valve is inserted, so that valve must exist in the cache. Keys other
     * than Name and Pic return before any database work. Example: id 2 on a device with no row for
     * that valve inserts valve 2 with the new name.
     */
    fun updateValves(id: Int, macAddress: String, key: ValveProperty, value: String) {
        var valve: ValveItem? = null
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                for (item in sprinkler.valves) {
                    if (id == item.id) {
                        if (key === ValveProperty.Name) item.setName(value) else if (key === ValveProperty.Pic) item.pic = value
                        valve = item
                    }
                }
            }
        }
        val db = mDbHelper.readableDatabase
        val kkey: String
        if (key === ValveProperty.Name) {
            kkey = "name"
        } else if (key === ValveProperty.Pic) {
            kkey = "pic"
        } else {
            return
        }
        val values = ContentValues()
        values.put(kkey, value)
        // id is an Int and is put straight into the clause, while the address goes in as a bound
        // argument.
        val sqlWhere = "valve_id = $id AND mac_address = ?"
        val i = db.update("valve", values, sqlWhere, arrayOf(macAddress))
        if (i > 0) return
        Log.d(TAG, "db.update return: i=$i")
        insertValve(
            valve!!
        )
    }

    /**
     * Writes the four valve columns; the insert result is not checked.
     */
    private fun insertValve(valveItem: ValveItem) {
        val db = mDbHelper.readableDatabase
        val values = ContentValues()
        values.put("valve_id", valveItem.id)
        values.put("name", valveItem.getName())
        values.put("pic", valveItem.pic)
        values.put("mac_address", valveItem.sprinklerMacAddress)
        db.insert("valve", null, values)
        Log.d(TAG, "db.insert valve: " + valveItem.getName())
    }

    /**
     * Rebuilds the cache from the sprinkler table in MAC order, giving each sprinkler its valves
     * from getValvesByMacAddress; it runs once, from init.
     */
    private fun initFromDb() {
        val db = mDbHelper.readableDatabase
        val cols = arrayOf<String?>("_id", "name", "password", "pic", "mac_address", "data")
        val sortOrder: String = "mac_address ASC"
        val cursor = db.query("sprinkler", cols, null, null, null, null, sortOrder)
        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name")) // 取得名稱
            val password = cursor.getString(cursor.getColumnIndexOrThrow("password"))
            val pic = cursor.getString(cursor.getColumnIndexOrThrow("pic")) // 取得圖案 resource id
            val mac = cursor.getString(cursor.getColumnIndexOrThrow("mac_address"))
            val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
            Log.d(TAG, "mac:$mac, name:$name")
            Log.d(TAG, "pic:$pic")
            Log.d(TAG, "data:$data")
            val valves = getValvesByMacAddress(mac)
            val sprinkler = Sprinkler(
                name,
                pic,
                mac,
                data,
                password,
                valves
            )
            mSprinklers.add(sprinkler)
            Log.d(TAG, "mSprinklers size:" + mSprinklers.size)
        }
        cursor.close()
    }

    /**
     * mDbHelper must be set before initFromDb runs. mSprinklers is declared above this block, so
     * it is already initialised when rows are added.
     */
    init {
        mDbHelper = AquaStarDBHelper(context)
        initFromDb()
    }
    /**
     * These setters assume the address is cached; an unknown address throws from !!.
     */
    fun setSprinklerRssi(macAddress: String, rssi: Int) {
        val s = getSprinklerByMacAddress(macAddress)
        s!!.bleSignal = rssi
    }
    fun setSprinklerBatt(macAddress: String, batt: Int) {
        val s = getSprinklerByMacAddress(macAddress)
        s!!.btLife = batt
    }

    fun setSprinklerSensor(macAddress: String, value: ByteArray) {
        val s = getSprinklerByMacAddress(macAddress)!!
        s.setSensor(value)
    }

    fun setSprinklerManualInfo(macAddress: String, value: ByteArray) {
        val s = getSprinklerByMacAddress(macAddress)!!
        s.setManualInfo(value)
    }
    fun setSprinklerRainDelayInfo(macAddress: String, value: ByteArray) {
        val s = getSprinklerByMacAddress(macAddress)!!
        s.setRainDelayInfo(value)
    }

    /**
     * Returns null for an unknown address, unlike the setters above.
     */
    fun getSprinklerManualInfo(macAddress: String): ByteArray? {
        val s = getSprinklerByMacAddress(macAddress)
        return s?.getManualInfo()
    }
    fun getSprinklerRainDelayInfo(macAddress: String): ByteArray? {
        val s = getSprinklerByMacAddress(macAddress)
        return s?.getRainDelayInfo()
    }

    /**
     * Appends a valid cycle to the valve at position timer. Returns 0 to ask for another read and
     * -1 to stop, either after the cycle whose index is MyCycle.LAST_INDEX or at the first invalid
     * cycle, which is dropped.
     */
    private fun addCycle(sprinkler: Sprinkler, timer: Int, value: ByteArray): Int {
        val cycle = MyCycle(value)
        if (cycle.isValid()) {
            Log.d(TAG, "cycle is valid")
            sprinkler.valves[timer].appendCycle(cycle)
            if (cycle.index == MyCycle.LAST_INDEX) {
                Log.d(TAG, "last cycle return -1")
                return -1
            }
        } else {
            Log.d(TAG, "cycle is not valid")
            return -1
        }
        return 0
    }
    /**
     * Routes a raw characteristic value to the cached sprinkler's setter. Returns -1 for an
     * unknown address and addCycle's result for the four cycle properties, where A to D map to
     * valves 0 to 3 (for example, GW_C_CYCLES goes to valve 2). Otherwise it returns 0, including
     * for properties that have no branch.
     */
    fun setSprinklerProperty(
        macAddress: String,
        property: BleUUID.Property,
        value: ByteArray
    ): Int {
        var ret = 0
        val s = getSprinklerByMacAddress(macAddress)
        if (s == null) {
            Log.e(TAG, "can not find macAddress=$macAddress")
            return -1
        }
        if (property == GW_A_CYCLES) {
            ret = addCycle(s, 0, value)
        } else if (property == GW_B_CYCLES) {
            ret = addCycle(s, 1, value)
        } else if (property == GW_C_CYCLES) {
            ret = addCycle(s, 2, value)
        } else if (property == BleUUID.Property.GW_D_CYCLES) {
            ret = addCycle(s, 3, value)
        } else if (FW == property) {
            s.setFw(value)
        } else if (HW == property) {
            s.setHw(value)
        } else if (MODEL == property) {
            s.setModel(value)
        } else if (MANUFACTURE == property) {
            s.setManufacture(value)
        } else if (NAME == property) {
            s.setBleName(value)
        } else if (PW == property) {
            s.setBlePw(value)
        } else if (UPDATE_TIME == property) {
            s.setBleUpdateTime(value)
        } else if (ON_OFF == property) {
            s.setBleGwOnOff(value)
        } else if (MANUAL == property) {
            s.setBleManual(value)
        } else if (RAINY == property) {
            s.setBleRainy(value)
        } else if (ENERGY == property) {
            s.setBleEnergy(value)
        } else if (HUMIDITY == property) {
            s.setBleMoisture(value)
        } else if (GW_A_MODE == property) {
            s.setGw(0, value)
        } else if (GW_B_MODE == property) {
            s.setGw(1, value)
        } else if (GW_C_MODE == property) {
            s.setGw(2, value)
        } else if (GW_D_MODE == property) {
            s.setGw(3, value)
        } else if (BleUUID.Property.SENSOR == property) {
            s.setS1(value)
        }
        return ret
    }

    /**
     * Returns the byte form of a property for the cached sprinkler, and a one-byte array holding 0
     * for any property without a branch. The handled properties throw for an unknown address.
     */
    fun getPropertyBytes(macAddress: String, property: BleUUID.Property): ByteArray {
        val s = getSprinklerByMacAddress(macAddress)
        if (BleUUID.Property.NAME == property) {
            return s!!.bleName
        } else if (BleUUID.Property.PW == property) {
            return s!!.getPwInByte()
        } else if (BleUUID.Property.MANUAL == property) {
            return s!!.gatewayManual
        }
        if (BleUUID.Property.UPDATE_TIME == property) {
            return s!!.getUpdateTimeInByte()
        }
        if (BleUUID.Property.ON_OFF == property) {
            return s!!.onOff
        }
        if (BleUUID.Property.RAINY == property) {
            return s!!.rainySetting
        }
        if (BleUUID.Property.ENERGY == property) {
            return s!!.energy
        }
        if (BleUUID.Property.HUMIDITY == property) {
            return s!!.humidity
        }
        if (BleUUID.Property.GW_A_MODE == property) {
            return s!!.getGw(0)
        } else if (BleUUID.Property.GW_B_MODE == property) {
            return s!!.getGw(1)

        } else if (BleUUID.Property.GW_C_MODE == property) {
            return s!!.getGw(2)

        } else if (BleUUID.Property.GW_D_MODE == property) {
            return s!!.getGw(3)
        }
        return ByteArray(1)
    }

    /**
     * Returns the string form for the listed properties, and an empty string for MANUAL and any
     * other property.
     */
    fun getProperty(macAddress: String, property: BleUUID.Property): String {
        val s = getSprinklerByMacAddress(macAddress)
        if (BleUUID.Property.FW == property) {
            return s!!.getFw()
        } else if (BleUUID.Property.HW == property) {
            return s!!.getHw()
        } else if (BleUUID.Property.MODEL == property) {
            return s!!.getModel()
        } else if (BleUUID.Property.MANUFACTURE == property) {
            return s!!.getManufacture()
        } else if (BleUUID.Property.NAME == property) {
            return s!!.getBleName()
        } else if (BleUUID.Property.PW == property) {
            return s!!.getBlePw()
        } else if (BleUUID.Property.BATTERY == property) {
            return s!!.getBleBattValue()
        } else if (BleUUID.Property.MANUAL == property) {
        }
        return ""
    }

    /**
     * Valve queue for one read run: readAll clears it, readAllCycles creates it on first use, and
     * readAllCycles clears it again once the queue is empty.
     */
    private var valvesNeedToRead: MainActivity.ValvesNeedToRead? = null

    /**
     * Reads one pending characteristic at a time. The read is delayed 100 ms and its value stored
     * through setSprinklerProperty off the main thread; then, on the main thread, the flag is set
     * and the loop runs again. The return after subscribing keeps a single read in flight, and
     * when no flag is false the cycle reads begin. A failed read disposes the connection and
     * dismisses the dialog, ending the run with the later flags still false.
     */
    private fun readLoop(
        conn: RxBleConnection?,
        macAddress: String,
        data2Read: MutableMap<BleUUID.Property, UUID>,
        myCallback: MainActivity.MyCallback?
    ) {
        for ((key, value) in mCurUuidStats) {
            if (!value) {
                // data2Read[key] is present because readAll filled the flags from the same uuidMap
                // it passes in here.
                conn?.readCharacteristic(data2Read[key]!!)?.subscribeOn(Schedulers.io())
                    ?.delay(100, TimeUnit.MILLISECONDS)
                    ?.doOnSuccess {
                        setSprinklerProperty(
                            macAddress,
                            key,
                            it
                        )
                    }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                        {
                            mCurUuidStats[key] = true
                            readLoop(conn, macAddress, data2Read, myCallback = myCallback)
                        },
                        { throwable: Throwable ->
                            Log.e(TAG, "readLoop readCharacteristic, onError: read $key,${throwable.localizedMessage}")
                            connectionSubscription?.dispose()
                            dismissProgressDialog()
                        }
                    )
                return
            }
        }
        readAllCycles(conn, macAddress, myCallback = myCallback)
    }

    /**
     * Takes the next valve index from the queue, clears that valve's cycles and reads its mode and
     * cycles. When the queue gives -1, the sprinkler's JSON is saved through updateSprinkler,
     * which also inserts the rows of a device not yet stored. The callback then runs, the
     * connection is disposed and the dialog dismissed.
     */
    private fun readAllCycles(
        conn: RxBleConnection?,
        macAddress: String,
        myCallback: MainActivity.MyCallback?,
    ) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        var valveCnt = 1
        val thisScanResult = sprinkler.getScanResult()
        if (thisScanResult?.getValvesCounts() != null) {
            valveCnt = thisScanResult.getValvesCounts()!!
        }
        // Created once per read run, with the valve count from the last scan (1 if unknown).
        // next gives the next valve index, or -1 when none are left.
        if (valvesNeedToRead == null) {
            valvesNeedToRead = MainActivity.ValvesNeedToRead(valveCnt)
        }
        val valveIndex = valvesNeedToRead!!.next()
        if (valveIndex != -1) {
            // Clearing first means the cycles read next replace the cached ones instead of being
            // added to them.
            sprinkler.valves[valveIndex].clearCycle()
            triggerRead(conn!!, macAddress, valveIndex, myCallback = myCallback)
        } else {
            valvesNeedToRead = null
            Log.d(TAG, "讀取動作都結束了....")
            updateSprinkler(macAddress,
                SprinklerProperty.Data,
                getSprinklerByMacAddress(macAddress)!!.toJson())
            myCallback?.DoTask()
            connectionSubscription!!.dispose()
            dismissProgressDialog()
            return
        }
    }

    /**
     * Reads the gateway mode of valve index and stores it through setSprinklerProperty before the
     * cycle reads for that valve begin; an error ends the run as in readLoop.
     */
    private fun triggerRead(
        conn: RxBleConnection,
        macAddress: String,
        index: Int,
        myCallback: MainActivity.MyCallback?
    ) {
        Log.d(TAG, "trigger read cycles of timer:$index")
        // Throws if index has no entry in gatewayModeMap or propToUUID.
        val prop = BleUUID.gatewayModeMap[index]!!
        conn.readCharacteristic(BleUUID.propToUUID[prop]!!)
            .subscribeOn(Schedulers.newThread())
            .delay(100, TimeUnit.MILLISECONDS)
            .map { setSprinklerProperty(macAddress, prop, it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.d(
                        TAG,
                        "readCharacteristic property:" + prop + ", return code: " + it + "," + Thread.currentThread()
                    )
                    readCycleLoop(conn, macAddress, index, myCallback = myCallback)
                },
                { throwable: Throwable ->
                    Log.e(TAG, "readCharacteristic, onError, property:"+prop.toString()+","+ throwable.localizedMessage)
                    connectionSubscription?.dispose()
                    dismissProgressDialog()
                }
            )
    }

    /**
     * Reads the cycles characteristic of valve index repeatedly, each read adding one cycle. A
     * result of 0 reads again, and -1 sends control back to readAllCycles for the next valve.
     * Example: cycles with indexes 0, 1 and then LAST_INDEX take three reads. An error ends the
     * run as in readLoop.
     */
    private fun readCycleLoop(
        conn: RxBleConnection, macAddress: String, index: Int,
        myCallback: MainActivity.MyCallback?
    ) {

        // Throws if index has no entry in gatewayCyclesMap, or if its property has none in
        // cyclesUuidMap.
        val prop = BleUUID.gatewayCyclesMap[index]!!
        val uuid = BleUUID.cyclesUuidMap[prop]!!

        conn.readCharacteristic(uuid)
            .subscribeOn(Schedulers.newThread())
            .delay(100, TimeUnit.MILLISECONDS)
            .map { setSprinklerProperty(macAddress, prop, it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it == 0) {
                        readCycleLoop(
                            conn,
                            macAddress,
                            index,
                            myCallback = myCallback
                        )
                    } else {
                        readAllCycles(conn, macAddress, myCallback = myCallback)
                    }
                },
                { throwable: Throwable ->
                    Log.e(TAG, "readCharacteristic, onError, index:$index, uuid:${uuid.toString()},${throwable.localizedMessage}")
                    connectionSubscription?.dispose()
                    dismissProgressDialog()
                }
            )
    }
    /**
     * Passes the private constructor to SingletonHolder with Context as its argument type.
     */
    companion object : SingletonHolder<SprinklerManager, Context>(::SprinklerManager)
}
