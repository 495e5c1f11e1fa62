package com.valtavia.app.aquastar

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.trello.rxlifecycle4.android.FragmentEvent
import com.valtavia.app.aquastar.data.ReadResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class Main2ActivityFragment : MyBaseFragment(), BleScanMgr.IScanResult {
    private val TAG = "Main2ActivityFragment"

    private var isEnterProgram: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main2, container, false)
        val intermediate=view.findViewById<ProgressBar>(R.id.marker_progress)
        // SRC_IN keeps the spinner's own shape and alpha but replaces its colour with green.
        intermediate!!.getIndeterminateDrawable().setColorFilter(
            resources.getColor(R.color.green, null),
            PorterDuff.Mode.SRC_IN
        );
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun updateData(mdData: ReadResult) {}

    override fun update() {}

    override fun OnNewDevice() {
        enterProgram()
    }

    override fun OldDevice(index:Int) {
        enterProgram()
    }

    override fun OnScanStop() {}

    override fun onCheckingLocationServiceDone() {
        enterProgram()
    }

    override fun updateRssi(rssi: Int) {
    }

    // Opens MainActivity once, one second after the first trigger.
    private fun enterProgram() {
        // The flag is set before the timer starts, so a second trigger during the one-second wait
        // is ignored too.
        if (!isEnterProgram) {
            isEnterProgram = true
        } else {
            return
        }

        // The timer fires on a worker thread; observeOn moves the callback to the main thread,
        // where startActivity and finish must run. It is dropped if the fragment is destroyed
        // first, as it is when the user leaves during the wait.
        Observable.timer(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent(FragmentEvent.DESTROY))
            .subscribe {
                val intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
                // Finishing the host activity removes it from the back stack, so Back from
                // MainActivity does not return here.
                activity?.finish()
            }
    }
}
