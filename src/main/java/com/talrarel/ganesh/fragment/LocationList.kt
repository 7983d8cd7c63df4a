/*
 * Shows a searchable bottom-sheet list of every document in the location collection and passes a
 * tapped item to a host Listener. onAttach picks the host, using the parent fragment first and the
 * activity otherwise. onViewCreated wires the RecyclerView, the search box and the clear button to
 * one adapter, then fills the adapter's backing list when the Firestore read completes. Typing
 * goes to the adapter's filter, and taps come back through onItemClicked and on to the host.
 */
package com.talrarel.ganesh.fragment

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton

import com.google.firebase.firestore.FirebaseFirestore
import com.talrarel.ganesh.R
import com.talrarel.ganesh.adapter.LocationListAdapter
import com.talrarel.ganesh.model.Location
import com.talrarel.ganesh.utility.Constants

class LocationList : BottomSheetDialogFragment(), LocationListAdapter.Listener {

    /**
     * Set in onAttach and cleared in onDetach, so taps reach the host only while the fragment is
     * attached.
     */
    private var mListener: Listener? = null
    interface Listener {
        fun onLocationClicked(loc: Location)
    }

    companion object {
        fun newInstance(): LocationList {
            return LocationList()
        }
    }

    /**
     * A tap that arrives after detach is dropped by the safe call.
     */
    override fun onItemClicked(loc: Location) {
        mListener?.onLocationClicked(loc)

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter keeps this same list instance, so items added to it after the read show up
        // once notifyDataSetChanged runs.
        val mLocList: ArrayList<Location> = ArrayList<Location>()

        val spinnerView: RecyclerView = view.findViewById<RecyclerView>(R.id.spinner_list)
        val editText: EditText = view.findViewById<EditText>(R.id.et_search)
        val clear: ImageButton = view.findViewById<ImageButton>(R.id.ib_clear)
        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        spinnerView.layoutManager = mLayoutManager
        spinnerView.itemAnimator = DefaultItemAnimator()

        // The adapter starts with an empty list, which the places read below fill.
        val adapter = LocationListAdapter(activity ?: throw NullPointerException(), mLocList, this)
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, p1:Int, p2:Int, p3:Int) {

            }

            override fun onTextChanged(text: CharSequence, p1:Int, p2:Int, p3:Int) {
                // Each change passes the whole current text, not only the typed characters.
                adapter.filter(text.toString())
                // The clear button shows only while there is text to clear.
                if (text.length == 0)
                    clear.visibility = View.GONE
                else
                    clear.visibility = View.VISIBLE
            }
        })
        // Setting empty text fires onTextChanged, which clears the filter and hides this button.
        clear.setOnClickListener { editText.setText("") }
        spinnerView.adapter = adapter

        // A failed read leaves the list empty and shows no message.
        FirebaseFirestore.getInstance().collection(Constants.DB_COLL_LOCATION).get().addOnCompleteListener {
            if (it.isSuccessful) {
                for (a in it.result) {
                    // Each Location gets its Firestore document id in locId.
                    mLocList.add(a.toObject(Location::class.java).apply { locId = a.id })
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement Listener makes this cast throw ClassCastException.
        if (parentFragment != null)
            mListener = parentFragment as Listener?
        else
            mListener = context as Listener?
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

}
