/*
 * Holds the state of a job-search form (location, job title, job types, salary, occupations) in
 * LiveData and turns it into search requests. Setter methods update the private LiveData, and the
 * build*Filter methods read the current values back at call time. Those filters feed searchJobs,
 * describeInputs and isEmpty, while buildSearchUri turns a subset of the same state into a web
 * URL. Location detection runs in two steps: detectLocationIfPermitted checks permissions and then
 * starts the sensor, and reverseGeocode turns a located fix into location text. A new detection or
 * geocode always cancels the job held for the previous one.
 */
package com.obmebex.android.jobsearch.sdc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bf.SiteConfig
import com.misanor.autocompleteclient.jsonmodels.Location
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.json.InputFieldJsonWriter
import com.apollographql.apollo.api.internal.json.JsonWriter
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jsmbackendservices.nativeapi.ApiResult
import eg.Event
import hd.JobSearchApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import location.LocationState
import okio.Buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import sf.JobSearchQuery
import java.util.UUID
import tf.AttributeInput
import tf.JobTitleInput
import tf.JobTypeInput
import tf.LocationInput
import tf.OccupationInput
import tf.Preference
import tf.SalaryInput
import xe.JobType
import xe.SalaryPeriod
import com.misanor.autocompleteclient.AutocompleteClient

class SdcViewModel : ViewModel(), KoinComponent {
    /**
     * Stays null until setPermissionLauncher is called. While it is null,
     * detectLocationIfPermitted silently does nothing when permission is missing.
     */
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private val _permissionRequests = MutableLiveData<Event<Unit>>()
    val permissionRequests: LiveData<Event<Unit>> get() = _permissionRequests
    fun requestRefresh() {
        _refreshRequests.value = Event(Unit)
    }

    private val _refreshRequests = MutableLiveData<Event<Unit>>()
    val refreshRequests: LiveData<Event<Unit>> get() = _refreshRequests
    fun setPermissionLauncher(launcher: ActivityResultLauncher<Array<String>>?) {
        this.permissionLauncher = launcher
    }

    private val _locationTextLive = MutableLiveData("")
    val locationTextLive: LiveData<String> get() = _locationTextLive

    private val _canSearchLive = MutableLiveData(false)
    val canSearchLive: LiveData<Boolean> get() = _canSearchLive

    /**
     * Made once per ViewModel instance and kept for its whole lifetime, as is searchId.
     */
    val sessionId: String = UUID.randomUUID().toString()

    private var detectLocationJob: Job? = null
    private var reverseGeocodeJob: Job? = null
    private val searchApi: JobSearchApi by inject()
    private val locationSensor: LocationSensor by inject()

    private val _foundStateInput = MutableLiveData<LocationState>()
    val foundStateInputLive: LiveData<LocationState> get() = _foundStateInput
    /**
     * Exposes the sensor's state directly. foundStateInputLive, by contrast, only changes through
     * this class, in setFoundStateInput and reverseGeocode.
     */
    val foundStateLive: LiveData<LocationState> get() = locationSensor.state

    private val _jobTypesLive = MutableLiveData<Set<JobType>>(emptySet())
    val jobTypesLive: LiveData<Set<JobType>> get() = _jobTypesLive

    private val _salaryAmountLive = MutableLiveData<Double?>(null)
    val salaryAmountLive: LiveData<Double?> get() = _salaryAmountLive

    private val _salaryPeriodLive = MutableLiveData<SalaryPeriod?>(null)
    val salaryPeriodLive: LiveData<SalaryPeriod?> get() = _salaryPeriodLive

    var lastQuery: String = ""

    private val _jobTitleTextLive = MutableLiveData("")
    val jobTitleTextLive: LiveData<String> get() = _jobTitleTextLive

    val searchId = UUID.randomUUID().toString()

    private val _occupationListLive = MutableLiveData<List<Occupation>>()
    val occupationListLive: LiveData<List<Occupation>> get() = _occupationListLive

