// Apollo (2.x) input types of the job search query (JobSearchQuery), as its code generator writes them
// from the schema of the GraphQL job search.
package tf

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller

/** How much a filter counts for the search. */
enum class Preference(val rawValue: String) {
    /**
     * [rawValue] is the string sent to the server.
     */
    POSITIVE("POSITIVE"),
}

/** Where the jobs are: [industryName] is the place name, [sector] its country code. */
data class LocationInput(
    val score: Preference,
    val industryName: Input<String> = Input.absent(),
    val sector: Input<String> = Input.absent(),
) : InputType {
    /**
     * Score is always written. Place and country are written only when defined, and then even when
     * null.
     */
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeString("score", score.rawValue)
        if (industryName.defined) writer.writeString("industryName", industryName.value)
        if (sector.defined) writer.writeString("sector", sector.value)
    }
}

data class JobTypeInput(val jobType: String, val score: Preference) : InputType {
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeString("jobType", jobType)
        writer.writeString("score", score.rawValue)
    }
}

/**
 * Min is sent as a number, so 50000 is written as 50000.0.
 */
data class SalaryInput(val periodType: String, val currency: String, val min: Double) : InputType {
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeString("periodType", periodType)
        writer.writeString("currency", currency)
        writer.writeDouble("min", min)
    }
}

data class JobTitleInput(val title: String, val score: Preference) : InputType {
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeString("title", title)
        writer.writeString("score", score.rawValue)
    }
}

/** An attribute of the job: its [id] within the [category]. */
data class AttributeInput(val id: Input<String> = Input.absent(), val category: String) : InputType {
    /**
     * The id is written only when defined; the category is always written.
     */
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        if (id.defined) writer.writeString("id", id.value)
        writer.writeString("category", category)
    }
}

/**
 * The subject is written as a nested object through its own marshaller.
 */
data class OccupationInput(val subject: AttributeInput, val score: Preference) : InputType {
    override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
        writer.writeObject("subject", subject.marshaller())
        writer.writeString("score", score.rawValue)
    }
}
