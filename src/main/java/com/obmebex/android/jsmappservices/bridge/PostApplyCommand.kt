package com.obmebex.android.jsmappservices.bridge

import com.obmebex.android.jobsearch.postapply.PostApplyRequest
import kotlinx.serialization.Serializable

/** The page reports a finished application and asks for what follows it ("postApply"). */
@Serializable
class PostApplyCommand(val data: PostApplyRequest) : Command() {
    /**
     * Written out so logs show data, which a plain class's toString leaves out.
     */
    override fun toString(): String = "PostApplyCommand(data=$data)"
}