    private val _selectedOccupationsLive = MutableLiveData<Set<Occupation>>()
    val selectedOccupationsLive: LiveData<Set<Occupation>> get() = _selectedOccupationsLive

    /**
     * Starts true with no selected occupations. The occupation setters keep the rule that a true
     * value here goes with an empty selection.
     */
    private val _allOccupationsSelectedLive = MutableLiveData(true)
    val allOccupationsSelectedLive: LiveData<Boolean> get() = _allOccupationsSelectedLive


    /**
     * Typing cancels any running detection and resets the sensor before the new text is stored.
     */
    fun onLocationTextChanged(location: String) {
        detectLocationJob?.cancel()
        locationSensor.reset()
        _locationTextLive.value = location
    }

    fun setCanSearch(canSearch: Boolean) {
        detectLocationJob?.cancel()
        locationSensor.reset()
        _canSearchLive.value = canSearch
    }

    fun setJobTitleText(text: String) {
        _jobTitleTextLive.value = text
    }

    fun setJobType(jobType: JobType, selected: Boolean) {
        // A new set is assigned on every call, so observers get a fresh value. Adding a type
        // already present, or removing one that is absent, leaves the contents unchanged.
        val current = _jobTypesLive.value ?: emptySet()
        _jobTypesLive.value = if (selected) {
            current + jobType
        } else {
            current - jobType
        }
    }

    fun clearJobTypes() {
        _jobTypesLive.value = emptySet()
    }

    fun setFoundStateInput(foundState: LocationState) {
        _foundStateInput.value = foundState
    }

    fun setSalaryAmount(salaryAmount: Double?) {
        _salaryAmountLive.value = salaryAmount
    }

    fun setSalaryPeriod(salaryPeriod: SalaryPeriod?) {
        _salaryPeriodLive.value = salaryPeriod
    }

    /**
     * Replacing the list drops every selection, because the old choices may not exist in the new
     * list. The "all selected" flag is left as it was.
     */
    fun setOccupations(occupations: List<Occupation>) {
        _occupationListLive.value = occupations
        _selectedOccupationsLive.value = emptySet()
    }

    /**
     * Turning "all" on clears any individual picks. Turning it off keeps them.
     */
    fun setAllOccupationsSelected(selected: Boolean) {
        _allOccupationsSelectedLive.value = selected
        if (selected) {
            _selectedOccupationsLive.value = emptySet()
        }
    }

    fun setOccupationSelected(occupation: Occupation, selected: Boolean) {
        val current = (_selectedOccupationsLive.value ?: emptySet()).toMutableSet()
        if (selected) {
            current.add(occupation)
        } else {
            current.remove(occupation)
        }
        _selectedOccupationsLive.value = current
        // Picking any occupation turns "all" off. Removing the last pick does not turn it back on.
        if (current.isNotEmpty()) {
            _allOccupationsSelectedLive.value = false
        }
    }

    fun clearOccupations() {
        _selectedOccupationsLive.value = emptySet()
    }

    private fun formatLocationName(location: Location): String? {
        return when {
            // The city must be non-blank. For example, country "US" with city Springfield and
            // region IL gives "Springfield, IL", while any other country gives just the city. A
            // missing or blank city gives null.
            location.city != null && !location.city.isNullOrBlank() && !location.city.isNullOrEmpty() -> {
                when {
                    location.country == "US" && location.region != null -> "${location.city}, ${location.region}"
                    else -> location.city
                }
            }

            else -> null
        }
    }

    private fun buildLocationFilter(): LocationInput? {
        val locationText = locationTextLive.value
        // Both null and "" count as no location, so no filter is built.
        if (locationText.isNullOrEmpty()) return null

        return LocationInput(
            score = Preference.POSITIVE,
            industryName = Input.optional(locationText),
            sector = Input.optional(SiteConfig.current.countryCode)
        )
    }

