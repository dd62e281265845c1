/*
 * Extension helpers on AppController change the document language and load the profile, while flow
 * collectors react to live recording updates. LiveUiCollector requests a summary for each long,
 * unsummarized paragraph, and ParagraphsCollector passes paragraph lists to the translator. Both
 * do nothing while recording.value is null. MappingFlow turns a LiveUi flow into a paragraph-list
 * flow by wrapping each downstream collector in a MappingCollector.
 */
package com.pelradex

import com.pelradex.api.ApiException
import com.pelradex.api.Me
import com.pelradex.rec.LiveParagraph
import com.pelradex.rec.LiveUi
import com.pelradex.rec.SummaryState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private suspend fun AppController.setDocLanguage(code: String, then: (() -> Unit)?) {
    // The request is skipped when the code already matches the profile's language, with a missing
    // profile or language counting as "ko"; the then callback still runs.
    if (code == (me.value?.docLanguage ?: "ko")) {
        then?.invoke()
        return
    }
    runCatching { api.setDocLanguage(code) }
        .onSuccess {
            me.value = it
            then?.invoke()
        }
        .onFailure {
            // On failure, me is not changed and then is not called. The message shown is the
            // ApiException's own, or a fallback in both languages for any other error.
            message.value =
                (it as? ApiException)?.message
                    ?: tr(
                        "문서 언어를 바꾸지 못했습니다. 연결을 확인해 주세요.",
                        "Couldn't change the document language. Check your connection.",
                    )
        }
}

/** 프로필을 불러오고, 실패하면 null 을 돌려준다. */
private suspend fun AppController.fetchMe(): Me? = runCatching { api.me() }.getOrNull()

/** 녹음 중이면 아직 요약되지 않은 60자 이상의 문단마다 요약을 요청한다. */
private class LiveUiCollector(private val controller: AppController) : FlowCollector<LiveUi> {
    override suspend fun emit(value: LiveUi) {
        val kind = controller.recording.value?.kind ?: return
        value.paragraphs
            .filter { it.summaryState == SummaryState.None && it.text.length >= 60 }
            .forEach { controller.summarizeParagraph(it.id, kind) }
    }
}

private class ParagraphsCollector(private val controller: AppController) : FlowCollector<List<LiveParagraph>> {
    override suspend fun emit(value: List<LiveParagraph>) {
        if (controller.recording.value != null) controller.translator.update(value)
    }
}

private class MappingCollector(
    private val collector: FlowCollector<List<LiveParagraph>>,
) : FlowCollector<LiveUi> {
    override suspend fun emit(value: LiveUi) {
        collector.emit(value.paragraphs)
    }
}

private class MappingFlow(
    private val source: Flow<LiveUi>,
) : Flow<List<LiveParagraph>> {
    override suspend fun collect(collector: FlowCollector<List<LiveParagraph>>) {
        source.collect(MappingCollector(collector))
    }
}
