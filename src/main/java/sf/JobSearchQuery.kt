// Apollo (2.x) operation of the GraphQL job search, as its code generator writes it from
// JobSearch.graphql (the query document below).
package sf

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import tf.JobTitleInput
import tf.JobTypeInput
import tf.LocationInput
import tf.OccupationInput
import tf.SalaryInput

/**
 * An Apollo query whose five filters each default to Input.absent(), so a filter left out sends no
 * variable at all. variables() turns the filters into the request's variables.
 * responseFieldMapper() and the parse overloads read the response into Data, JobSearch and Job.
 */
data class JobSearchQuery(
    val location: Input<LocationInput> = Input.absent(),
    val jobTypes: Input<List<JobTypeInput>> = Input.absent(),
    val salary: Input<SalaryInput> = Input.absent(),
    val jobTitle: Input<JobTitleInput> = Input.absent(),
    val occupations: Input<List<OccupationInput>> = Input.absent(),
) : Query<JobSearchQuery.Data, JobSearchQuery.Data, Operation.Variables> {

    /**
     * Marked transient so Java serialization skips it. It holds no copy of the filters: it reads
     * the five constructor properties of this instance each time it is called.
     */
    @Transient
    private val variables = object : Operation.Variables() {
        // Only defined inputs become keys. An input that is defined but holds null still appears,
        // mapped to null.
        override fun valueMap(): Map<String, Any?> = mutableMapOf<String, Any?>().apply {
            if (location.defined) put("location", location.value)
            if (jobTypes.defined) put("jobTypes", jobTypes.value)
            if (salary.defined) put("salary", salary.value)
            if (jobTitle.defined) put("jobTitle", jobTitle.value)
            if (occupations.defined) put("occupations", occupations.value)
        }

        // location, salary and jobTitle are written whenever they are defined, even with a null
        // value. The two list filters are written only when their value is non-null.
        override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
            if (location.defined) writer.writeObject("location", location.value?.marshaller())
            // A list filter left null is absent: writeList would send it as [], which matches nothing.
            jobTypes.value?.let { list -> writer.writeList("jobTypes") { items -> list.forEach { items.writeObject(it.marshaller()) } } }
            if (salary.defined) writer.writeObject("salary", salary.value?.marshaller())
            if (jobTitle.defined) writer.writeObject("jobTitle", jobTitle.value?.marshaller())
            // Same rule as jobTypes: a null list is left out entirely, while a non-null empty list
            // is still written, as [].
            occupations.value?.let { list -> writer.writeList("occupations") { items -> list.forEach { items.writeObject(it.marshaller()) } } }
        }
    }

    /**
     * A fixed id, not derived from QUERY_DOCUMENT. Changing the document does not change it.
     */
    override fun operationId(): String = OPERATION_ID
    override fun queryDocument(): String = QUERY_DOCUMENT
    /**
     * Data is both the response data and the view type of this Query, so no wrapping is needed.
     */
    override fun wrapData(data: Data?): Data? = data
    /**
     * Returns the same object on every call.
     */
    override fun variables(): Operation.Variables = variables
    override fun name(): OperationName = OPERATION_NAME
    /**
     * Hands the root reader to Data.invoke, which reads jobSearch, then JobSearch, then each Job.
     */
    override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { Data(it) }

    /**
     * Every parse overload ends here. The ByteString overloads first copy the bytes into a Buffer,
     * and the overloads without adapters use ScalarTypeAdapters.DEFAULT.
     */
    override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
        SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)
    override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
        parse(Buffer().write(byteString), scalarTypeAdapters)
    override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)
    override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

    /**
     * By default the body carries the full query document and does not use automatic persisted
     * queries.
     */
    override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
        OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)
    override fun composeRequestBody(): ByteString = composeRequestBody(ScalarTypeAdapters.DEFAULT)
    override fun composeRequestBody(autoPersistQueries: Boolean, withQueryDocument: Boolean, scalarTypeAdapters: ScalarTypeAdapters): ByteString =
        OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

    /** One job found. */
    data class Job(val key: String, val title: String, val company: String?, val location: String?) {
        // Writes the fields by index, so the order here must match RESPONSE_FIELDS.
        fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
            writer.writeString(RESPONSE_FIELDS[0], key)
            writer.writeString(RESPONSE_FIELDS[1], title)
            writer.writeString(RESPONSE_FIELDS[2], company)
            writer.writeString(RESPONSE_FIELDS[3], location)
        }

        companion object {
            /**
             * The fourth argument marks a field optional: key and title must be present, while
             * company and location may be null.
             */
            private val RESPONSE_FIELDS = arrayOf(
                ResponseField.forString("key", "key", null, false, null),
                ResponseField.forString("title", "title", null, false, null),
                ResponseField.forString("company", "company", null, true, null),
                ResponseField.forString("location", "location", null, true, null),
            )

            /**
             * A null key or title throws NullPointerException at the !!, which fails the whole
             * parse.
             */
            operator fun invoke(reader: ResponseReader): Job = Job(
                reader.readString(RESPONSE_FIELDS[0])!!,
                reader.readString(RESPONSE_FIELDS[1])!!,
                reader.readString(RESPONSE_FIELDS[2]),
                reader.readString(RESPONSE_FIELDS[3]),
            )
        }
    }

    /** The result of the search: how many jobs match, and the first of them. */
    data class JobSearch(val totalCount: Int, val jobs: List<Job>) {
        /**
         * Writes each job through Job.marshaller, in list order.
         */
        fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
            writer.writeInt(RESPONSE_FIELDS[0], totalCount)
            writer.writeList(RESPONSE_FIELDS[1], jobs) { value, listItemWriter -> value?.forEach { listItemWriter.writeObject(it.marshaller()) } }
        }

        companion object {
            private val RESPONSE_FIELDS = arrayOf(
                ResponseField.forInt("totalCount", "totalCount", null, false, null),
                ResponseField.forList("jobs", "jobs", null, false, null),
            )

            /**
             * A null totalCount, a null jobs list or any null item in jobs throws at its !!.
             */
            operator fun invoke(reader: ResponseReader): JobSearch = JobSearch(
                reader.readInt(RESPONSE_FIELDS[0])!!,
                reader.readList(RESPONSE_FIELDS[1]) { item -> item.readObject { Job(it) } }!!.map { it!! },
            )
        }
    }

    /**
     * jobSearch is nullable and its field is declared optional, so a null jobSearch in the
     * response gives Data(null) instead of failing.
     */
    data class Data(val jobSearch: JobSearch?) : Operation.Data {
        override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
            writer.writeObject(RESPONSE_FIELDS[0], jobSearch?.marshaller())
        }

        companion object {
            /**
             * Each argument of jobSearch points to the query variable of the same name, matching
             * the arguments in QUERY_DOCUMENT.
             */
            private val RESPONSE_FIELDS = arrayOf(
                ResponseField.forObject(
                    "jobSearch", "jobSearch",
                    mapOf(
                        "location" to mapOf("kind" to "Variable", "variableName" to "location"),
                        "jobTypes" to mapOf("kind" to "Variable", "variableName" to "jobTypes"),
                        "salary" to mapOf("kind" to "Variable", "variableName" to "salary"),
                        "jobTitle" to mapOf("kind" to "Variable", "variableName" to "jobTitle"),
                        "occupations" to mapOf("kind" to "Variable", "variableName" to "occupations"),
                    ),
                    true, null
                ),
            )

            /**
             * A null jobSearch field gives Data(null) without calling JobSearch.invoke.
             */
            operator fun invoke(reader: ResponseReader): Data = Data(reader.readObject(RESPONSE_FIELDS[0]) { JobSearch(it) })
        }
    }

    companion object {
        const val OPERATION_ID: String = "sdc-job-search-v1"

        /**
         * ${'$'} puts a literal $ into the raw string. trimIndent removes the shared indentation.
         * The list variables allow a null list but no null items. The selected fields must match
         * the RESPONSE_FIELDS of JobSearch and Job.
         */
        val QUERY_DOCUMENT: String = """
            query JobSearch(${'$'}location: LocationInput, ${'$'}jobTypes: [JobTypeInput!], ${'$'}salary: SalaryInput, ${'$'}jobTitle: JobTitleInput, ${'$'}occupations: [OccupationInput!]) {
              jobSearch(location: ${'$'}location, jobTypes: ${'$'}jobTypes, salary: ${'$'}salary, jobTitle: ${'$'}jobTitle, occupations: ${'$'}occupations) {
                totalCount
                jobs { key title company location }
              }
            }
        """.trimIndent()

        /**
         * Matches the operation name JobSearch in QUERY_DOCUMENT.
         */
        val OPERATION_NAME: OperationName = object : OperationName {
            override fun name(): String = "JobSearch"
        }
    }
}
