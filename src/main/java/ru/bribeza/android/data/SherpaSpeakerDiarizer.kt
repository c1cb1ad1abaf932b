/*
 * Splits prepared audio into speaker-labelled time ranges using sherpa-onnx offline diarization,
 * with a pyannote segmentation model and an embedding model read from the app's assets. Each call
 * builds a fresh engine, runs it on the samples, may run it again with a capped cluster count,
 * converts the results to SpeakerSegment, and then releases the engine. A positive speaker count
 * fixes the number of clusters. Zero or less lets the 0.5 threshold decide, capped at
 * MAX_AUTO_SPEAKERS.
 */
package ru.bribeza.android.data

import android.content.Context

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.bribeza.android.domain.PreparedAudio
import ru.bribeza.android.domain.SpeakerDiarizer
import ru.bribeza.android.domain.SpeakerSegment

class SherpaSpeakerDiarizer(
    private val context: Context
) : SpeakerDiarizer {
    override suspend fun diarize(
        audio: PreparedAudio,
        numberOfSpeakers: Int
    ): List<SpeakerSegment> = withContext(Dispatchers.Default) {
        val segmentation = OfflineSpeakerSegmentationModelConfig(
            pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(
                "models/diarization/segmentation.onnx",
                0.1f
            ),
            numThreads = 4
        )
        val embedding = SpeakerEmbeddingExtractorConfig(
            model = "models/diarization/embedding.onnx",
            numThreads = 4
        )
        // A positive count passes through unchanged (2 stays 2). Zero or a negative count becomes
        // -1, which tells the library to cluster by threshold.
        val autoSpeakerCount = numberOfSpeakers.takeIf { it > 0 } ?: -1
        val clustering = FastClusteringConfig(
            numClusters = autoSpeakerCount,
            threshold = 0.5f,
        )
        val baseConfig = OfflineSpeakerDiarizationConfig(
            segmentation = segmentation,
            embedding = embedding,
            clustering = clustering,
            minDurationOn = 0.2f,
            minDurationOff = 0.5f
        )
        val diarization = OfflineSpeakerDiarization(context.assets, baseConfig)
        try {
            var segments = diarization.process(audio.samples)
            if (numberOfSpeakers <= 0) {
                // In auto mode, re-run with a fixed cluster count if too many speakers were detected
                val detectedSpeakerCount = segments.map { it.speaker }.distinct().size
                // For example, five distinct detected speakers trigger a second pass that forces
                // exactly three clusters.
                if (detectedSpeakerCount > MAX_AUTO_SPEAKERS) {
                    val constrainedConfig = baseConfig.copy(
                        clustering = FastClusteringConfig(
                            numClusters = MAX_AUTO_SPEAKERS
                        )
                    )
                    // The same engine is reconfigured rather than rebuilt. Only numClusters is set
                    // in the new clustering config.
                    diarization.setConfig(constrainedConfig)
                    segments = diarization.process(audio.samples)
                }
            }
            // Labels are 1-based, so speaker 0 becomes "Спикер 1". Times are multiplied by 1000
            // and truncated, so 1.2347 becomes 1234 ms.
            segments.map { segment ->
                SpeakerSegment(
                    speaker = "Спикер ${segment.speaker + 1}",
                    startMs = (segment.start * 1000).toLong(),
                    endMs = (segment.end * 1000).toLong()
                )
            }
        } finally {
            // This runs even when process throws, freeing the engine built for this call.
            diarization.release()
        }
    }

    private companion object {
        const val MAX_AUTO_SPEAKERS = 3
    }
}
