package com.twilio.conversations.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

sealed interface ContentData {
    val rawData: String

    data class ContentDataRaw(override val rawData: String) : ContentData

    @Serializable
    data class Text(
        val body: String,
        override val rawData: String = ""
    ) : ContentData

    /**
     * Not a ContentData itself; it is the element type of QuickReply.replies, and id may be left
     * out.
     */
    @Serializable
    data class Reply(
        val title: String,
        val id: String? = null,
    )

    /**
     * The serialized key "actions" fills the replies property.
     */
    @Serializable
    data class QuickReply(
        val body: String,
        @SerialName("actions")
        val replies: List<Reply>,
        override val rawData: String = ""
    ) : ContentData

    @Serializable
    data class ListItem(
        val id: String,
        val item: String,
        val description: String? = null
    )

    /**
     * Each ListItem needs an id and an item; its description is optional.
     */
    @Serializable
    data class ListPicker(
        val body: String,
        val button: String,
        val items: List<ListItem>,
        override val rawData: String = ""
    ) : ContentData

    /**
     * media is required and body optional, so input without a body decodes with body null.
     */
    @Serializable
    data class Media(
        val body: String? = null,
        val media: List<String>,
        override val rawData: String = ""
    ) : ContentData

    /**
     * Action values are encoded and decoded through ContentActionSerializer instead of the
     * generated serializer.
     */
    @Serializable(ContentActionSerializer::class)
    sealed interface Action {
        val rawData: String

        @Serializable
        data class Phone(
            val title: String,
            val phone: String,
            override val rawData: String = ""
        ) : Action

        /**
         * Separate from ContentData.Reply: this one also needs an index and carries rawData.
         */
        @Serializable
        data class Reply(
            val title: String,
            val id: String? = null,
            val index: Long,
            override val rawData: String = ""
        ) : Action

        @Serializable
        data class Url(
            val title: String,
            val url: String,
            override val rawData: String = ""
        ) : Action

        data class Other(override val rawData: String = "") : Action
    }

    /**
     * Only title is required; media and actions default to empty lists when their keys are absent.
     */
    @Serializable
    data class DataCard(
        val title: String,
        val subtitle: String? = null,
        val media: List<String> = emptyList(),
        val actions: List<Action> = emptyList(),
        override val rawData: String = ""
    ) : ContentData

    @Serializable
    data class CallToAction(
        val body: String,
        val actions: List<Action>,
        override val rawData: String = ""
    ) : ContentData

    /**
     * longitude and latitude have no defaults, so both must be present.
     */
    @Serializable
    data class Location(
        val longitude: Double,
        val latitude: Double,
        val label: String? = null,
        override val rawData: String = ""
    ) : ContentData
}