    private fun buildJobTypeFilters(): List<JobTypeInput>? {
        val jobTypes = jobTypesLive.value ?: emptySet()

        // An empty set returns null rather than an empty list, so isEmpty treats "no job types"
        // the same as "unset".
        if (jobTypes.isEmpty()) return null

        val jobTypeInput = mutableListOf<JobTypeInput>()
        jobTypes.forEach { jobType ->
            jobTypeInput.add(
                JobTypeInput(
                    jobType = jobType.attribute,
                    score = Preference.POSITIVE
                )
            )
        }

        return jobTypeInput
    }

    private fun buildSalaryFilter(): SalaryInput? {
        val salaryAmount = salaryAmountLive.value
        val salaryPeriod = salaryPeriodLive.value

        // The amount and the period must both be set. Either one alone produces no salary filter.
        if (salaryAmount == null || salaryPeriod == null) return null

        return SalaryInput(
            periodType = salaryPeriod.periodType,
            currency = "USD",
            min = salaryAmount
        )
    }

    private fun buildJobTitleFilter(): JobTitleInput? {
        val jobTitle = jobTitleTextLive.value

        if (jobTitle.isNullOrEmpty()) return null

        return JobTitleInput(
            title = jobTitle,
            score = Preference.POSITIVE
        )
    }

    private fun buildOccupationFilters(): List<OccupationInput>? {
        val selectedOccupations = selectedOccupationsLive.value ?: emptySet()
        val occupationList = occupationListLive.value ?: emptyList()

        // Only selections that are still part of the current occupation list are sent.
        val activeOccupations = selectedOccupations.intersect(occupationList.toSet())

        // For example, if B and C are selected but the list now holds only A and B, only B is
        // sent. If nothing overlaps, the result is null.
        if (activeOccupations.isEmpty()) return null

        val occupationInput = mutableListOf<OccupationInput>()
        activeOccupations.forEach { occupation ->
            occupationInput.add(
                OccupationInput(
                    subject = AttributeInput(
                        id = Input.fromNullable(occupation.suid),
                        category = occupation.label
                    ),
                    score = Preference.POSITIVE
                )
            )
        }

        return occupationInput
    }

    fun reverseGeocode(foundState: LocationState.Located) {
        // Cancelling the earlier job stops a slower, older lookup from overwriting the result of
        // this one.
        reverseGeocodeJob?.cancel()
        reverseGeocodeJob = viewModelScope.launch {
            val results = AutocompleteClient.getInstance().geocodingService.reverseGeocode(
                latitude = foundState.latitude,
                longitude = foundState.longitude
            )
            results.onSuccess { location ->
                Logger.log("SdcViewModel", "Reverse geocode succeeded: $location")
                val name = formatLocationName(location)
                when {
                    // The text LiveData is written directly rather than through
                    // onLocationTextChanged, so the sensor is not reset and detection is not
                    // cancelled.
                    name != null -> {
                        _locationTextLive.value = name
                        _foundStateInput.value = foundState
                    }

                    else -> setFoundStateInput(LocationState.Failed(ReverseGeocodeException()))
                }
            }
            results.onFailure { error ->
                setFoundStateInput(LocationState.Failed(error))
            }
        }
    }

    class ReverseGeocodeException : Exception("Geocode empty name")

    /**
     * Every filter is built from the LiveData values at the moment of the call, so later edits do
     * not change a request that is already in flight.
     */
    suspend fun searchJobs(): ApiResult<JobSearchQuery.Data> {
        return searchApi.search(
            locationInput = buildLocationFilter(),
            jobTypesInput = buildJobTypeFilters(),
            salaryInput = buildSalaryFilter(),
            jobTitleInput = buildJobTitleFilter(),
            occupationsInput = buildOccupationFilters()
        )
    }

