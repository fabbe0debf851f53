/*
 * Groups the application's settings into one serializable record, where each section starts from
 * its own default configuration.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills in any section missing from
 * the input with that default rather than failing.
 */
@Serializable
data class AppConfig(
    val knowledge: KnowledgeConfig = KnowledgeConfig(),
    val ingestion: IngestionConfig = IngestionConfig(),
    val updates: UpdatesConfig = UpdatesConfig(),
    val agent: AgentConfig = AgentConfig(),
    val assets: AssetsConfig = AssetsConfig(),
    val localLlm: LocalLlmConfig = LocalLlmConfig(),
    val announcements: AnnouncementsConfig = AnnouncementsConfig(),
    val reporting: ReportingConfig = ReportingConfig(),
    val helpNotes: HelpNotesConfig = HelpNotesConfig(),
    val helpDocs: HelpDocsConfig = HelpDocsConfig(),
    val chatTips: ChatTipsConfig = ChatTipsConfig(),
    val jobPrompts: JobPromptsConfig = JobPromptsConfig(),
    val answerTables: AnswerTablesConfig = AnswerTablesConfig(),
    val temporal: TemporalConfig = TemporalConfig(),
    val autoSync: AutoSyncConfig = AutoSyncConfig()
) {
    companion object {
        /**
         * Built once when the companion object is initialized; as a data class instance, it
         * compares equal to any fresh AppConfig().
         */
        val Default = AppConfig()
    }
}
