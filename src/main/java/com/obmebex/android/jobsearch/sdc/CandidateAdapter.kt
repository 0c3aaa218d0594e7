/*
 * Shows a list of Candidate values as single TextView rows. ListAdapter diffs each submitted list
 * with DiffCallback, onCreateViewHolder inflates item_sdc_candidate, and onBindViewHolder writes
 * the label and attaches the click to the constructor's callback.
 */
package com.obmebex.android.jobsearch.sdc

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import autocomplete.Candidate
import com.obmebex.android.jobsearch.R

/** The suggestion rows of the search form's overlays; a tap hands the row's candidate to [onCandidateClick]. */
internal class CandidateAdapter<T>(
    private val onCandidateClick: (Candidate<T>) -> Unit
) : ListAdapter<Candidate<T>, CandidateAdapter.CandidateViewHolder>(DiffCallback()) {

    class CandidateViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The layout's root must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandidateViewHolder =
        CandidateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sdc_candidate, parent, false) as TextView)

    override fun onBindViewHolder(holder: CandidateViewHolder, position: Int) {
        val candidate = getItem(position)
        holder.text.text = candidate.label
        /**
         * The listener captures this row's candidate, so a rebind with another item replaces it
         * and a tap never reports an earlier item.
         */
        holder.text.setOnClickListener { onCandidateClick(candidate) }
    }

    private class DiffCallback<T> : DiffUtil.ItemCallback<Candidate<T>>() {
        /**
         * Rows are matched by the label's text alone, so two candidates with equal labels count as
         * the same item when the list is diffed.
         */
        override fun areItemsTheSame(oldItem: Candidate<T>, newItem: Candidate<T>) = oldItem.label.toString() == newItem.label.toString()
        /**
         * A matched row is redrawn only when the whole Candidate differs by its equals.
         */
        override fun areContentsTheSame(oldItem: Candidate<T>, newItem: Candidate<T>) = oldItem == newItem
    }
}
