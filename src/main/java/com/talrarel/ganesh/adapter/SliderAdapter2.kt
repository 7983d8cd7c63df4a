package com.talrarel.ganesh.adapter

import android.content.Context
import com.talrarel.ganesh.model.Photo

/**
 * The same pager as SliderAdapter, over the url of each Photo.
 */
class SliderAdapter2(ctx: Context, list: ArrayList<Photo>, listener: SliderAdapter.Listener?) :
    SliderAdapter(ctx, ArrayList(list.map { it.url }), listener)
