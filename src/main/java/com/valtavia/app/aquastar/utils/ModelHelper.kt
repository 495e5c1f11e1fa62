/*
 * Loads three string-array resources once into a singleton and answers model lookups: display
 * name, valve count, sensor flag and filter membership.
 */
package com.valtavia.app.aquastar.utils

import android.content.Context

import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.data.SingletonHolder

class ModelHelper private constructor(private val context: Context) {
    companion object: SingletonHolder<ModelHelper, Context>(::ModelHelper)

    private val filter = context.resources.getStringArray(R.array.model_filter).toList()
    private val modelMap = HashMap<String, String> ()
    private val specMap = HashMap<String, String> ()

    init {
        for (s in context.resources.getStringArray(R.array.model_display)) {
            // Each entry must contain "|" or list[1] throws; a repeated key keeps its last value.
            val list = s.split("|")
            modelMap[list[0]] = list[1]
        }

        for (s in context.resources.getStringArray(R.array.model_spec)) {
            val list = s.split("|")
            specMap[list[0]] = list[1]
        }
    }

    /**
     * An unknown model throws NullPointerException here, as it does in the two spec lookups.
     */
    fun getModelName (model: String) = modelMap[model]!!

    // Spec format: first two characters are the valve count, the rest is the sensor flag
    fun getNumberOfValve (model: String) = specMap[model]?.substring(0, 2)!!.toInt()

    fun isValidDevice (model: String) = filter.contains(model)

    /**
     * For a spec value "041", this parses "1" and returns true, while getNumberOfValve parses "04"
     * as 4.
     */
    fun hasSensor (model: String) = specMap[model]?.substring(2)!!.toInt() == 1
}
