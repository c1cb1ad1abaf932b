/*
 * Holds the whole screen state in one MutableStateFlow and carries out the screen's actions:
 * clipboard paste, file preparation, speech recognition, text improvement and translation through
 * Yandex AI Studio, and event dictionaries. Every change goes through edit, an atomic update of
 * that flow, so callbacks from coroutines, the recognizer and the UI can all write to it.
 * Settings, the chosen model and saved dictionaries live in one private preferences file and are
 * read back in init. Long work runs in viewModelScope. The recognition and diagnostics coroutines
 * are kept in job so stopListening can cancel them, and recognize stores the live recognizer so it
 * can be stopped or destroyed from outside.
 */
package ru.bribeza.android.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.*
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.speech.*
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteOrder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONArray
import org.json.JSONObject
import ru.bribeza.android.data.MediaAudioPreprocessor
import ru.bribeza.android.data.MediaAudioPreprocessor.Companion.SAMPLE_RATE
import ru.bribeza.android.data.RuleBasedTextPostProcessor
import ru.bribeza.android.data.SherpaSpeakerDiarizer
import ru.bribeza.android.domain.AudioPreprocessor

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Visible across the module. The screen collects the read-only state below.
     */
    internal val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state
    private val app = application
    /**
     * The one preferences file that holds the clipboard flag, the Yandex key and folder, the
     * chosen model and the dictionaries as JSON. A new view model reads all of it back in init.
     */
    private val prefs = application.getSharedPreferences("bribeza", Context.MODE_PRIVATE)
    private val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val postProcessor = RuleBasedTextPostProcessor()
    private val preprocessor: AudioPreprocessor = MediaAudioPreprocessor(application)
    private val diarizer = SherpaSpeakerDiarizer(application)
    /**
     * Set by each recognize call. The microphone test's timer and stopListening act on it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set by startMicrophoneTest and runDiagnostics. stopListening cancels whichever was started
     * last.
     */
    private var job: Job? = null

    init {
        // An unknown or missing stored name falls back to the first entry, ALICE_AI.
        val model = ImprovementModel.entries.firstOrNull { it.name == prefs.getString(MODEL, null) } ?: ImprovementModel.entries.first()
        // A JSON array of name and terms objects written by saveEventDictionary, or an empty array
        // before anything was saved.
        val saved = JSONArray(prefs.getString(DICTIONARIES, "[]"))
        val onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(application)
        edit {
            copy(
                recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(application),
                onDeviceAvailable = onDevice,
                status = if (onDevice) "Распознавание на устройстве доступно" else "Нет распознавания на устройстве",
                clearClipboardAfterPaste = prefs.getBoolean(CLEAR_CLIPBOARD, false),
                yandexConfigured = yandexSettings() != null,
                improvementModel = model,
                yandexModel = model.modelId,
                eventDictionaries = List(saved.length()) { i ->
                    saved.getJSONObject(i).let { d -> EventDictionary(d.getString("name"), d.getString("terms")) }
                },
            )
        }
        // Only when on-device recognition exists is a throwaway recognizer created, to ask which
        // languages are installed.
        if (onDevice) {
            val checker = SpeechRecognizer.createOnDeviceSpeechRecognizer(application)
            // Callbacks arrive on the main executor. Either one destroys the checker and replaces
            // the status line.
            checker.checkRecognitionSupport(recognizerIntent(), application.mainExecutor, object : RecognitionSupportCallback {
                override fun onSupportResult(support: RecognitionSupport) {
                    checker.destroy()
                    edit { copy(installedLanguages = support.installedOnDeviceLanguages, status = "Языки: ${support.installedOnDeviceLanguages}") }
                }

                override fun onError(error: Int) {
                    checker.destroy()
                    edit { copy(status = "Языки не определены: ${errorText(error)}") }
                }
            })
        }
    }

    /**
     * change receives the current state as its receiver, so callers write copy(...) with only the
     * fields they change. update retries on contention, so concurrent edits each apply to the
     * latest value.
     */
    fun edit(change: MainUiState.() -> MainUiState) = _state.update(change)

    private fun status(text: String) = edit { copy(status = text) }

    /**
     * Persists first, then mirrors into state, so the flag survives a restart and
     * pasteFromClipboard sees it at once.
     */
    fun setClearClipboardAfterPaste(enabled: Boolean) {
        prefs.edit().putBoolean(CLEAR_CLIPBOARD, enabled).apply()
        edit { copy(clearClipboardAfterPaste = enabled) }
    }

    fun clearClipboard() = clipboard.clearPrimaryClip()

    /** Takes the clipboard's text into result through the local rules. */
    fun pasteFromClipboard() {
        // Only the first clip item is read. coerceToText also turns URI or intent items into text,
        // and a missing clip gives an empty string.
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString().orEmpty()
        // A blank clipboard only updates the status and returns, without launching anything.
        if (text.isBlank()) return status("Буфер обмена пуст")
        viewModelScope.launch {
            val processed = postProcessor.process(text, activeTerms())
            // originalResult is cleared, so retry has nothing to redo for pasted text.
            edit { copy(result = processed, originalResult = null, importedFromSamsung = true, status = "Текст вставлен") }
            // Clearing happens only after the processed text is in state, and only when the option
            // is on.
            if (_state.value.clearClipboardAfterPaste) clearClipboard()
        }
    }

    fun onFilePicked(uri: Uri) {
        // Uses the provider's display name when the query finds a row, otherwise the uri's last
        // path segment.
        val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        // A new pick clears samsungFileReady, so a file prepared from the previous source is not
        // reported as ready.
        edit { copy(source = uri, fileName = name, samsungFileReady = false) }
    }

    fun prepareForSamsung() {
        val uri = _state.value.source ?: return
        // Mime type and file name are joined and lowercased, so either can pick the branch. For
        // example, "audio/mp4 talk.m4a" takes the m4a copy, and a null mime type becomes the word
        // null.
        val kind = "${app.contentResolver.getType(uri)} ${_state.value.fileName}".lowercase()
        edit { copy(preparingForSamsung = true, samsungFileReady = false, fileProgress = 0f) }
        viewModelScope.launch {
            runCatching {
                when {
                    "wav" in kind -> copyWavRecording(uri)
                    "m4a" in kind || "mp4" in kind -> copyM4aRecording(uri)
                    else -> runCatching {
                        // Other formats are decoded without gain and saved, with progress filling
                        // only the first half (p/2). If that throws, copyM4aRecordingFallback is
                        // tried, and its failure reaches onFailure.
                        saveAudioSamples(preprocessor.prepare(uri, false) { p -> edit { copy(fileProgress = p / 2) } })
                    }.getOrElse { copyM4aRecordingFallback(uri) }
                }
            }.onSuccess { name -> edit { copy(fileName = name, samsungFileReady = true) } }
                .onFailure { e -> status("Файл не подготовлен: ${e.message}") }
            // Runs whether preparation succeeded or failed, clearing the busy flag and the
            // progress.
            edit { copy(preparingForSamsung = false, fileProgress = null) }
        }
    }

    /**
     * Copies the bytes unchanged into a new recordings file. A null input stream throws, and
     * saveToRecordings then deletes the new file.
     */
    internal suspend fun copyToRecordings(uri: Uri, extension: String, mimeType: String): String =
        saveToRecordings(extension, mimeType) { file ->
            app.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use(input::copyTo) }
        }

    /** Encodes 16 kHz mono samples to AAC in an MP4 container. */
    internal suspend fun saveM4aToRecordings(samples: FloatArray): String = saveToRecordings("m4a", "audio/mp4") { file ->
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1)
        // 64 kbit/s for mono 16 kHz AAC.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var track = -1
            var offset = 0
            var inputDone = false
            while (true) {
                val input = if (inputDone) -1 else codec.dequeueInputBuffer(10_000)
                if (input >= 0) {
                    val buffer = codec.getInputBuffer(input)!!.order(ByteOrder.LITTLE_ENDIAN)
                    // Takes as many shorts as fit in this input buffer, capped by what is left: an
                    // 8192-byte buffer takes 4096 samples. A count of 0 means all samples were
                    // queued, so the empty buffer carries the end flag.
                    val count = minOf(buffer.remaining() / 2, samples.size - offset)
                    // Samples are clamped to -1..1 and scaled by 32767, so 1.0 becomes 32767 and
                    // -1.0 becomes -32767.
                    repeat(count) { buffer.putShort((samples[offset + it].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()) }
                    inputDone = count == 0
                    val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                    // Presentation time comes from the samples already queued: an offset of 16000
                    // is 1,000,000 µs.
                    codec.queueInputBuffer(input, 0, count * 2, offset * 1_000_000L / SAMPLE_RATE, flags)
                    offset += count
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer is started only once the encoder reports its output format, and
                    // the track index it returns is used by every write below.
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (output >= 0) {
                    // Codec configuration buffers and empty buffers are not written as samples.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(output)!!, info)
                    }
                    codec.releaseOutputBuffer(output, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // stop finishes the MP4 file. It is skipped when the loop throws, while release in
            // finally still frees both objects.
            muxer.stop()
        } finally {
            codec.release()
            muxer.release()
        }
    }

    /** Writes a new file in Recordings/BribeZa, scans it for other apps and returns its name. */
    private suspend fun saveToRecordings(extension: String, mimeType: String, write: (File) -> Unit): String = withContext(Dispatchers.IO) {
        // A BribeZa folder in the shared Recordings directory. mkdirs does nothing when it already
        // exists.
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS), "BribeZa").apply { mkdirs() }
        // The name follows the picked file without its extension, so talk.m4a gives talk. A
        // missing or blank name falls back to BribeZa.
        val base = _state.value.fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "BribeZa"
        // An existing file is not overwritten: if talk.m4a exists, the new file is named talk_
        // plus the current milliseconds.
        val file = File(directory, "$base.$extension").takeUnless { it.exists() } ?: File(directory, "${base}_${System.currentTimeMillis()}.$extension")
        // A failed write deletes the partial file and rethrows, so the caller's onFailure sees the
        // error.
        runCatching { write(file) }.onFailure { file.delete() }.getOrThrow()
        // The scan lets other apps' media queries find the file. Its completion is not awaited.
        MediaScannerConnection.scanFile(app, arrayOf(file.path), arrayOf(mimeType), null)
        file.name
    }

    fun startMicrophoneTest() {
        job = viewModelScope.launch {
            edit { copy(listening = true, partialResult = "") }
            // The timer stops listening after 5 s so the test ends with a result. It is cancelled
            // once recognize returns.
            val stopper = launch { delay(5_000); recognizer?.stopListening() }
            // Cancellation, as from stopListening, is not logged. Any other failure goes to
            // diagnostics.
            runCatching { recognize(recognizerIntent()) }
                .onSuccess { text -> edit { copy(result = text, diagnostics = diagnostics + "Микрофон: $text") } }
                .onFailure { e -> if (e !is CancellationException) edit { copy(diagnostics = diagnostics + "Микрофон: ${e.message}") } }
            stopper.cancel()
            edit { copy(listening = false) }
        }
    }

    /** Prepares the picked file, splits it by speaker and recognizes each segment. */
    fun runDiagnostics() {
        val uri = _state.value.source ?: return
        job = viewModelScope.launch {
            edit { copy(listening = true, preparingFile = true, fileProgress = 0f, diagnostics = emptyList()) }
            runCatching {
                // Decoding with gain fills the first 20% of the progress.
                val audio = preprocessor.prepare(uri, true) { p -> edit { copy(fileProgress = p * 0.2f) } }
                val segments = diarizer.diarize(audio, 0)
                edit { copy(preparingFile = false) }
                val texts = segments.map { segment ->
                    val start = (segment.startMs * SAMPLE_RATE / 1000).toInt().coerceIn(0, audio.samples.size)
                    val end = (segment.endMs * SAMPLE_RATE / 1000).toInt().coerceIn(start, audio.samples.size)
                    // The recognizer reads raw 16-bit mono PCM from the pipe's read end, while a
                    // parallel IO coroutine writes this segment's samples to the other end.
                    val pipe = ParcelFileDescriptor.createPipe()
                    val writer = launch(Dispatchers.IO) { writeFileChunk(pipe, start, end, audio.samples) }
                    val intent = recognizerIntent()
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
                    // Closing the read end ends a writer that nobody reads any more
                    val text = try { recognize(intent) } finally { pipe[0].close() }
                    // Waits for the writer before the next segment, so segments are handled
                    // strictly one after another.
                    writer.join()
                    edit { copy(diagnostics = diagnostics + "${segment.speaker}: $text") }
                    text
                }
                // Segment texts are joined with spaces and run once through the local rules with
                // the active dictionary's terms.
                val joined = postProcessor.process(texts.joinToString(" "), activeTerms())
                edit { copy(result = joined, originalResult = null) }
            }.onFailure { e -> if (e !is CancellationException) status("Ошибка: ${e.message}") }
            edit { copy(listening = false, preparingFile = false, fileProgress = null) }
        }
    }

    /**
     * Cancels the last started job, which also cancels a pending recognize through
     * suspendCancellableCoroutine, destroys the current recognizer, and clears the busy flags
     * directly.
     */
    fun stopListening() {
        job?.cancel()
        recognizer?.destroy()
        edit { copy(listening = false, preparingFile = false) }
    }

    /**
     * Free-form recognition in the selected language, with partial results that onPartialResults
     * forwards to partialResult.
     */
    private fun recognizerIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, _state.value.selectedLanguage)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    /** Runs the on-device recognizer once; partial text goes to partialResult. */
    private suspend fun recognize(intent: Intent): String = suspendCancellableCoroutine { continuation ->
        val speech = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
        // Stored so the microphone timer and stopListening can reach this run's recognizer.
        recognizer = speech
        fun Bundle.text() = getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                // Each final callback destroys the recognizer before resuming, so one recognizer
                // serves exactly one call.
                speech.destroy()
                continuation.resume(results.text())
            }

            // Partial results only update state. The coroutine keeps waiting for onResults or
            // onError.
            override fun onPartialResults(partialResults: Bundle) = edit { copy(partialResult = partialResults.text()) }

            override fun onError(error: Int) {
                speech.destroy()
                // The error code becomes the exception message that the callers show.
                continuation.resumeWithException(IllegalStateException(errorText(error)))
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        speech.startListening(intent)
    }

    /**
     * Only ERROR_NO_MATCH has its own wording. Every other code is shown by its number.
     */
    private fun errorText(error: Int) = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH -> "речь не распознана"
        else -> "ошибка $error"
    }

    /**
     * Null unless both the key and the folder are stored. improveText, translate and
     * extractEventDictionary return through noSettings when it is null.
     */
    private fun yandexSettings(): Pair<String, String>? {
        val key = prefs.getString(YANDEX_KEY, null) ?: return null
        return key to (prefs.getString(YANDEX_FOLDER, null) ?: return null)
    }

    fun saveYandexSettings(key: String, folder: String) {
        // A blank key is reported first, otherwise the blank folder. Nothing is stored in either
        // case.
        if (key.isBlank() || folder.isBlank()) return edit { copy(yandexMessage = "Не указан ${if (key.isBlank()) "ключ API" else "ID каталога"}") }
        // Trimmed before saving, so surrounding spaces do not reach the request headers.
        prefs.edit().putString(YANDEX_KEY, key.trim()).putString(YANDEX_FOLDER, folder.trim()).apply()
        edit { copy(yandexConfigured = true, yandexMessage = "Настройки сохранены") }
    }

    fun selectImprovementModel(model: ImprovementModel) {
        // Stored by enum name, which init matches against the entries.
        prefs.edit().putString(MODEL, model.name).apply()
        edit { copy(improvementModel = model, yandexModel = model.modelId) }
    }

    /** Improves text chunk by chunk; a chunk that fails twice stays as it was. */
    fun improveText(text: String = _state.value.result) {
        // Works on the result by default. retry passes originalResult instead.
        val (key, folder) = yandexSettings() ?: return noSettings()
        val model = _state.value.yandexModel
        // originalResult keeps the text from before improvement, so retry can start from it again.
        // The glossary is fixed here and read by correctChunk.
        edit { copy(improvingText = true, improvementProgress = 0f, originalResult = text, yandexMessage = null, yandexGlossary = activeTerms().joinToString(", ")) }
        viewModelScope.launch {
            // Splits after ., !, ? or … followed by whitespace, then packs sentences greedily: a
            // sentence joins the last chunk while the two lengths sum below 1200, otherwise it
            // starts a new chunk. Sentences of 700, 400 and 300 characters give chunks of 1101 and
            // 300. A single sentence longer than 1200 stays one chunk.
            val chunks = text.split(Regex("(?<=[.!?…])\\s+")).fold(mutableListOf<String>()) { chunks, sentence ->
                if (chunks.isNotEmpty() && chunks.last().length + sentence.length < CHUNK) chunks[chunks.size - 1] += " $sentence" else chunks += sentence
                chunks
            }
            // Chunks are sent one at a time, in order. A failure falls back to
            // retryCandidateChunk, and if that also fails, the chunk is kept and its number
            // reported.
            val improved = chunks.mapIndexed { index, chunk ->
                runCatching { candidateChunk(key, folder, model, chunk) }
                    .recoverCatching { retryCandidateChunk(key, folder, model, chunk) }
                    .getOrElse { e ->
                        edit { copy(yandexMessage = "Фрагмент ${index + 1} оставлен как был: ${e.message}") }
                        chunk
                    }.also { edit { copy(improvementProgress = (index + 1f) / chunks.size) } }
            }
            // Chunks are rejoined with single spaces.
            edit { copy(result = improved.joinToString(" "), improvingText = false) }
        }
    }

    /**
     * Improves again from the text saved in originalResult. Does nothing when originalResult is
     * null.
     */
    fun retry() = _state.value.originalResult?.let(::improveText)

    fun translate() {
        val (key, folder) = yandexSettings() ?: return noSettings()
        val text = _state.value.result
        viewModelScope.launch {
            // The result becomes the translation and the source text goes to originalResult, so
            // retry would improve the text from before the translation.
            runCatching { complete(key, folder, _state.value.yandexModel, "Переведи текст на английский. Ответь только переводом.", text) }
                .onSuccess { english -> edit { copy(result = english, originalResult = text) } }
                .onFailure { e -> edit { copy(yandexMessage = "Перевод не удался: ${e.message}") } }
        }
    }

    private fun noSettings() = edit { copy(yandexMessage = "Нет настроек Yandex AI Studio") }

    /**
     * Uses the glossary that improveText stored in state.
     */
    internal suspend fun correctChunk(apiKey: String, folderId: String, model: String, chunk: String): String = complete(
        apiKey, folderId, model,
        "Исправь ошибки распознавания речи, не меняя смысла. Термины: ${_state.value.yandexGlossary}. Ответь только текстом.",
        chunk,
    )

    internal suspend fun extractTermsWithAlice(apiKey: String, folderId: String, pageText: String): String = complete(
        apiKey, folderId, _state.value.yandexModel,
        "Выпиши названия, имена и термины события, по одному в строке.",
        pageText,
    )

    /** One completion request to Yandex AI Studio; returns the first alternative's text. */
    private suspend fun complete(apiKey: String, folderId: String, model: String, instruction: String, text: String): String =
        withContext(Dispatchers.IO) {
            // The system message carries the instruction, and the user message carries the text.
            val messages = JSONArray(listOf("system" to instruction, "user" to text).map { JSONObject().put("role", it.first).put("text", it.second) })
            // The model URI combines the folder and the model id and always asks for the latest
            // version.
            val body = JSONObject().put("modelUri", "gpt://$folderId/$model/latest").put("messages", messages)
                .put("completionOptions", JSONObject().put("stream", false).put("temperature", 0.2).put("maxTokens", "4000"))
            // When the system property bribeza.yandex.base is set, it replaces the default host.
            val base = System.getProperty("bribeza.yandex.base") ?: "https://llm.api.cloud.yandex.net"
            val connection = URL("$base/foundationModels/v1/completion").openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Api-Key $apiKey")
            connection.setRequestProperty("x-folder-id", folderId)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status other than 200 throws with its code. Callers catch it and show their own
            // message.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
            // Only the first alternative's message text is used, trimmed.
            JSONObject(connection.inputStream.bufferedReader().readText()).getJSONObject("result")
                .getJSONArray("alternatives").getJSONObject(0).getJSONObject("message").getString("text").trim()
        }

    /** The page's text without scripts, styles and tags. */
    internal suspend fun fetchPageText(url: String): String = withContext(Dispatchers.IO) {
        // Script and style blocks are removed with their content first, then all remaining tags.
        // Runs of whitespace collapse to one space, and entities are left as they are.
        URL(url).readText()
            .replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
            .replace(Regex("<[^>]*>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun extractEventDictionary() {
        val (key, folder) = yandexSettings() ?: return noSettings()
        viewModelScope.launch {
            edit { copy(extractingEventDictionary = true) }
            // The trimmed source field is resolved to page text. The extracted terms go into the
            // draft for review, not straight into a saved dictionary.
            runCatching { extractEventDictionaryTerms(key, folder, resolvePageText(_state.value.eventDictionarySource.trim())) }
                .onSuccess { terms -> edit { copy(eventDictionaryDraft = terms) } }
                .onFailure { e -> status("Термины не извлечены: ${e.message}") }
            // Runs after success or failure, so the extract button is enabled again.
            edit { copy(extractingEventDictionary = false) }
        }
    }

    fun saveEventDictionary() {
        val current = _state.value
        val name = current.eventDictionaryName.trim()
        if (name.isEmpty()) return status("Введите название словаря")
        // Saving under an existing name replaces that dictionary. The list is then sorted with
        // EventDictionaryNameComparator.
        val dictionaries = (current.eventDictionaries.filterNot { it.name == name } + EventDictionary(name, current.eventDictionaryDraft.trim()))
            .sortedWith(EventDictionaryNameComparator())
        // Stored as the same array of name and terms objects that init reads.
        val json = JSONArray(dictionaries.map { JSONObject().put("name", it.name).put("terms", it.terms) })
        prefs.edit().putString(DICTIONARIES, json.toString()).apply()
        edit { copy(eventDictionaries = dictionaries, status = "Словарь «$name» сохранён") }
    }

    fun toggleEventDictionary(name: String) =
        edit { copy(activeEventDictionary = name.takeIf { activeEventDictionary != name }) }

    /**
     * Terms are the active dictionary's lines, trimmed, with blank lines dropped. With no active
     * dictionary the list is empty.
     */
    private fun activeTerms(): List<String> = _state.value.run {
        eventDictionaries.firstOrNull { it.name == activeEventDictionary }?.terms?.lines()?.map(String::trim)?.filter(String::isNotEmpty).orEmpty()
    }

    private companion object {
        const val CLEAR_CLIPBOARD = "clear_clipboard_after_paste"
        const val YANDEX_KEY = "yandex_api_key"
        const val YANDEX_FOLDER = "yandex_folder_id"
        const val MODEL = "improvement_model"
        const val DICTIONARIES = "event_dictionaries"
        /**
         * The length limit for packing sentences into chunks in improveText.
         */
        const val CHUNK = 1200
    }
}
