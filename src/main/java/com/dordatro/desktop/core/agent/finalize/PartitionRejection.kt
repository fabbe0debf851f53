package com.dordatro.desktop.core.agent.finalize

/** Why partitioning for verification was refused. */
enum class PartitionRejection { TOO_MANY_ITEMS, GROUP_TOO_LARGE, TOO_MANY_BATCHES }