    fun buildSearchUri(): Uri? {
        val where = locationTextLive.value.takeUnless { it.isNullOrEmpty() }
        val what = jobTitleTextLive.value.takeUnless { it.isNullOrEmpty() }
        // If there is neither a location nor a title, there is no URL at all, even when salary or
        // job types are set.
        if (where == null && what == null) return null

        val builder = Uri.Builder()
            .scheme("https")
            .authority(SiteConfig.current.host)
            .path("/m/jobs")
        if (where != null) {
            builder.appendQueryParameter("l", where)
        }
        if (what != null) {
            builder.appendQueryParameter("q", what)
        }

        // Salary goes into the URL only for a yearly period. The amount is truncated, so 52000.9
        // becomes "$52000". Uri.Builder then percent-encodes the parameter.
        if (salaryPeriodLive.value == SalaryPeriod.Yearly) {
            salaryAmountLive.value?.let { dollarAmount ->
                builder.appendQueryParameter(
                    "salaryType",
                    "$" + dollarAmount.toInt()
                )
            }
        }

        // When several types are selected, only the one with the lowest enum ordinal is sent. For
        // example, with {second, first} constants selected, the first constant's queryValue is
        // used.
        jobTypesLive.value?.minByOrNull(JobType::ordinal)?.let { mostPopularType ->
            builder.appendQueryParameter("jt", mostPopularType.queryValue)
        }

        return builder.build()
    }


    fun startDetectingLocation() {
        detectLocationJob?.cancel()
        // The pending geocode is cancelled too, so a result from an earlier fix cannot land after
        // a new detection has started.
        reverseGeocodeJob?.cancel()
        detectLocationJob = viewModelScope.launch {
            locationSensor.detect()
        }
    }

    fun stopDetectingLocation() {
        detectLocationJob?.cancel()
        locationSensor.reset()
    }

    private fun toJsonString(marshaller: InputFieldMarshaller): String {
        val buffer = Buffer()
        // The writer is closed by use before the buffer is read, which makes sure all output has
        // reached the buffer. The marshaller writes only fields, so the surrounding begin and end
        // object calls produce a complete JSON object.
        JsonWriter.of(buffer).use { writer ->
            writer.serializeNulls = true
            writer.indent = "  "
            writer.beginObject()
            marshaller.marshal(InputFieldJsonWriter(writer, ScalarTypeAdapters.DEFAULT))
            writer.endObject()
        }
        return buffer.readByteString().string(Charsets.UTF_8)
    }

    /**
     * Produces a readable dump of the same inputs searchJobs would send. A filter that is absent
     * prints as "null", and list filters print as a bracketed list of JSON objects.
     */
    fun describeInputs(): String = buildString {
        append(
            "locationInput = ${
                buildLocationFilter()?.marshaller()?.let { marshaller ->
                    toJsonString(marshaller)
                }
            }\n\n"
        )
        append("jobTypesInput = ${buildJobTypeFilters()?.map { input -> toJsonString(input.marshaller()) }}\n\n")
        append("salaryInput = ${buildSalaryFilter()?.marshaller()?.let { input -> toJsonString(input) }}\n\n")
        append("jobTitleInput = ${buildJobTitleFilter()?.marshaller()?.let { input -> toJsonString(input) }}\n\n")
        append("occupationsInput = ${buildOccupationFilters()?.map { input -> toJsonString(input.marshaller()) }}\n\n")
    }

    /**
     * True only when every filter builder returns null, which means searchJobs would send no
     * criteria at all.
     */
    fun isEmpty(): Boolean {
        return buildLocationFilter() == null
                && buildJobTypeFilters() == null
                && buildSalaryFilter() == null
                && buildJobTitleFilter() == null
                && buildOccupationFilters() == null
    }

    fun detectLocationIfPermitted(context: Context) {
        when {
            // Detection starts if either fine or coarse location is granted. A request is made
            // only when both are missing, and it asks for both together.
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
                permissionLauncher?.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }

            else -> startDetectingLocation()
        }
    }
}
