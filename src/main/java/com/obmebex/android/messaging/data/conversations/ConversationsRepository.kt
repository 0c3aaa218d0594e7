/*
 * Declares a private log tag scoped to this file.
 */
package com.obmebex.android.messaging.data.conversations

private const val TAG = "ConversationsRepositoryImpl"
