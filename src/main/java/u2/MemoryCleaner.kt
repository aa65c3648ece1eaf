package u2

import talbeza.cn.GlxaenService

/** Frees what the app caches and can rebuild: the running script service's engine factories. */
object MemoryCleaner {
    fun clean() {
        GlxaenService.instance?.classCache?.clear()
    }
}
