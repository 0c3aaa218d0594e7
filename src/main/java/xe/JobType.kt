package xe

/**
 * A job type of the search form: [attribute] is its GraphQL job attribute, [queryValue] its "jt" value
 * on the web site. Declared most popular first.
 */
enum class JobType(val attribute: String, val queryValue: String) {
    /**
     * Reordering changes ordinal values and the order of entries().
     */
    FullTime("FULL_TIME", "fulltime"),
    PartTime("PART_TIME", "parttime"),
    Contract("CONTRACT", "contract"),
    Temporary("TEMPORARY", "temporary"),
    Internship("INTERNSHIP", "internship"),
}
