// Stand-in for com.twilio.util.ErrorInfo of Twilio Conversations (conversations-android is not served):
// the error a Conversations call reports.
package com.twilio.util

class ErrorInfo(val code: Int, val message: String, val status: Int = 0) {
    override fun toString(): String = "ErrorInfo(code=$code, status=$status, message=$message)"
}
