package interviewroom

import androidx.navigation.NavController
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.vipInterviewRoom.VipInterviewRoomFragmentArgs

/** Opens the interview room (vipInterviewRoom.VipInterviewRoomFragment) for the room link [url]. */
object InterviewRoomNavigator {
    /** [rsvpUuid] "" keeps the interview id the screens already share (RsvpViewModel). */
    fun navigateToInterviewRoom(navController: NavController, url: String, participantId: String, rsvpUuid: String = "") {
        // Positional args: participantId, url, rsvpUuid. Swapping two strings still compiles but
        // opens the wrong room.
        navController.navigate(R.id.vipInterviewRoomFragment, VipInterviewRoomFragmentArgs(participantId, url, rsvpUuid).toBundle())
    }
}
