/*
 * Sorts function responses by self time, largest first.
 */
package app.profile

import com.altatix.client.response.ProfileFunctionResponse

class SelfTimeComparator : Comparator<ProfileFunctionResponse> {
    override fun compare(a: ProfileFunctionResponse, b: ProfileFunctionResponse) = b.self.compareTo(a.self)
}
