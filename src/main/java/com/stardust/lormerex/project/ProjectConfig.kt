package com.stardust.lormerex.project

import android.content.Context
import com.stardust.pio.PFiles
import org.json.JSONObject

/** The bundled project's project.json: its name and the path of its main script. */
class ProjectConfig(val name: String, val main: String) {
    companion object {
        fun fromAssets(context: Context, path: String): ProjectConfig? {
            val json = JSONObject(PFiles.readAsset(context.assets, path))
            return ProjectConfig(json.optString("name"), json.optString("main", "main.js"))
        }

        fun configFileOfDir(dir: String) = "$dir/project.json"
    }
}
