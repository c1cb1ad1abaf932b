// Stand-in for sherpa-onnx's offline speaker diarization, which no registry here serves: only the
// members SherpaSpeakerDiarizer calls. No neural model runs: speech runs are found by frame energy
// and speakers by grouping the runs by loudness. Samples are 16 kHz mono.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

/** A frame is speech when its level reaches activityThreshold of the loudest frame's. */
data class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String, val activityThreshold: Float)

data class OfflineSpeakerSegmentationModelConfig(val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig, val numThreads: Int = 1)

data class SpeakerEmbeddingExtractorConfig(val model: String, val numThreads: Int = 1)

/** numClusters -1 splits speakers where run loudness differs by more than threshold (relative). */
data class FastClusteringConfig(val numClusters: Int = -1, val threshold: Float = 0.5f)

data class OfflineSpeakerDiarizationConfig(
    val segmentation: OfflineSpeakerSegmentationModelConfig,
    val embedding: SpeakerEmbeddingExtractorConfig,
    val clustering: FastClusteringConfig,
    val minDurationOn: Float = 0.3f,
    val minDurationOff: Float = 0.5f,
)

/** Times in seconds; speaker is 0-based, in order of first appearance. */
class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(assetManager: AssetManager?, private var config: OfflineSpeakerDiarizationConfig) {
    fun setConfig(config: OfflineSpeakerDiarizationConfig) {
        this.config = config
    }

    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> {
        val levels = FloatArray(samples.size / FRAME) { frame ->
            sqrt((0 until FRAME).sumOf { samples[frame * FRAME + it].toDouble().let { s -> s * s } } / FRAME).toFloat()
        }
        val floor = (levels.maxOrNull() ?: 0f) * config.segmentation.pyannote.activityThreshold
        // Speech runs as [first, last) frames; gaps shorter than minDurationOff are joined
        val runs = mutableListOf<IntArray>()
        levels.indices.filter { levels[it] > 0f && levels[it] >= floor }.forEach { frame ->
            val last = runs.lastOrNull()
            if (last != null && (frame - last[1]) * SECONDS_PER_FRAME < config.minDurationOff) last[1] = frame + 1 else runs += intArrayOf(frame, frame + 1)
        }
        runs.removeAll { (it[1] - it[0]) * SECONDS_PER_FRAME < config.minDurationOn }
        val loudness = runs.map { run -> (run[0] until run[1]).map { levels[it] }.average() }
        // The runs, sorted by loudness, are cut into speakers at the widest relative gaps
        val order = loudness.indices.sortedBy { loudness[it] }
        val gaps = (1 until order.size).map { it to 1 - loudness[order[it - 1]] / loudness[order[it]] }
        val cuts = with(config.clustering) {
            if (numClusters > 0) gaps.sortedByDescending { it.second }.take(numClusters - 1) else gaps.filter { it.second > threshold }
        }.map { it.first }
        val cluster = IntArray(runs.size)
        order.forEachIndexed { rank, run -> cluster[run] = cuts.count { it <= rank } }
        val firstSeen = cluster.distinct()
        return Array(runs.size) { OfflineSpeakerDiarizationSegment(runs[it][0] * SECONDS_PER_FRAME, runs[it][1] * SECONDS_PER_FRAME, firstSeen.indexOf(cluster[it])) }
    }

    /** Nothing native to free in this stand-in. */
    fun release() {}

    private companion object {
        const val FRAME = 160
        const val SECONDS_PER_FRAME = FRAME / 16000f
    }
}
