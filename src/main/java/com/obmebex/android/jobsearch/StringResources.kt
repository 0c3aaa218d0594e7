package com.obmebex.android.jobsearch

/** String resources the VIP lobby page looks up by name. */
object StringResources {
    /**
     * The lobby page finds these fields by name, so renaming one breaks its lookup.
     */
    val vipLobbyExitDialogMessage: Int = R.string.vip_lobby_exit_dialog_message
    val vipLobbyExitDialogCancel: Int = R.string.vip_lobby_exit_dialog_cancel
    val vipLobbyExitDialogConfirm: Int = R.string.vip_lobby_exit_dialog_confirm

    /** Where the lobby page gets the ID token posted (form fields token and preExtRedirectUrl). */
    val vipTokenPostUrl: Int = R.string.vip_token_post_url
}
