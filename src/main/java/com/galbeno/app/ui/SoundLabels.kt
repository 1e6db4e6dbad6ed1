package com.galbeno.app.ui

import android.content.Context
import android.content.res.Configuration
import com.galbeno.app.core.AudioClass
import org.json.JSONObject
import java.util.Locale

// Localized display names for audio classes; unknown classes keep their
// original names.
object SoundLabels {
    // mid -> language-file key of this label's translation.
    private val localized = mapOf(
        "/m/09x0r" to "sound_speech",
        "/m/015p6" to "sound_bird",
        "/m/020bb7" to "sound_birdsong",
        "/m/04rlf" to "sound_music",
        "/m/0bt9lr" to "sound_dog",
        "/m/01yrx" to "sound_cat",
        "/m/03m9d0z" to "sound_wind",
        "/t/dd00092" to "sound_wind_mic",
        "/m/02mk9" to "sound_engine",
    )

    /**
     * Classes not listed in `localized` keep the name they were recorded with.
     */
    fun name(context: Context, mid: String, original: String): String =
        localized[mid]?.let { AppLanguage.text(context, it) } ?: original

    // Searchable names for one catalog class: the shipped name plus its
    // translation in every app language.
    fun aliases(context: Context, audioClass: AudioClass): List<String> =
        localized[audioClass.mid]?.let { key ->
            listOf(audioClass.name) + AppLanguage.codes.map {
                // Builds a context for this language so its strings resolve whatever the current
                // app locale is.
                val localizedContext = Configuration(context.resources.configuration)
                    .apply { setLocale(Locale.forLanguageTag(it)) }
                    .let(context::createConfigurationContext)
                // Throws if the key has no resource id, so every key in `localized` needs an entry
                // in TextIds.all.
                localizedContext.getString(requireNotNull(TextIds.all[key]))
            }
        } ?: listOf(audioClass.name)

    // The distinct, localized names of the sound classes recorded across all
    // sound evidence of a sensitive event's metadata.
    fun labels(context: Context, meta: JSONObject): List<String> =
        meta.optJSONObject("sensitive_event")?.optJSONArray("sound_evidence")
            ?.let { evidence ->
                (0 until evidence.length()).flatMapTo(linkedSetOf()) { i ->
                    (evidence.getJSONObject(i).optJSONArray("classes")
                        ?.let { classes ->
                            (0 until classes.length()).map { j ->
                                val entry = classes.getJSONObject(j)
                                // The linked set keeps each name once, in first-seen order. A
                                // class missing "mid" or "name" throws.
                                name(context, entry.getString("mid"), entry.getString("name"))
                            }
                        } ?: emptyList())
                }.toList()
            } ?: emptyList()

    fun title(context: Context, meta: JSONObject): String {
        // At most three names appear, e.g. "Wind · Bird · Dog". No evidence falls back to the
        // generic label.
        val labels = labels(context, meta).take(3)
        return if (labels.isEmpty()) AppLanguage.text(context, "label_sensitive")
        else AppLanguage.text(context, "sensitive_labeled_title", labels.joinToString(" · "))
    }
}
