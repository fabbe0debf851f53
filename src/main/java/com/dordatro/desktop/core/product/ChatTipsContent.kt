/*
 * Groups chat tips with job prompts, and the job prompts may be null.
 */
package com.dordatro.desktop.core.product

data class ChatTipsContent(
    val tips: List<ChatTip>,
    val jobs: List<JobPrompt>?,
)
