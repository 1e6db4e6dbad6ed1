/*
 * Wraps one inference call with clock, CPU and memory readings and reports it to a
 * ModelResourceWindow. measure calls begin, runs the work, then builds a Run in a finally block
 * before calling end, so throwing runs are also reported, with succeeded false.
 */
package com.galbeno.app.core

class ModelResourceProbe(
    private val window: ModelResourceWindow,
    private val nowNs: () -> Long,
    private val cpuMs: () -> Long?,
    private val cores: Int,
    private val memory: () -> ModelResourceWindow.Memory?
) {
    fun <T> measure(id: String, inference: () -> T): T {
        window.begin(id, nowNs())
        val beforeCpu = runCatching(cpuMs).getOrNull()
        val start = nowNs()
        var succeeded = false
        try {
            val output = inference()
            succeeded = true
            return output
        } finally {
            val end = nowNs()
            val afterCpu = runCatching(cpuMs).getOrNull()
            // A CPU delta is kept only when both readings succeed and the counter did not go
            // backwards; for example, 120 then 135 gives 15.0.
            val cpu = if (beforeCpu == null || beforeCpu < 0 || afterCpu == null || afterCpu < beforeCpu) null else (afterCpu - beforeCpu).toDouble()
            val resident = runCatching(memory).getOrNull()
            // Only keep a memory sample taken no later than the run's end and at most 3 s before it.
            val residentMemory =
                if (resident == null || resident.atNs !in 0..end || end - resident.atNs > 3_000_000_000L ||
                    !resident.appPssMb.isFinite() || resident.appPssMb <= 0.0
                ) null else resident
            // An empty or backwards clock span skips recording. Errors from record are swallowed
            // so they cannot replace the result or exception.
            if (end > start) {
                runCatching { window.record(id, ModelResourceWindow.Run(start, end, cpu, cores, residentMemory, succeeded)) }
            }
            window.end(id)
        }
    }
}
