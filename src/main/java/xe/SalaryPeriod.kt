package xe

/** The period a salary amount is for; [periodType] is its GraphQL value. */
enum class SalaryPeriod(val periodType: String) {
    /**
     * Shortest period first; reordering changes ordinal and entries() order.
     */
    Hourly("HOURLY"),
    Weekly("WEEKLY"),
    Monthly("MONTHLY"),
    Yearly("YEARLY"),
}
