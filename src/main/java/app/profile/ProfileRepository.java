/*
 * Declares a profile data source with blocking lookups, a Flow of profiles, and Kotlin
 * suspend-style calls that fetch or update a profile and list profiler tools.
 */
package app.profile;

import com.altatix.client.response.ProfileResponse;
import com.altatix.client.response.ProfilerToolsResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface ProfileRepository {

    List<ProfileResponse> getProfiles();

    ProfileResponse getProfile(String profileId);

    Flow<ProfileResponse> observeProfiles();

    /**
     * The returned Object follows the Kotlin suspend convention: either the ProfileResponse itself
     * or the suspension marker, with the result then resumed through the continuation.
     */
    Object fetchProfile(String configId, String sampler, Continuation<? super ProfileResponse> continuation);

    Object updateProfile(String label, List<String> command, String type, String sampler, Continuation<? super ProfileResponse> continuation);

    Object getProfilerTools(Continuation<? super ProfilerToolsResponse> continuation);

}
