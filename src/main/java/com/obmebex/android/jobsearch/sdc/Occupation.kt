/*
 * Holds an occupation as a label and suid pair that can travel in a Parcel, with equality and
 * hashing over both fields; CREATOR rebuilds an instance from a Parcel and also maps a Concept's
 * label and suid to an Occupation.
 */
package com.obmebex.android.jobsearch.sdc

import android.os.Parcel
import android.os.Parcelable
import com.misanor.autocompleteclient.jsonmodels.Concept

class Occupation(
    val label: String,
    val suid: String
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Label goes first and suid second, the same order in which createFromParcel reads them back,
     * so swapping either side would swap the fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(suid)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Occupation) return false
        if (label != other.label) return false
        if (suid != other.suid) return false
        return true
    }

    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + suid.hashCode()
        return result
    }

    override fun toString(): String {
        return "Occupation(label=$label, suid=$suid)"
    }

    companion object CREATOR : Parcelable.Creator<Occupation> {
        fun Concept.fromConcept() = Occupation(this.label, this.suid)

        override fun createFromParcel(parcel: Parcel) = Occupation(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Occupation?> = arrayOfNulls(size)
    }
}
