package app.launch

import com.stardust.lormerex.project.ProjectConfig
import kotlinx.coroutines.Job
import java.security.MessageDigest

/** What App.onCreate set up in the script process: the bundled project's config and the start job. */
object LaunchState {
    @JvmField
    var projectConfig: ProjectConfig? = null

    @JvmField
    var job: Job? = null

    /** SHA-256 (hex) of the project's name and main script path. */
    fun fingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest((projectConfig!!.name + ":" + projectConfig!!.main).toByteArray())
        .joinToString("") { "%02x".format(it) }
}
